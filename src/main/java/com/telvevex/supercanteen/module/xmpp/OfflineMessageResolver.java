package com.telvevex.supercanteen.module.xmpp;

import android.util.Log;

import com.telvevex.supercanteen.module.xmpp.bean.MessageHolder;
import com.telvevex.supercanteen.module.xmpp.bean.MessageInfo;
import com.telvevex.supercanteen.module.xmpp.message.TelvevexChatMessage;

import java.util.Date;
import java.util.Iterator;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.OfflineMessageManager;
import org.jivesoftware.smackx.packet.DelayInformation;

/**
 * <em>Retrieves the offline messages from the server and hands them to ChatMessageNotifier.</em>
 */
@SuppressWarnings({"unchecked", "UnusedDeclaration"})
public class OfflineMessageResolver {

    private static final String TAG = "OfflineMessageResolver";

    @SuppressWarnings({"UnusedDeclaration"})
    private static void processDelayedMessage(MessageInfo msgInfo) {
        DelayInformation offlineExtension;
        offlineExtension = (DelayInformation) msgInfo.getExtension("x", "jabber:x:delay");
        if (offlineExtension != null) {
            // updates the creation date of message
            msgInfo.updateCreationDate(offlineExtension.getStamp());
        }
    }


    /**
     * retrieve offline messages from the server
     *
     * @param connection the connection the offline messages are retrieved through
     */
    public static final void retrieveOfflineMesssages(XMPPConnection connection) {
        // Locking on the connection keeps two retrievals on the same connection from overlapping.
        synchronized (connection) {
            OfflineMessageManager offlineManager = new OfflineMessageManager(connection);
            try {
                int msgCount = offlineManager.getMessageCount();

                // With no messages, nothing is fetched or deleted.
                if (msgCount > 0) {
                    Iterator<Message> iter = offlineManager.getMessages();
                    TelvevexChatMessage message;
                    MessageInfo messageInfo;
                    MessageHolder holder;
                    while (iter != null && iter.hasNext()) {
                        // Assumes every offline message is a TelvevexChatMessage.
                        message = (TelvevexChatMessage) iter.next();
                        messageInfo = new MessageInfo(message, true);

                        // chat status notifications are skipped
                        if (messageInfo.isNotifyChatStatus()) {
                            continue;
                        }

                        // The receive time is set first so that processDelayedMessage can
                        // overwrite it with the delay stamp.
                        messageInfo.setCreationDate(new Date());

                        // tag delay information
                        processDelayedMessage(messageInfo);

                        // Handing off may block while the notifier's 1000-slot queue is full.
                        holder = new MessageHolder(messageInfo);

                        // notify to update UI and store it locally
                        ChatMessageNotifier.notifyChatMessage(holder);
                    }

                    // Messages are deleted on the server only after all were queued. An exception
                    // during iteration skips this, so they remain on the server.
                    offlineManager.deleteMessages();
                }
            } catch (XMPPException e) {
                // Errors are logged and not rethrown.
                Log.e(TAG, "error encountered while retrieving offline messages");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
