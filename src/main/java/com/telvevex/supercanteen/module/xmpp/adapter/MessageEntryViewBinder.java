/*
 * Registry of recent-message row renderers keyed by MessageType: each instance registers itself
 * under forMessageType() when constructed, and getMessageEntryViewBinder returns it, or null if
 * none was built for that type.
 */
package com.telvevex.supercanteen.module.xmpp.adapter;

import android.view.View;

import com.telvevex.supercanteen.module.xmpp.message.MessageType;

import java.util.EnumMap;

public abstract class MessageEntryViewBinder {
	private static final EnumMap<MessageType, MessageEntryViewBinder> MESSAGE_ENTRY_VIEW_BINDER_MAPPING = new EnumMap<MessageType, MessageEntryViewBinder>(MessageType.class);

	protected RecentMsgAdapter mAdapter;

	protected MessageEntryViewBinder() {
		// forMessageType() runs before subclass fields are set, so it must return a constant; a
		// second binder for the same type replaces the first.
		MESSAGE_ENTRY_VIEW_BINDER_MAPPING.put(this.forMessageType(), this);
	}

	protected void bindView(View convertView, RecentMsgAdapter adapter, RecentMsgAdapter.RecentMessageEntry entry) {
		// The only place mAdapter is set; subclass vCard callbacks refresh whatever adapter it
		// holds.
		this.mAdapter = adapter;
	}

	public static MessageEntryViewBinder getMessageEntryViewBinder(MessageType messageType) {
		return MESSAGE_ENTRY_VIEW_BINDER_MAPPING.get(messageType);
	}

	/**
	 * 需要渲染的消息的类型
	 * 
	 * @return 本渲染器负责的消息类型
	 */
	protected abstract MessageType forMessageType();
}
