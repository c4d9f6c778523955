/*
 * Builds a FileIQ from the parser by copying the text of a url element into its download URL, and
 * scans until the closing x tag or the end of the document.
 */
package com.telvevex.supercanteen.module.xmpp.extension.provider;

import com.telvevex.supercanteen.module.xmpp.extension.FileIQ;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class FileIQProvider implements IQProvider {
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		FileIQ fileIQ = new FileIQ();
		
		int eventType = parser.next();
		do {
			if (XmlPullParser.START_TAG == eventType) {
				String tag = parser.getName();
				if ("url".equals(tag)) {
					// nextText leaves the parser on the url end tag. If there are several url
					// elements, each one overwrites the last, so the last one wins.
					fileIQ.setDownloadUrl(parser.nextText());
				}
			} else if (XmlPullParser.END_TAG == eventType){
				String tag = parser.getName();
				if ("x".equals(tag)) {
					break;
				}
			}

			eventType = parser.next();
		} while (XmlPullParser.END_DOCUMENT != eventType);
		
		return fileIQ;
	}
}
