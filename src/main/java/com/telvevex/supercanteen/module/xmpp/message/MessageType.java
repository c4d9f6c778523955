/*
 * Maps chat message categories to fixed integer codes and back.
 */
package com.telvevex.supercanteen.module.xmpp.message;

import android.util.SparseArray;

public enum MessageType {
	CHAT(1), GROUP_CHAT(2), NOTICE(3), FRIENDS_NOTICE(4);
	
	private int mType;
	
	MessageType(int type) {
		this.mType = type;
	}

	public int getType() {
		return mType;
	}
	
	private static final SparseArray<MessageType> messageTypeMapping = new SparseArray<MessageType>();
	
	static {
		MessageType[] types = MessageType.values();
		for (MessageType type : types) {
			messageTypeMapping.put(type.mType, type);
		}
	}
	
	/**
	 * Looks up the SparseArray filled once in the static block. fromType(3) gives NOTICE, and an
	 * unknown code such as 0 gives null.
	 */
	public static MessageType fromType(int type) {
		return messageTypeMapping.get(type);
	}
}
