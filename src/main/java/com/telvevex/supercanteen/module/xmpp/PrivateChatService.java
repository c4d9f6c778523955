/*
 * Wraps one Smack one-to-one chat for an Android screen. Outgoing messages get a type, are
 * addressed to the current chat's participant and thread, and are handed to MessageSendingManager.
 * History loading and saving go through the shared message facade. setChat swaps the chat, so
 * later sends address whichever chat was set last.
 */
package com.telvevex.supercanteen.module.xmpp;

import android.app.Activity;

import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.module.xmpp.bean.BaseMessageInfo;
import com.telvevex.supercanteen.module.xmpp.bean.MessageInfo;
import com.telvevex.supercanteen.module.xmpp.message.MessageSendingManager;
import com.telvevex.supercanteen.module.xmpp.service.ChatMessageServiceFacade;

import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class PrivateChatService {
	
	public static interface MessageReceivedCallback{
		
		void messageReceived(Chat c,Message m);
	}

	private Activity mContext;
	private Chat mChat;
	private MultiUserChat mucChat;
	private ChatMessageServiceFacade mMessageServic;
	private IUserService mUserService;
	
	public PrivateChatService(Activity context, Chat chat){
		mContext = context;
		mChat = chat;
		// getInstance hands every instance the same facade, while each instance builds its own
		// user service on the given activity.
		mMessageServic = ChatMessageServiceFacade.getInstance();
		mUserService = new UserServiceImpl(context);
	}
	
	public void setChat(Chat chat){
		mChat = chat;
	}
	
	public final boolean sendChatMessage(final MessageInfo messageInfo, boolean isGroupChat){
		Message m = messageInfo.getRawMessage();
		// The type is set before the branch, so a group message is marked groupchat even though
		// this method only sends one-to-one messages.
		m.setType(isGroupChat ? Message.Type.groupchat : Message.Type.chat);
		if(!isGroupChat){
			// With no chat set, the message keeps whatever recipient and thread it already had and
			// is still sent.
			if(mChat != null){
				m.setTo(mChat.getParticipant());
				m.setThread(mChat.getThreadID());
			}
			MessageSendingManager.sendMessage(messageInfo);
		}
		// The result is true on every path, so callers cannot detect a failed send from it.
		return true;
	}

	public final List<? extends BaseMessageInfo> loadHistoricalMessage(
			Date boundaryDate, String fromJid, String toJid, int count) {
		// The active user's JID is added from the user service, and the other arguments are
		// forwarded unchanged.
		return mMessageServic.getLocalHistoricalMessages(boundaryDate, mUserService.loadActiveUserJid(), fromJid, toJid, count);
	}
	
	public final List<MessageInfo> loadHistoricalMucMessages(
			Date boundaryDate, String roomJid, int count) {
		return null;
	}
	
	public final void saveMessage(BaseMessageInfo msgInfo){
		mMessageServic.saveMessage(msgInfo);
	}
}
