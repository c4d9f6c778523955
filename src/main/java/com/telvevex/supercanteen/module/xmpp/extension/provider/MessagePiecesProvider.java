/*
 * Turns the pieces extension element into a MessagePieces object, and also parses a single stored
 * piece for TelvevexChatMessage.parseMessageBody. parseExtension reads the attributes, parsePieces
 * walks the child elements, and parsePiece builds one piece per element. Each step leaves the
 * parser on the end tag of what it consumed, so the caller's loop continues at the right place.
 */
package com.telvevex.supercanteen.module.xmpp.extension.provider;

import android.util.Log;

import com.telvevex.supercanteen.module.xmpp.extension.Image;
import com.telvevex.supercanteen.module.xmpp.extension.MessagePieces;
import com.telvevex.supercanteen.module.xmpp.message.MessagePiece;
import com.telvevex.supercanteen.module.xmpp.message.impl.ImagePiece;
import com.telvevex.supercanteen.module.xmpp.message.impl.TextPiece;
import com.telvevex.supercanteen.widget.xmpp.OfflineTaskDrawable;

import java.io.IOException;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses &lt;pieces xmlns="telvevex:message:pieces"&gt; into MessagePieces: &lt;text&gt; becomes a
 * TextPiece and &lt;image/&gt; an ImagePiece that downloads its source. Unknown elements are skipped.
 */
public class MessagePiecesProvider implements PacketExtensionProvider {

	private static final String TAG = "MessagePiecesProvider";

	@Override
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		// Attributes must be read now, while the parser is still on the start tag. A missing
		// attribute gives null, which toXML later leaves out.
		MessagePieces pieces = new MessagePieces(parser.getAttributeValue("", "uid"));
		pieces.setUserId(parser.getAttributeValue("", "userId"));
		parsePieces(parser, pieces);
		return pieces;
	}

	/**
	 * Reads piece elements until the end tag that closes the element the parser stands on, and
	 * leaves the parser on that end tag. A parser that has not started yet holds one stored piece
	 * (see MessageInfo.readObject, which appends "&lt;/body&gt;" to it): parsing stops after that
	 * piece.
	 */
	public static void parsePieces(XmlPullParser parser, MessagePieces pieces)
			throws XmlPullParserException, IOException {
		boolean single = XmlPullParser.START_DOCUMENT == parser.getEventType();
		// An end tag reports the same depth as its start tag, and parsePiece consumes each piece's
		// end tag. So the first end tag at or above this depth closes the enclosing element.
		int depth = parser.getDepth();
		int eventType = parser.next();
		// END_DOCUMENT ends the loop even when the input stops before the closing tag.
		while (XmlPullParser.END_DOCUMENT != eventType) {
			if (XmlPullParser.START_TAG == eventType) {
				MessagePiece piece = parsePiece(parser);
				if (piece != null) {
					pieces.addPiece(piece);
				}
				if (single) {
					break;
				}
			} else if (XmlPullParser.END_TAG == eventType && parser.getDepth() <= depth) {
				break;
			}
			eventType = parser.next();
		}
	}

	/**
	 * Starts on the piece's start tag and ends on its end tag.
	 */
	private static MessagePiece parsePiece(XmlPullParser parser) throws XmlPullParserException, IOException {
		String tag = parser.getName();
		if ("text".equals(tag)) {
			return new TextPiece(parser.nextText());
		}
		MessagePiece piece = null;
		if ("image".equals(tag)) {
			// The written width and height are the original size when it was known (see
			// ImagePiece.toXML); the displayed size is worked out again when rendering.
			Image image = new Image();
			image.setSource(parser.getAttributeValue("", "src"));
			image.setAlt(parser.getAttributeValue("", "alt"));
			try {
				// A missing attribute leads to parseInt(null), which also throws
				// NumberFormatException and lands in the same branch. The original size stays
				// unset unless both values parse.
				int width = Integer.parseInt(parser.getAttributeValue("", "width"));
				int height = Integer.parseInt(parser.getAttributeValue("", "height"));
				image.setOriginalWidth(width);
				image.setOriginalHeight(height);
				image.setWidth(width);
				image.setHeight(height);
			} catch (NumberFormatException e) {
				Log.e(TAG, "invalid image size");
				image.setWidth(0);
				image.setHeight(0);
			}
			piece = new ImagePiece(image, OfflineTaskDrawable.Mode.DOWNLOAD);
		}
		// Moves to the end tag of this element, past any children.
		int depth = parser.getDepth();
		// For example, on <image><x/></image> the end tag of x has a greater depth and is passed
		// over. An unknown element yields null but is skipped in the same way.
		while (!(XmlPullParser.END_TAG == parser.getEventType() && parser.getDepth() == depth)) {
			parser.next();
		}
		return piece;
	}
}
