/*
 * Takes received messages from the XMPP side, shows status-bar notifications for them, then stores
 * and publishes them. notifyChatMessage puts holders into a bounded queue that a single daemon
 * thread, started when the class loads, drains in order. That thread filters out unwanted
 * messages, notifies, and hands the rest to the message storage and the default publish service.
 * Notification ids and unread counts are tracked per bare JID, and dismissNotificationFor and
 * enableShowNotification let callers suppress and restore notifications for a peer.
 */
package com.telvevex.supercanteen.module.xmpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.module.xmpp.bean.MessageHolder;
import com.telvevex.supercanteen.module.xmpp.bean.MessageInfo;
import com.telvevex.supercanteen.module.xmpp.service.IMessagePublishService;
import com.telvevex.supercanteen.module.xmpp.ui.ChatUI;
import com.telvevex.supercanteen.module.xmpp.ui.MucChatUI;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.packet.MUCUser;

/**
 * xmppManager中接收消息
 * 显示消息时，发送通知，并保存消息到本地数据库
 */
@SuppressWarnings({"UnusedDeclaration"})
public class ChatMessageNotifier {

    private static final Context mContext = SuperCanteenApplication.getApplication().getApplicationContext();
    private static NotificationManager mNotificationManager =
            (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

    // Capacity 1000; producers block in put while it is full, until the processor thread frees
    // space.
    private static BlockingQueue<MessageHolder> messageQueue = new ArrayBlockingQueue<MessageHolder>(1000);

    // Maps a bare JID to its notification id, so every message from one peer updates the same
    // notification instead of adding another.
    private static final Map<String, Integer> threadCache = new HashMap<String, Integer>();
    // Unread count per bare JID, cleared by dismissNotificationFor; it feeds the number shown in
    // the notification text.
    private static final Map<String, Integer> mThreadUnReadMessageCountMapping =
            new HashMap<String, Integer>(4);

    // A missing key means show; only dismissNotificationFor stores false, and
    // enableShowNotification removes the key again.
    private static final Map<String, Boolean> shouldShowNotificationMapping =
            new ConcurrentHashMap<String, Boolean>(4);

    // The first id handed out is 100, then 101 and so on, one for each new thread key.
    private static final AtomicInteger counter = new AtomicInteger(100);

    static {
        Thread t = new Thread(new ProcessorThread(), "ChatMessageNotifier-Thread");
        t.setDaemon(true);
        t.start();
    }

    public static final void notifyChatMessage(MessageHolder holder) {
        if (holder != null) {
            try {
                // wait until message can add to the queue, the queue length is 1000~
                messageQueue.put(holder);
            } catch (InterruptedException ignored) {
                ignored.printStackTrace();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////
    ////////notifications~
    public static void dismissNotificationFor(String peerJid) {
        // Resource parts are stripped so the keys match the bare addresses used when notifying.
        String normalizedJid = StringUtils.parseBareAddress(peerJid);
        shouldShowNotificationMapping.put(normalizedJid, false);

        mThreadUnReadMessageCountMapping.remove(normalizedJid);
        // Cancels by the cached id; for a peer with no id yet, a new one is allocated just to
        // cancel it.
        mNotificationManager.cancel(getNotificationIdForThread(normalizedJid));
    }

    public static void enableShowNotification(String peerJid) {
        String normalizedJid = StringUtils.parseBareAddress(peerJid);
        // value blank means true
        shouldShowNotificationMapping.remove(normalizedJid);
    }

    private static boolean shouldShowNotification(String peerJid) {
        Boolean show = shouldShowNotificationMapping.get(peerJid);
        return show != null ? show : true;
    }

    private static final int getNotificationIdForThread(String thread) {
        Integer id = threadCache.get(thread);
        if (id == null) {
            // Example: the first peer seen gets 100 and keeps it for every later call; a second
            // peer gets 101.
            id = counter.getAndIncrement();
            threadCache.put(thread, id);
        }
        return id;
    }

    private static int getThreadMessageUnReadCount(String peerJid) {
        Integer count = mThreadUnReadMessageCountMapping.get(peerJid);
        return count == null ? 0 : count;
    }

    // Returns the count before the increment: the first message stores 1 and returns 0, the second
    // stores 2 and returns 1.
    private static int getAndAddThreadMessageUnReadCount(String peerJid) {
        String user = StringUtils.parseBareAddress(peerJid);
        Integer count = mThreadUnReadMessageCountMapping.get(user);
        count = count == null ? 0 : count;

        mThreadUnReadMessageCountMapping.put(user, count + 1);
        return count;
    }

    private static final void showNotification(final MessageInfo message) {
        Notification notification = new Notification(R.drawable.app_icon,
                "消息提示", System.currentTimeMillis());

        // auto cancel it when clicked~
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // show the lights~
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;

        String author = StringUtils.parseName(message.getFrom());
        // Masks the four digits that follow three leading digits of the sender name, e.g.
        // 12345678901 becomes 123****8901; names that do not start with seven digits are left as
        // they are.
        author = author.replaceFirst("(?<=^\\d{3})\\d{4}", "****");

        int unreadCount = getAndAddThreadMessageUnReadCount(StringUtils.parseBareAddress(message.getFrom()));

        // Adding one gives the count including this message, so the first message reads 1 and the
        // second reads 2.
        CharSequence contentText = String.format("%s 给您发来 %d 条消息", author, unreadCount + 1);

        Intent openIntent = new Intent();
        openIntent.setClass(mContext, message.isGroupMessage() ? MucChatUI.class : ChatUI.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openIntent.putExtra("locally", false);
        if (!message.isGroupMessage()) {
            openIntent.putExtra("peerJID", message.getFromJid());
        } else {
            // 'from' field of the message is 'room_jid#nickname...'
            openIntent.putExtra("peerJID", StringUtils.parseBareAddress(message.getRawMessage().getFrom()));
        }
        // FLAG_CANCEL_CURRENT drops an earlier matching PendingIntent, so the extras set just
        // above, such as peerJID, are the ones delivered.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, openIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // show it at the status bar~
        notification.setLatestEventInfo(mContext, "消息提醒", contentText, pendingIntent);

        // The same bare JID gives the same id, so this replaces that peer's previous notification.
        mNotificationManager.notify(getNotificationIdForThread(
                StringUtils.parseBareAddress(message.getFrom())), notification);
    }

    private static final class ProcessorThread implements Runnable {
        @Override
        public void run() {
            MessageHolder holderTemp;
            MessageInfo msgTemp;
            MUCUser mucExtension;
            DelayInformation offlineExtension;
            while (true) {
                try {
                    holderTemp = messageQueue.take();
                } catch (InterruptedException e) {
                    System.err.println("MessagePacketExtensionProcessor:ProcessorThread interrupted.");
                    // Interruption ends the loop and the thread; after that the queue is no longer
                    // drained, so puts block once 1000 holders are waiting.
                    break;
                }
                msgTemp = holderTemp.getMessage();
                if (!msgTemp.isAcceptable() || msgTemp.getMessagePieces() == null
                        || msgTemp.getMessagePieces().isEmpty() || msgTemp.isNotifyChatStatus()) {
                    continue;
                }

                // differentiate the group chat message from others
                if (msgTemp.isGroupMessage() && StringUtils.parseBareAddress(msgTemp.getFromJid())
                        .equals(StringUtils.parseBareAddress(msgTemp.getTo()))) {
                    //NOTE messages sent in group chat is switchback after sending, so to clear it.
                    continue;
                }

                // that the message matches multi user chat type of message, no matter room or invitation
                if (msgTemp.matchRoomJid()) continue;

                if (!msgTemp.hasTyping()) {
                    // Notifying happens before the storage filters below, so messages with MUC
                    // status 100 and delayed group messages still raise a notification but are not
                    // stored.
                    if (shouldShowNotification(msgTemp.getFrom())) showNotification(msgTemp);
                }

                // messages carrying MUC user status code 100 are not stored
                mucExtension = (MUCUser) msgTemp.getExtension("x",
                        "http://jabber.org/protocol/muc#user");
                if (mucExtension != null && mucExtension.getStatus() != null &&
                        "100".equals(mucExtension.getStatus().getCode())) {
                    continue;
                }

                // we ignore old messages received when offline in group chat
                offlineExtension = (DelayInformation) msgTemp.getExtension("x", "jabber:x:delay");
                // Group messages carrying delay information are neither stored nor published.
                if (msgTemp.isGroupMessage() && offlineExtension != null) continue;

                // received messages are marked as successfully sent before being stored and published
                msgTemp.setSendSuccessful(true);
                // Storing comes before publishing, so subscribers receive a message that is
                // already saved.
                ChatManagerService.getMessageStorage().storeMessage(msgTemp);

                IMessagePublishService.AbstractMessagePublishService.getDefaultService().addMessage(msgTemp);
            }// end while
        }// end run
    }// end inner class Processor
}
