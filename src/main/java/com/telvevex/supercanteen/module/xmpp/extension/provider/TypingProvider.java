/*
 * Parses a typing extension into a Typing object, taking the istyping element's text as the flag,
 * and stops at the closing typing tag or the end of the document.
 */
package com.telvevex.supercanteen.module.xmpp.extension.provider;

import com.telvevex.supercanteen.module.xmpp.extension.Typing;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 对方是否正在输入信息的XML解析
 * 
 */
public class TypingProvider implements PacketExtensionProvider {

	@Override
	public PacketExtension parseExtension(XmlPullParser parser)
			throws Exception {
		Typing typing = new Typing();
		
		// skip <typing> tag
		int eventType = parser.next();
		do {
			if (XmlPullParser.START_TAG == eventType) {
				String tag = parser.getName();
				if ("istyping".equals(tag)) {
					// Boolean.valueOf is true only for "true" in any letter case, so "TRUE" gives
					// true, while "yes" or empty text gives false.
					typing.setTyping(Boolean.valueOf(parser.nextText()));
				}
				
			} else if (XmlPullParser.END_TAG == eventType){
				String tag = parser.getName();
				if ("typing".equals(tag)) {
					break;
				}
			}

			eventType = parser.next();
		} while (XmlPullParser.END_DOCUMENT != eventType);
		
		return typing;
	}

}
