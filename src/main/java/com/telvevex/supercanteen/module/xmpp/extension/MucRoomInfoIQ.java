/*
 * Holds room infos collected one at a time through addRoomInfo for callers to read.
 * getChildElementXML writes only an empty <iq/> element and leaves the rooms out.
 */
package com.telvevex.supercanteen.module.xmpp.extension;

import com.telvevex.supercanteen.module.xmpp.beans.RoomInfo;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class MucRoomInfoIQ extends IQ {

    private List<RoomInfo> mRoomList;
    
    public final void addRoomInfo(RoomInfo info) {
    	// The list is created on the first add, so getRoomList returns null until a room is added.
    	if (mRoomList == null) {
    		mRoomList = new ArrayList<RoomInfo>(4);
    	}
    	mRoomList.add(info);
    }
    
    public final List<RoomInfo> getRoomList() {
    	return mRoomList;
    }
    
    @Override
    public String getChildElementXML() {
    	StringBuilder sb = new StringBuilder(50);
        sb.append("<iq");
        sb.append("/>");
        return sb.toString();
    }

}
