/*
 * Builds an IQ packet whose child element is an <x> in a fixed namespace, holding the filename as
 * a <token>. The download URL is only kept on the object and is never written into the XML.
 */
package com.telvevex.supercanteen.module.xmpp.extension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class FileIQ extends IQ {
	
	private static final String DEFAULT_NS = "oceansoft:iq:file";

    private String mFilename;
    private String mDownloadUrl;
    
    public FileIQ() {
    }
    
    public FileIQ(String filename) {
        mFilename = filename;
    }
    
    public String getDownloadUrl() {
        return mDownloadUrl;
    }
    
    public void setDownloadUrl(String url) {
        mDownloadUrl = url;
    }

	@Override
	public String getChildElementXML() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("<x xmlns=\"%s\">", DEFAULT_NS));
		// Escaping keeps characters such as & or < in the filename from breaking the XML.
		sb.append(String.format("<token>%s</token>", StringUtils.escapeForXML(mFilename)));
		sb.append("</x>");
		return sb.toString();
	}
	
}
