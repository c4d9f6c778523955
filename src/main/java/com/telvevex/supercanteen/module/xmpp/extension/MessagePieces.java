/*
 * Holds a message's uid, sender id and ordered pieces, and turns them into the pieces extension
 * element. MessagePiecesProvider fills one from incoming XML. TelvevexChatMessage owns one and
 * appends its toXML output to the message's extensions.
 */
package com.telvevex.supercanteen.module.xmpp.extension;

import com.telvevex.supercanteen.module.xmpp.message.MessagePiece;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Packet extension carrying the pieces of a chat message (text, image) together with the message
 * uid and the sender's user id:
 * <pre><code>
 * &lt;pieces xmlns="telvevex:message:pieces" uid="..." userId="..."&gt;
 *     &lt;text&gt;hello&lt;/text&gt;&lt;image src="..." width="300" height="300" alt="" /&gt;
 * &lt;/pieces&gt;
 * </code></pre>
 * Each piece writes its own element through MessagePiece.toXML. The plain text of the message
 * stays in the ordinary &lt;body&gt;.
 */
public class MessagePieces implements PacketExtension {

	public static final String ELEMENT_NAME = "pieces";
	public static final String NAMESPACE = "telvevex:message:pieces";

	/**
	 * Given at creation; TelvevexChatMessage.valueOf replaces a null uid with a random UUID.
	 */
	private String mUid;
	private String mUserId;
	private final List<MessagePiece> mPieces = new ArrayList<MessagePiece>(2);

	public MessagePieces(String uid) {
		this.mUid = uid;
	}

	public String getUid() {
		return mUid;
	}

	public void setUid(String uid) {
		this.mUid = uid;
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String userId) {
		this.mUserId = userId;
	}

	/**
	 * The live list: pieces added to it belong to this extension.
	 */
	public List<MessagePiece> getPieces() {
		return mPieces;
	}

	public void addPiece(MessagePiece piece) {
		mPieces.add(piece);
	}

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	/**
	 * The pieces alone, without the enclosing element; used to compare message contents.
	 */
	public String piecesXML() {
		// Pieces are written in list order, so the same pieces in another order give a different
		// string and compare unequal in TelvevexChatMessage.equals.
		StringBuilder sb = new StringBuilder();
		for (MessagePiece piece : mPieces) {
			piece.toXML(sb);
		}
		return sb.toString();
	}

	@Override
	public String toXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<").append(ELEMENT_NAME).append(" xmlns=\"").append(NAMESPACE).append("\"");
		// Absent attributes are left out rather than written empty. Values are escaped so that
		// quotes or ampersands cannot break the attribute.
		if (mUid != null) {
			sb.append(" uid=\"").append(StringUtils.escapeForXML(mUid)).append("\"");
		}
		if (mUserId != null) {
			sb.append(" userId=\"").append(StringUtils.escapeForXML(mUserId)).append("\"");
		}
		sb.append(">");
		sb.append(piecesXML());
		sb.append("</").append(ELEMENT_NAME).append(">");
		return sb.toString();
	}
}
