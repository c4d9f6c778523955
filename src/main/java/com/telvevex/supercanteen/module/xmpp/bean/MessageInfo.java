/*
 * Wraps a chat message held in a transient field and serves the BaseMessageInfo getters from it,
 * working out addresses, message type, MIME type and summary when they are asked for. Most getters
 * return an empty string or null when no message is wrapped. The address helpers share one rule: a
 * group-chat message sent from a conference JID is reported under a user JID built from the room
 * nickname. Because the message is transient, writeObject and readObject store its from, to, body,
 * thread, type, extensions and pieces as UTF strings and build a new TelvevexChatMessage on read.
 * equals and hashCode compare the body, the creation date and the derived from and to JIDs.
 */
package com.telvevex.supercanteen.module.xmpp.bean;

import android.text.TextUtils;
import android.util.Xml;

import com.telvevex.supercanteen.application.AppMetadata;
import com.telvevex.supercanteen.common.utils.ConferenceRoomUtil;
import com.telvevex.supercanteen.module.xmpp.XMPPLoginUtil;
import com.telvevex.supercanteen.module.xmpp.extension.Typing;
import com.telvevex.supercanteen.module.xmpp.message.MessagePiece;
import com.telvevex.supercanteen.module.xmpp.message.MessageType;
import com.telvevex.supercanteen.module.xmpp.message.TelvevexChatMessage;
import com.telvevex.supercanteen.module.xmpp.message.impl.ImagePiece;

import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Message.Type;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 *	The message information class.
 *<br/>
 *<br/>
 */
public class MessageInfo extends BaseMessageInfo implements Serializable {

	private static final long serialVersionUID = 1270782147961640489L;

	/**
	 * Not default-serialized. writeObject stores its parts, and readObject rebuilds it as a new
	 * TelvevexChatMessage when one was written.
	 */
	private transient TelvevexChatMessage mMessage;
	
	/**
	 * Transient, but written and read by hand right after the default fields. isRemote(String)
	 * does not read it and works out remoteness from addresses instead.
	 */
	private transient boolean remote;
	/**
	 * Cached by getMimeType. It is default-serialized, so a restored instance keeps the cached
	 * value.
	 */
	private String mimeType;
	private boolean sendSuccessful;
	
	public MessageInfo() {
		
	}
	
	/**
	 * Construct the MessageInfo with the specified Message and its states.
	 * 
	 * @param message	the Message instance.
	 * @param remote	whether the message is sent by remote or current user.
	 */
	public MessageInfo(TelvevexChatMessage message, boolean remote) {
		this.mMessage = message;
		this.remote = remote;
		
		this.messageUid = message != null ? message.getMessageUid() : "";
		Type type = null;
		if(message != null) {
			type = message.getType();
			// Only chat and groupchat are mapped here. Any other type leaves messageType null, so
			// getMessageType fills it in later.
			if(Type.chat == type) {
				this.messageType = MessageType.CHAT;
			}else if(Type.groupchat == type) {
				this.messageType = MessageType.GROUP_CHAT;
			}
		}
		
		// Records when this wrapper was built, not when the message was sent.
		this.createTimeMillis = System.currentTimeMillis();
	}

	public void setMessage(TelvevexChatMessage message) {
		this.mMessage = message;
	}
	
	@Override
	public String getUserId() {
		String result = mMessage != null ? mMessage.getUserId(): "";
		if(result == null) {
			result = "";
		}
		return result;
	}

	@Override
	public void setMessageUid(String messageUid) {
		this.messageUid = messageUid;
	}
	
	@Override
	public String getMessageUid() {
		return messageUid != null ? messageUid : "";
	}
	
	@Override
	public MessageType getMessageType() {
		// Runs only while messageType is null, so a value set by the constructor or by an earlier
		// call is kept. Types other than chat, groupchat and normal leave it null.
		if(messageType == null && mMessage != null) {
			switch(mMessage.getType()) {
			case chat:
				messageType = MessageType.CHAT;
				break;
			case groupchat:
				messageType = MessageType.GROUP_CHAT;
				break;
			case normal:
				messageType = MessageType.NOTICE;
				break;
			}
		}
		return messageType;
	}

	@Override
	public FriendsNoticeMessageInfo.ApplyStatus getMessageStatus() {
		return FriendsNoticeMessageInfo.ApplyStatus.NONE;
	}

	public List<MessagePiece> getMessagePieces() {
		return mMessage != null ? mMessage.getMessagePieces() : null;
	}

	@Override
	public boolean isAcceptable() {
		// True only when a message is wrapped and it carries no XMPP error.
		boolean result = false;
		if(mMessage != null) {
			result = mMessage.getError() == null;
		}
		return result;
	}

	@Override
	public boolean isSendSuccessful() {
		return sendSuccessful;
	}

	@Override
	public void setSendSuccessful(boolean sendSuccessful) {
		this.sendSuccessful = sendSuccessful;
	}

	@Override
	public final boolean hasTyping() {
		return mMessage != null
				&& mMessage.getExtension("typing", "http://www.jivesoftware.com/spark/typing") != null;
	}
	
	@Override
	public final boolean isNotifyChatStatus() {
		return mMessage != null && (
					mMessage.getExtension("active", "http://jabber.org/protocol/chatstates") != null
					|| mMessage.getExtension("inactive", "http://jabber.org/protocol/chatstates") != null
				);
	}
	
	public final Typing getTyping() {
		Typing typing = null;
		if(mMessage != null) {
			typing = (Typing) mMessage.getExtension("typing", "http://www.jivesoftware.com/spark/typing");
		}
		return typing;
	}
	
	@Override
	public final String getMimeType() {
		if(mimeType == null) {
			List<MessagePiece> messagePieces = getMessagePieces();
			if(messagePieces != null && !messagePieces.isEmpty()) {
				MessagePiece messagePiece = messagePieces.get(0);
				mimeType = messagePiece.getMimeType();
			}
		}
		if(mimeType == null) {
			mimeType = "text/*";
		}
		return mimeType;
	}

	@Override
	public final CharSequence getMessageSummary() {
		CharSequence summary = "";
		List<MessagePiece> messagePieces = getMessagePieces();
		if(messagePieces != null) {
			// Each pass overwrites summary, so the last piece wins: pieces [text, image] give the
			// image piece's summary. No pieces gives an empty summary, and a null summary from the
			// last piece becomes "...".
			for(MessagePiece messagePiece : messagePieces) {
				summary = messagePiece.getMessageSummary();
			}
		}
		if(summary == null) {
			summary = "...";
		}
		return summary;
	}

	public Type getType() {
		return mMessage != null ? mMessage.getType() : null;
	}

	public final Collection<PacketExtension> getExtensions() {
		return mMessage != null ? mMessage.getExtensions() : null;
	}

	public final String getThread() {
		return mMessage != null ? mMessage.getThread() : "";
	}

	public final XMPPError getError() {
		return mMessage != null ? mMessage.getError() : null;
	}
	
	@Override
	public final String getFrom() {
		// The bare form of getFromJid, so a group message reports the mapped user and not the
		// room.
		return StringUtils.parseBareAddress(getFromJid());
	}
	
	@Override
	public final String getTo() {
		String to = "";
		if(mMessage != null) {
			to = StringUtils.parseBareAddress(mMessage.getTo());
		}
		return to;
	}
	public final void setFromJid(String from) {
		if(mMessage != null) {
			mMessage.setFrom(from);
		}
	}
	
	public final boolean matchRoomJid() {
		return mMessage != null && mMessage.getFrom() != null
				&& mMessage.getFrom().matches("[^@]+@conference.(?:(?:\\d{1,3}\\.d{1,3}\\.d{1,3}\\.d{1,3})|\\w+(?:\\.\\w+)+)");
	}
	
	public final String getFromJid() {
		String from = null;
		if(mMessage != null) {
			if(!isGroupMessage()) {
				from = mMessage.getFrom();
			}else {
				String jid = mMessage.getFrom();
				if(jid.contains("conference.")) {
					String nickname = StringUtils.parseResource(jid);
					if(!TextUtils.isEmpty(nickname)) {
						from = StringUtils.parseResource(mMessage.getFrom()).concat("@").concat(AppMetadata.getApplicationMetaData("chat_xmpp_domain"));
					}else {
						from = jid;
					}
				}else {
					from = jid;
				}
			}
		}
		// Null and empty both become an empty string, so equals and hashCode can call methods on
		// the result.
		if(TextUtils.isEmpty(from)) {
			from = "";
		}
		return from;
	}
	
	public final String getRoomJid() {	
		String room = null;
		if(isGroupMessage()) {
			if(TextUtils.isEmpty(room)) {
				String jid = mMessage.getFrom();
				// A conference sender is reduced to its bare room address. Otherwise
				// ConferenceRoomUtil lists the rooms hosted on conference. plus the sender's
				// server over the active connection, and the first room's JID is used.
				if(jid.contains("conference.")) {
					room = StringUtils.parseBareAddress(jid);
				}else {
					String domain = StringUtils.parseServer(jid);
					domain = "conference.".concat(domain);
					Collection<HostedRoom> roomList = ConferenceRoomUtil.getHostedRooms(XMPPLoginUtil.activeConnection(), domain);
					if(roomList != null && !roomList.isEmpty()) {
						room = roomList.iterator().next().getJid();
					}
				}
			}
		}		
		if(TextUtils.isEmpty(room)) {
			room = "";
		}
		return room;
	}
	
	public final String getToJid() {
		String to = null;
		if(mMessage != null) {
			// Chat recipients are cut to the bare JID, while group recipients keep the full
			// address, resource included.
			if(!isGroupMessage()) {
				to = StringUtils.parseBareAddress(mMessage.getTo());
			}else {
				to = mMessage.getTo();
			}
		}
		if(TextUtils.isEmpty(to)) {
			to = "";
		}
		return to;
	}
	
	@Override
	public final String getFromUser() {
		String fromUser = "";
		if(mMessage != null) {
			fromUser = StringUtils.parseName(mMessage.getFrom());
		}
		return fromUser;
	}
	
	@Override
	public final String getToUser() {
		String toUser = "";
		if(mMessage != null) {
			toUser = StringUtils.parseName(mMessage.getTo());
		}
		return toUser;
	}

	@Override
	public boolean isRemote(String localJid) {
		// Worked out from addresses on every call by comparing the bare local JID with getFrom.
		// The remote field is not consulted.
		return !StringUtils.parseBareAddress(localJid).equals(getFrom());
	}
	
	@Override
	public void setRemote(boolean remote) {
		this.remote = remote;
	}
	
	public final Message getRawMessage() {
		return mMessage;
	}
	
	@Override
	public final String getRawMessageXml() {
		return mMessage != null ? mMessage.toXML() : "";
	}
	
	@Override
	public final boolean isGroupMessage() {
		return mMessage != null && Type.groupchat == mMessage.getType();
	}
	
	public final PacketExtension getExtension(String name, String namespace) {
		return mMessage != null ? mMessage.getExtension(name, namespace) : null;
	}
	
	public void suggestRefreshImage() {
		List<MessagePiece> messagePieces = getMessagePieces();
		if(messagePieces != null) {
			for(MessagePiece messagePiece : messagePieces) {
				// Only ImagePiece instances are asked to refresh; all other pieces are skipped.
				if(messagePiece instanceof ImagePiece) {
					ImagePiece ip = (ImagePiece) messagePiece;
					ip.suggestRefreshImage();
				}
			}
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
        // readObject reads back exactly this sequence: default fields, the remote flag, a presence
        // flag, five strings, then an extension block and a piece block, each led by a boolean and
        // a count.
        out.defaultWriteObject();
        out.writeBoolean(remote);
        if(mMessage != null) {
        	out.writeBoolean(true);
        	// Null strings are written as empty, because writeUTF cannot take null, so they come
        	// back as empty rather than null. Each string must encode to at most 65535 bytes, or
        	// writeUTF throws.
        	out.writeUTF(mMessage.getFrom() != null ? mMessage.getFrom(): "");
        	out.writeUTF(mMessage.getTo() != null ? mMessage.getTo(): "");
        	out.writeUTF(mMessage.getBody() != null ? mMessage.getBody(): "");
        	out.writeUTF(mMessage.getThread() != null ? mMessage.getThread(): "");
        	// The enum name is stored so that readObject can turn it back with Type.valueOf.
        	out.writeUTF(mMessage.getType().name());
        	if(mMessage.getExtensions() != null) {
        		out.writeBoolean(true);
        		out.writeInt(mMessage.getExtensions().size());
        		for(PacketExtension extension : mMessage.getExtensions()) {
                	out.writeUTF(extension.getElementName());
                	out.writeUTF(extension.getNamespace());
                	// Each extension is stored as element name, namespace and XML, which is what
                	// PacketParserUtils.parsePacketExtension takes on read.
                	out.writeUTF(extension.toXML());
                }
        	}else {
        		out.writeBoolean(false);
        	}
        	if(mMessage.getMessagePieces() != null) {
        		out.writeBoolean(true);
    			out.writeInt(mMessage.getMessagePieces().size());
    			StringBuilder sb = new StringBuilder();
    			for(MessagePiece messagePiece : mMessage.getMessagePieces()) {
    				// The builder is reused across pieces, so it is cleared before each piece
    				// appends its XML.
    				sb.setLength(0);
    				messagePiece.toXML(sb);
    				out.writeUTF(sb.toString());
    			}
        	}else {
        		out.writeBoolean(false);
        	}
        }else {
        	out.writeBoolean(false);
        }
	}
    
    /**
     * Rebuilds mMessage as a TelvevexChatMessage from the fields that writeObject stored, in the
     * same order.
     */
    private void readObject(ObjectInputStream in) throws NotActiveException,
    		IOException, ClassNotFoundException {
    	in.defaultReadObject();
    	remote = in.readBoolean();
    	
    	boolean hasMessage = in.readBoolean();
    	if(hasMessage) {
    		String from = in.readUTF();
        	String to = in.readUTF();
        	String body = in.readUTF();
    		String thread = in.readUTF();
    		String typeString = in.readUTF();
    		// Type.valueOf throws IllegalArgumentException for a name that is not in the enum,
    		// which stops deserialization.
    		Type type = Type.valueOf(typeString);
    		
    		mMessage = new TelvevexChatMessage();
    		mMessage.setFrom(from);
    		mMessage.setTo(to);
    		mMessage.setBody(body);
    		mMessage.setType(type);
    		mMessage.setThread(thread);
    		
    		boolean hasExtensions = in.readBoolean();
    		if(hasExtensions) {
    			int size = in.readInt();
    			// One parser serves every extension, and setInput points it at each stored XML
    			// string in turn.
    			XmlPullParser parser = Xml.newPullParser();
                try {
					parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
    				for(int i = 0; i < size; i++) {
	    	    		String elementName = in.readUTF();
	    				String namespace = in.readUTF();
	    				String packetContent = in.readUTF();
	    				
	    				Reader reader = new StringReader(packetContent);
	    				try {
		    				parser.setInput(reader);
		    				PacketExtension extension = PacketParserUtils.parsePacketExtension(elementName, namespace, parser);
		    				mMessage.addExtension(extension);
	    				} catch(Exception e) {
	    					e.printStackTrace();
	    				}
	    				reader.close();
	    	    	}
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}catch(Exception e) {
					e.printStackTrace();
				}
    		}
    		
    		boolean hasMessagePieces = in.readBoolean();
    		if(hasMessagePieces) {
    			int size = in.readInt();
    			if(size > 0) {
    				for(int i = 0; i < size; i++) {
    					// A closing body tag is appended to each stored piece string before it
    					// goes to TelvevexChatMessage.parseMessageBody with mMessage as the
    					// target.
    					String bodyString = in.readUTF().concat("</body>");
        				Reader reader = new StringReader(bodyString);
        				XmlPullParser parser = Xml.newPullParser();
                        try {
        					parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
    						parser.setInput(reader);
    						TelvevexChatMessage.parseMessageBody(mMessage, parser);
        				} catch (XmlPullParserException e) {
        					e.printStackTrace();
        				}
    	    			reader.close();	
    				}
    			}
    		}
    	}
    }
    
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if(o instanceof MessageInfo) {
			MessageInfo messageInfo = (MessageInfo) o;
			// The XOR is true when exactly one side wraps a message, so after negation result
			// holds when both or neither do. Two empty wrappers are therefore equal.
			result = (mMessage == null) ^ (messageInfo.mMessage == null);
			result = !result;
			if(result && mMessage != null) {
				// The non-short-circuit & evaluates every comparison. The body comparison is
				// null-safe, and getFromJid and getToJid never return null.
				result &= (mMessage.getBody() != null ? mMessage.getBody().equals(messageInfo.mMessage.getBody()) : messageInfo.mMessage.getBody() == null)
						& getCreationDate().equals(messageInfo.getCreationDate())
						& (getFromJid().equals(messageInfo.getFromJid()) && getToJid().equals(messageInfo.getToJid()));
				// mMessage is declared as TelvevexChatMessage, so when it is non-null this also
				// requires TelvevexChatMessage.equals to agree.
				if(mMessage instanceof TelvevexChatMessage) {
					if(messageInfo.mMessage instanceof TelvevexChatMessage) {
						result &= mMessage.equals(messageInfo.mMessage);
					}else {
						result = false;
					}
				}
			}
		}
		return result;
	}
	
	@Override
	public int hashCode() {
		// Uses the same fields as equals, minus the wrapped message's own equals, so equal objects
		// hash alike. For example, an empty body gives 0, then 0*37 plus the date hash, and so on
		// for the from and to JIDs.
		String body = mMessage != null && mMessage.getBody() != null ? mMessage.getBody() : "";
		int hashCode = body.hashCode();
		hashCode = hashCode * 37 + getCreationDate().hashCode();
		hashCode = hashCode * 37 + getFromJid().hashCode();
		hashCode = hashCode * 37 + getToJid().hashCode();
		return hashCode;
	}

}
