/*
 * Pairs a chat message with the user parts of its sender and recipient addresses, parsed once in
 * the constructor.
 */
package com.telvevex.supercanteen.module.xmpp.bean;

import org.jivesoftware.smack.util.StringUtils;

public class MessageHolder {

    private MessageInfo mMessageInfo;
    private String from;
    private String to;

    public MessageHolder(MessageInfo message) {
        this.mMessageInfo = message;
        this.from = StringUtils.parseName(message.getFromJid());
        this.to = StringUtils.parseName(message.getToJid());
    }

    /**
     * Returns the sender's user name, whichever side is the local user.
     */
    public final String getPeer() {
        return from;
    }

    public final MessageInfo getMessage() {
        return mMessageInfo;
    }

}
