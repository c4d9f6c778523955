/*
 * Parses an XHTML-IM payload into an OtalkXHTMLExtension. It collects an Image for each img tag
 * that has attributes and an Audio for each audio tag. It walks parser events until the
 * extension's own end tag at or above the starting depth, tracking the body depth and the last
 * start tag so it can report an end tag that does not match.
 */
package com.telvevex.supercanteen.module.xmpp.extension.provider;

import android.text.TextUtils;
import android.util.Log;

import com.telvevex.supercanteen.module.xmpp.extension.Audio;
import com.telvevex.supercanteen.module.xmpp.extension.Image;

import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 *XHTMLExtensionProvider,provide a method parseExtension to parse image and audio.
 */
public class XHTMLExtensionProvider implements PacketExtensionProvider {

	@Override
	public OtalkXHTMLExtension parseExtension(XmlPullParser parser)
			throws Exception {

		final String TAG = "OtalkXHTMLExtension";
		OtalkXHTMLExtension xhtmlExtension = null;

		xhtmlExtension = new OtalkXHTMLExtension();

		boolean done = false;
		int eventType;

		// Depth when parsing begins. The extension's end tag at this depth or shallower ends the
		// loop, and the body depth starts at this same value until a body tag is seen.
		int startDepth = parser.getDepth();

		String lastTag = "";
		
		int _body_depth = parser.getDepth();
		while (!done) {

			eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {
				String tagName = parser.getName();
				
				if("body".equals(tagName)){			//body标签
					_body_depth = parser.getDepth();
				}else if("img".equals(tagName)) {		//保存图片
					if (parser.getAttributeCount() > 0) {
						Image image = new Image();
						
						String attrName, attrValue;
						
						int count = parser.getAttributeCount();
						
						for (int i = 0; i < count; i++) {
							attrName = parser.getAttributeName(i);
							attrValue = parser.getAttributeValue(i);
							
							// Empty values are skipped. A width or height that is not an integer
							// is logged and left unset on the Image.
							if (TextUtils.isEmpty(attrValue)) {
								continue;
							}
							
							if ("src".equals(attrName)) {
								image.setSource(attrValue);
							} else if ("width".equals(attrName)) {
								try {
									image.setWidth(Integer.parseInt(attrValue));
								} catch (NumberFormatException e) {
									Log.e(TAG, String.format("invalid width value %s", attrValue));
								}
							} else if ("height".equals(attrName)){
								try {
									image.setHeight(Integer.parseInt(attrValue));
								} catch (NumberFormatException e) {
									Log.e(TAG, String.format("invalid height value %s", attrValue));
								}
							} else if ("alt".equals(attrName)) {
								image.setAlt(attrValue);
							}
						}
						
						xhtmlExtension.addImage(image);
					}
				} else if ("audio".equals(tagName)) {		//保存音频
					Audio a = new Audio();
					xhtmlExtension.addAudio(a);
				}

				// Remembers the latest start tag name for the end-tag check below.
				lastTag = parser.getName();
			} else if (eventType == XmlPullParser.END_TAG) {
				String tagName = parser.getName();
				if("body".equals(tagName) && parser.getDepth() <= _body_depth) {			//body标签
					continue;
				}
				if (xhtmlExtension.getElementName().equals(tagName)
						&& parser.getDepth() <= startDepth) {
					done = true;
				} else if (!lastTag.equals(tagName) && parser.getDepth() <= _body_depth) {
					throw new XmlPullParserException(
							"missing end tag </".concat(lastTag).concat(">"));
				}
			}
		}

		return xhtmlExtension;
	}
}
