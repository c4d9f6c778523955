/*
 * One-to-one chat screen built on AbstractChatUI. It reports itself as a non-group chat with the
 * CHAT message type, needs no per-message preparation, and loads history from mChatService by
 * boundary date and both JIDs.
 */
package com.telvevex.supercanteen.module.xmpp.ui;

import android.os.Bundle;

import com.telvevex.supercanteen.module.xmpp.bean.MessageInfo;
import com.telvevex.supercanteen.module.xmpp.message.MessageType;
import com.telvevex.supercanteen.module.xmpp.message.TelvevexChatMessage;

import java.util.Date;
import java.util.List;

public class ChatUI extends AbstractChatUI {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	private final void setSignature(String signature) {
	}
	
	private final void loadSignature() {
	}
	
	@Override
	protected List<MessageInfo> doLoadHistoricalMessages(String myJid,
			String peerJid, int pageSize, Date boundaryDate) {
		// The service result is cast through List<?> to List<MessageInfo>, so element types are
		// not checked at this point.
		return (List<MessageInfo>) (List<?>) mChatService.loadHistoricalMessage(boundaryDate, myJid, peerJid, 10);
	}

	@Override
	protected boolean isMucChat() {
		return false;
	}

	@Override
	protected MessageType getMessageType() {
		return MessageType.CHAT;
	}

	@Override
	protected void prepareForMessage(TelvevexChatMessage message) {
		// nothing to do
	}
}
