package com.telvevex.supercanteen.module.xmpp.message.impl;

import android.text.TextUtils;

import com.telvevex.supercanteen.common.utils.DateFormatUtil;
import com.telvevex.supercanteen.module.xmpp.bean.BaseMessageInfo;
import com.telvevex.supercanteen.module.xmpp.bean.MessageInfo;
import com.telvevex.supercanteen.module.xmpp.message.MessageStorage;
import com.telvevex.supercanteen.module.xmpp.message.MessageType;
import com.telvevex.supercanteen.module.xmpp.service.ChatMessageServiceFacade;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Caches up to MAX_MESSAGE_COUNT_PER_SESSION messages per conversation in memory, oldest first,
 * and hands every stored message to ChatMessageServiceFacade for persistence. Unread counts and
 * history come from the facade, not from these queues.
 */
public class CommonMessageStorage implements MessageStorage
{

    /**
     * Orders by creation date with the earlier date first, so the head of each queue, which poll()
     * removes, is the oldest message. Both creation dates must be non-null.
     */
    private static Comparator<MessageInfo> MESSAGE_COMPARATOR = new Comparator<MessageInfo>()
    {

        @Override
        public int compare(MessageInfo lhs, MessageInfo rhs)
        {
            Date firstUpdateTime = lhs.getCreationDate();
            Date secondUpdateTime = rhs.getCreationDate();
            return firstUpdateTime.before(secondUpdateTime) ? -1 : 1;
        }

    };

    /**
     * 一个会话内的最大信息条数
     */
    private static final int MAX_MESSAGE_COUNT_PER_SESSION = 1000;
    /**
     * One queue per conversation, keyed by getCacheKey. Entries are only ever added here, never
     * removed.
     */
    private Map<String, PriorityBlockingQueue<MessageInfo>> MESSAGE_MAPPING = new HashMap<String, PriorityBlockingQueue<MessageInfo>>(16);

    public CommonMessageStorage()
    {
    }

    /**
     * Puts the greater JID first so both directions of a chat share one key: ("a","b") and
     * ("b","a") both give "b-a". Neither JID may be null.
     */
    private String getCacheKey(String fromJid, String toJid)
    {
        return fromJid.compareTo(toJid) > 0 ? fromJid.concat("-").concat(toJid)
            : toJid.concat("-").concat(fromJid);
    }

    @Override
    public void storeMessage(MessageInfo message)
    {
        String key = getCacheKey(message.getFrom(), message.getTo());
        PriorityBlockingQueue<MessageInfo> messageQueue = MESSAGE_MAPPING.get(key);
        if (messageQueue == null)
        {
            // The map is checked a second time under the lock so two threads storing the first
            // message of a session end up with one shared queue.
            synchronized (MESSAGE_MAPPING)
            {
                messageQueue = MESSAGE_MAPPING.get(key);
                if (messageQueue == null)
                {
                    // The capacity is only an initial size because PriorityBlockingQueue grows
                    // without bound. The limit is enforced by the size check below.
                    messageQueue = new PriorityBlockingQueue<MessageInfo>(MAX_MESSAGE_COUNT_PER_SESSION,
                        MESSAGE_COMPARATOR);
                    MESSAGE_MAPPING.put(key, messageQueue);
                }
            }
        }

        // The size check and the offer hold one lock so that concurrent stores cannot push the
        // queue past the limit.
        synchronized (messageQueue)
        {
            if (messageQueue.size() >= MAX_MESSAGE_COUNT_PER_SESSION)
            {
                messageQueue.poll();
            }

            messageQueue.offer(message);
        }

        // Persisted on every call, even when an older message was just dropped from the in-memory
        // queue.
        ChatMessageServiceFacade.getInstance().saveMessage(message);
    }

    @Override
    public boolean markMessageAsRead(MessageInfo message)
    {
        // Sets the in-memory flag first and then persists it. The method always returns true.
        message.setRead(true);
        ChatMessageServiceFacade.getInstance().markMessageRead(message);
        return true;
    }

    @Override
    public int totalUnreadMessageCount(String userJid)
    {
        // Strips the resource part ("user@host/res" becomes "user@host"). The result is the sum of
        // the chat and group chat unread counts.
        String bareUserJid = StringUtils.parseBareAddress(userJid);
        return ChatMessageServiceFacade.getInstance().countUnReadMessages(bareUserJid,
            MessageType.CHAT)
            + ChatMessageServiceFacade.getInstance().countUnReadMessages(bareUserJid,
                MessageType.GROUP_CHAT);
    }

    @Override
    public int unReadMessageCount(String userJid, String peerJid)
    {
        return ChatMessageServiceFacade.getInstance().countUnReadMessages(userJid, peerJid);
    }

    @Deprecated
    @Override
    public List<? extends BaseMessageInfo> dumpMessageList(String fromJid, String toJid, int count)
    {
        String key = getCacheKey(StringUtils.parseBareAddress(fromJid),
            StringUtils.parseBareAddress(toJid));
        PriorityBlockingQueue<MessageInfo> messageQueue = MESSAGE_MAPPING.get(key);
        if (messageQueue != null)
        {
            synchronized (messageQueue)
            {
                // Works on a snapshot array so the copy below cannot see concurrent changes. Count
                // must be zero or more; a count larger than the queue is clamped to its size.
                MessageInfo[] dumpedMessageList = messageQueue.toArray(new MessageInfo[0]);
                if (count >= dumpedMessageList.length)
                {
                    count = dumpedMessageList.length;
                }

                MessageInfo[] localMessageList = new MessageInfo[count];
                // Copies the last count entries of the snapshot. For example, with 10 entries and
                // a count of 3, it copies indexes 7 to 9.
                System.arraycopy(dumpedMessageList, dumpedMessageList.length - count,
                    localMessageList, 0, count);
                return Arrays.asList(localMessageList);
            }
        }

        return Collections.emptyList();
    }

    @Deprecated
    @Override
    public List<? extends BaseMessageInfo> dumpMessageList(String fromJid, String toJid)
    {
        String key = getCacheKey(StringUtils.parseBareAddress(fromJid),
            StringUtils.parseBareAddress(toJid));
        PriorityBlockingQueue<MessageInfo> messageQueue = MESSAGE_MAPPING.get(key);
        if (messageQueue != null)
        {
            synchronized (messageQueue)
            {
                // Returns a snapshot, so messages stored later do not appear in the returned list.
                return Arrays.asList(messageQueue.toArray(new MessageInfo[0]));
            }
        }

        return Collections.emptyList();
    }

    @Override
    public List<? extends BaseMessageInfo> getHistoricalMessageList(String userJid, String peerJid,
        String leastMessageTime, int pageSize)
    {
        Date boundaryDate = null;
        // The history boundary is parsed with the pattern "yyyy-MM-dd HH:mm:ss". A null or empty
        // value means "now", which gives the newest page.
        if (!TextUtils.isEmpty(leastMessageTime))
        {
            boundaryDate = DateFormatUtil.parseDate("yyyy-MM-dd HH:mm:ss",
                leastMessageTime);
        }
        else
        {
            boundaryDate = new Date();
        }

        String bareUserJid = StringUtils.parseBareAddress(userJid);
        String barePeerJid = StringUtils.parseBareAddress(peerJid);
        // Both JIDs are reduced to bare addresses. pageSize is passed through unchanged.
        List<BaseMessageInfo> messageList = ChatMessageServiceFacade.getInstance()
            .getLocalHistoricalMessages(boundaryDate, null, bareUserJid, barePeerJid, pageSize);
        return messageList;
    }

}
