package com.telvevex.supercanteen.module.xmpp.extension;

import java.text.MessageFormat;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Packet extension telling whether the user is typing. How to use? <pre><code>
 * PacketFilter typingFilter = new PacketExtensionFilter(Typing.NAMESPACE); 
 * connection.addPacketListener(typingListener, typingFilter); 
 * </code></pre>
*/
public class Typing implements PacketExtension {
    /**
     * Namespace of the typing extension.
    */
    public static final String NAMESPACE = "http://www.jivesoftware.com/spark/typing";

    /**
     * False until setTyping is called.
     */
    private boolean typing;


    /**
     * @return 获取是否正在输入
     */
    public boolean isTyping() {
		return typing;
	}

    /**
     * @param typing 设置是否正在输入
     */
	public void setTyping(boolean typing) {
		this.typing = typing;
	}

	/*
     * (non-Javadoc)
     * @see org.jivesoftware.smack.packet.PacketExtension#getElementName()
     */
    public String getElementName() {
        // Must match the literal </typing> closing tag written in toXML.
        return "typing";
    }

    /*
     * (non-Javadoc)
     * @see org.jivesoftware.smack.packet.PacketExtension#getNamespace()
     */
    public String getNamespace() {
        return NAMESPACE;
    }

    /*
     * (non-Javadoc)
     * @see org.jivesoftware.smack.packet.PacketExtension#toXML()
     */
    public String toXML() {
        // The flag goes out as text, "true" or "false", inside an istyping element.
        StringBuilder inviteXML = new StringBuilder();
        inviteXML.append("<" + getElementName());
        inviteXML.append(" xmlns=\"").append(getNamespace());
        inviteXML.append("\"><istyping>");
        inviteXML.append(String.valueOf(typing));
        inviteXML.append("</istyping>");
        inviteXML.append("</typing>");

        // The text holds no braces or quotes, so MessageFormat returns it as built and the
        // argument goes unused.
        return MessageFormat.format(inviteXML.toString(), Boolean.toString(typing));
    }

}
