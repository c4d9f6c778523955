/*
 * Builds an IQ packet whose only child is an empty <x/> element in a fixed room namespace,
 * carrying no data.
 */
package com.telvevex.supercanteen.module.xmpp.extension;

import org.jivesoftware.smack.packet.IQ;

public class MucRoomIQ extends IQ {

    @Override
    public String getChildElementXML() {
    	StringBuilder sb = new StringBuilder(50);
    	sb.append("<x xmlns=\"");
    	sb.append("oceansoft:iq:room");
    	sb.append("\"");
        sb.append(" />");
        return sb.toString();
    }

}
