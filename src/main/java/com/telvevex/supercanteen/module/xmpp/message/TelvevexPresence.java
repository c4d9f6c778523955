/*
 * Presence used for friend requests. Its getters derive display names and the request text from
 * the packet. valueOf turns a Presence parsed by Smack into this type and gives it a guaranteed
 * id.
 */
package com.telvevex.supercanteen.module.xmpp.message;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.Nick;

import java.util.UUID;

/**
 * Presence carrying a friend request or its answer. The request text is the presence status, and
 * the applicant's name is the XEP-0172 &lt;nick/&gt; when the presence has one, else the user part
 * of the sender's JID. Received presences are converted by valueOf.
 */
public class TelvevexPresence extends Presence {

	public TelvevexPresence(Type type) {
		super(type);
	}

	/**
	 * The packet id, which valueOf makes sure exists.
	 */
	public String getMessageUid() {
		return getPacketID();
	}

	public String getFromName() {
		PacketExtension nick = getExtension(Nick.ELEMENT_NAME, Nick.NAMESPACE);
		if (nick instanceof Nick && ((Nick) nick).getName() != null) {
			return ((Nick) nick).getName();
		}
		// parseName takes the part of a JID before '@', so user1@host/res gives user1.
		return StringUtils.parseName(getFrom());
	}

	public String getToName() {
		return StringUtils.parseName(getTo());
	}

	/**
	 * 好友申请的验证信息
	 */
	public String getVerifyText() {
		// Never null, so callers can display it directly.
		return getStatus() != null ? getStatus() : "";
	}

	/**
	 * Converts a Presence built by Smack's parser. A presence that came without an id gets a new
	 * one, so that getMessageUid stays unique. A TelvevexPresence or null is returned as it is.
	 */
	public static TelvevexPresence valueOf(Presence presence) {
		if (presence == null || presence instanceof TelvevexPresence) {
			return (TelvevexPresence) presence;
		}
		TelvevexPresence result = new TelvevexPresence(presence.getType());
		String id = presence.getPacketID();
		result.setPacketID(id != null ? id : UUID.randomUUID().toString());
		result.setTo(presence.getTo());
		result.setFrom(presence.getFrom());
		result.setStatus(presence.getStatus());
		result.setMode(presence.getMode());
		// An unset priority is Integer.MIN_VALUE, which setPriority refuses.
		if (presence.getPriority() >= -128 && presence.getPriority() <= 128) {
			result.setPriority(presence.getPriority());
		}
		result.setError(presence.getError());
		for (String name : presence.getPropertyNames()) {
			result.setProperty(name, presence.getProperty(name));
		}
		for (PacketExtension extension : presence.getExtensions()) {
			// Extensions, including any nick, are copied so that getFromName works on the
			// converted presence.
			result.addExtension(extension);
		}
		return result;
	}
}
