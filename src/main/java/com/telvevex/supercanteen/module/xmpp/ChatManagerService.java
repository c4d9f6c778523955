/*
 * Keeps the Smack ChatManager of the newest connection and routes incoming chat messages to
 * ChatMessageNotifier. A connection-creation listener registered in the static initializer
 * replaces the stored manager each time a connection is made and attaches a chat listener to it.
 * Chats opened by a peer get the shared message listener, which filters messages and queues them
 * for the notifier. The lookup and creation methods all go through that stored manager.
 */
package com.telvevex.supercanteen.module.xmpp;

import com.telvevex.supercanteen.common.utils.reflection.Reflector;
import com.telvevex.supercanteen.common.utils.reflection.invoker.MethodInvoker;
import com.telvevex.supercanteen.module.xmpp.bean.MessageHolder;
import com.telvevex.supercanteen.module.xmpp.bean.MessageInfo;
import com.telvevex.supercanteen.module.xmpp.message.MessageStorage;
import com.telvevex.supercanteen.module.xmpp.message.TelvevexChatMessage;
import com.telvevex.supercanteen.module.xmpp.message.impl.CommonMessageStorage;

import java.util.Date;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;

/**
 * <em>Responsible for 1. create chat session directly;
 * <em>2. pass received messages on to ChatMessageNotifier.</em>
 */
@SuppressWarnings({"unchecked", "UnusedDeclaration"})
public class ChatManagerService {

    private static ChatManager mChatManager;

    private static MessageStorage MESSAGE_STORAGE = new CommonMessageStorage();

    // Only chats opened by the peer get the listener here; chats opened through createChatWith
    // receive it through createChat.
    private static ChatManagerListener chatManagerListener = new ChatManagerListener() {
        @Override
        public void chatCreated(Chat chat, boolean createLocally) {
            if (!createLocally) chat.addMessageListener(messageListener);
        }
    };

    private static MessageListener messageListener = new MessageListener() {
        @Override
        public void processMessage(Chat chat, Message message) {
            // Casts every incoming packet to TelvevexChatMessage; any other Message type throws
            // ClassCastException.
            MessageInfo messageInfo = new MessageInfo((TelvevexChatMessage) message, true);
            // Unacceptable messages and chat-state notifications stop here; the rest are stamped
            // with the current time and queued, and notifyChatMessage may block while that queue
            // is full.
            if (!messageInfo.isAcceptable() || messageInfo.isNotifyChatStatus()) return;

            messageInfo.setCreationDate(new Date());
            MessageHolder holder = new MessageHolder(messageInfo);
            ChatMessageNotifier.notifyChatMessage(holder);
        }
    };

    static {
        Connection.addConnectionCreationListener(new ConnectionCreationListener() {
            @Override
            public void connectionCreated(Connection connection) {
                // Each new connection overwrites the manager, so later lookups see only the most
                // recent connection's chats.
                mChatManager = connection.getChatManager();
                mChatManager.addChatListener(chatManagerListener);
            }
        });
    }

    // maybe null
    public static Chat getThreadChat(String threadId) {
        return mChatManager == null ? null : mChatManager.getThreadChat(threadId);
    }

    // maybe null
    public static Chat getChatByParticipant(String peerJid) {
        Chat chat = null;
        if (mChatManager != null) {
            try {
                // gets the package-scoped method
                MethodInvoker invoker = Reflector.getMethodInvoker("getUserChat", ChatManager.class,
                        new Class[]{String.class});
                // getUserChat has package scope in ChatManager, so it is reached through
                // Reflector; if it cannot be found the stack trace is printed and null is
                // returned.
                chat = (Chat) invoker.invoke(mChatManager, new Object[]{peerJid});
            } catch (NoSuchMethodException ex) {
                ex.printStackTrace();
            }// end outter try
        }// end outter if
        return chat;
    }

    public static Chat createChatWith(String peerJid) {
        // Needs a connection to have been created first; while mChatManager is still null this
        // throws NullPointerException. The shared listener is attached so replies in this chat
        // reach the notifier.
        Chat chat = mChatManager.createChat(peerJid, messageListener);
        return chat;
    }

    public static MessageStorage getMessageStorage() {
        // One CommonMessageStorage instance is shared by all callers, including
        // ChatMessageNotifier's processor thread.
        return MESSAGE_STORAGE;
    }
}
