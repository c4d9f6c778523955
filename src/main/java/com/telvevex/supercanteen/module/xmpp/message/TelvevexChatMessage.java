/*
 * Chat message whose contents live in one MessagePieces object. The constructor gives that object
 * a random uid, the piece and user id methods delegate to it, and getExtensionsXML appends its XML
 * when sending. Incoming messages arrive as plain Message objects and are rebuilt by valueOf.
 * parseMessageBody fills the pieces from XML directly.
 */
package com.telvevex.supercanteen.module.xmpp.message;

import com.telvevex.supercanteen.module.xmpp.extension.MessagePieces;
import com.telvevex.supercanteen.module.xmpp.extension.provider.MessagePiecesProvider;
import com.telvevex.supercanteen.module.xmpp.message.impl.TextPiece;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 聊天消息：由若干消息片段(MessagePiece，如文本、图片)组成。
 * <br/>
 * 在线路上，&lt;body&gt;携带纯文本(输入的原始内容)，各片段连同消息uid、发送者userId写在
 * &lt;pieces xmlns="telvevex:message:pieces"&gt;扩展中(见MessagePieces)。收到的Message由valueOf转换为本类。
 */
public class TelvevexChatMessage extends Message {

	private MessagePieces mMessagePieces;

	public TelvevexChatMessage() {
		// Every message built here gets a uid before any piece is added, so there is always one to
		// send.
		mMessagePieces = new MessagePieces(UUID.randomUUID().toString());
	}

	public TelvevexChatMessage(String to) {
		this();
		setTo(to);
	}

	/**
	 * 消息的唯一标识，发送时生成，随消息传给对方。
	 */
	public String getMessageUid() {
		return mMessagePieces.getUid();
	}

	/**
	 * 发送者的用户Id
	 */
	public String getUserId() {
		return mMessagePieces.getUserId();
	}

	public void setUserId(String userId) {
		mMessagePieces.setUserId(userId);
	}

	public List<MessagePiece> getMessagePieces() {
		return mMessagePieces.getPieces();
	}

	public void addMessagePiece(MessagePiece piece) {
		mMessagePieces.addPiece(piece);
	}

	/**
	 * 输入的原始内容(含emoji编码)，作为消息的纯文本body发送。
	 */
	public void setRawContent(String rawContent) {
		setBody(rawContent);
	}

	/**
	 * Message.toXML writes the extensions last; the pieces follow them.
	 */
	@Override
	protected synchronized String getExtensionsXML() {
		String extensionsXML = super.getExtensionsXML();
		// A message with no pieces is sent without an empty pieces element.
		if (!mMessagePieces.getPieces().isEmpty()) {
			extensionsXML = extensionsXML.concat(mMessagePieces.toXML());
		}
		return extensionsXML;
	}

	/**
	 * 解析消息片段到message中，直到当前元素结束；也用于解析单个存储的片段(见MessageInfo.readObject)。
	 */
	public static void parseMessageBody(TelvevexChatMessage message, XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// Parsed pieces are appended to those already in the message.
		MessagePiecesProvider.parsePieces(parser, message.mMessagePieces);
	}

	/**
	 * Converts a Message built by Smack's parser. Its &lt;pieces&gt; extension gives the pieces, uid
	 * and user id; a message without one (from another client) gets a new uid and its body as a
	 * single text piece. A TelvevexChatMessage or null is returned as it is.
	 */
	public static TelvevexChatMessage valueOf(Message message) {
		if (message == null || message instanceof TelvevexChatMessage) {
			return (TelvevexChatMessage) message;
		}
		TelvevexChatMessage result = new TelvevexChatMessage();
		result.setPacketID(message.getPacketID());
		result.setTo(message.getTo());
		result.setFrom(message.getFrom());
		result.setType(message.getType());
		result.setThread(message.getThread());
		result.setLanguage(message.getLanguage());
		result.setError(message.getError());
		// Subjects and bodies are copied per language so that none is lost.
		for (Message.Subject subject : message.getSubjects()) {
			result.addSubject(subject.getLanguage(), subject.getSubject());
		}
		for (Message.Body body : message.getBodies()) {
			result.addBody(body.getLanguage(), body.getMessage());
		}
		for (String name : message.getPropertyNames()) {
			result.setProperty(name, message.getProperty(name));
		}
		for (PacketExtension extension : message.getExtensions()) {
			if (extension instanceof MessagePieces) {
				// Kept as the message's own pieces instead of being added as an extension, which
				// would make getExtensionsXML write it twice.
				result.mMessagePieces = (MessagePieces) extension;
				if (result.mMessagePieces.getUid() == null) {
					result.mMessagePieces.setUid(UUID.randomUUID().toString());
				}
			} else {
				result.addExtension(extension);
			}
		}
		// For example, a plain body "hi" with no pieces extension becomes one TextPiece "hi". An
		// empty or missing body leaves the list empty.
		if (result.getMessagePieces().isEmpty() && result.getBody() != null && result.getBody().length() > 0) {
			result.addMessagePiece(new TextPiece(result.getBody()));
		}
		return result;
	}

	/**
	 * Two messages are equal when their pieces are; the uid is not compared, since a message read
	 * back by MessageInfo.readObject gets a new one.
	 */
	@Override
	public boolean equals(Object o) {
		// Only the pieces count: packet id, addresses, body and user id are not compared. hashCode
		// uses the same string, so the two agree.
		return o instanceof TelvevexChatMessage
				&& mMessagePieces.piecesXML().equals(((TelvevexChatMessage) o).mMessagePieces.piecesXML());
	}

	@Override
	public int hashCode() {
		return mMessagePieces.piecesXML().hashCode();
	}
}
