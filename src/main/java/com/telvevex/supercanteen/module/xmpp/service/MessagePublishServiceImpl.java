/*
 * Implements the publish hub with a singly linked list, kept in priority order behind a sentinel
 * head, and one daemon thread that drains it. addMessage inserts a node under the static
 * mPollerLock and wakes the poller. The poller removes the first node under the same lock,
 * delivers it to every subscriber outside the lock, and pauses 100 ms before the next one. The
 * direct publish methods skip the queue and call subscribers on the caller's thread. Queuing the
 * NULL_MESSAGE sentinel makes the poller return, and the next addMessage starts a fresh one.
 */
package com.telvevex.supercanteen.module.xmpp.service;

import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.module.xmpp.ChatManagerService;
import com.telvevex.supercanteen.module.xmpp.bean.BaseMessageInfo;
import com.telvevex.supercanteen.module.xmpp.bean.MessageInfo;
import com.telvevex.supercanteen.module.xmpp.message.MessageType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 消息发布的实现
 * 构造一个按优先级排序的链表来保存待发布的消息
 */
class MessagePublishServiceImpl implements IMessagePublishService {

    private static final class Node {
        private BaseMessageInfo mMessage;
        private Node mPrevious;
        private Node mNext;

        private int priority;
    }

    private final class NodePoller implements Runnable {

        private Thread mPollerThread;

        @Override
        public void run() {
            // Blocks in wait while the list is empty. An interrupt is only printed and the loop
            // goes back to polling, so the thread ends solely on NULL_MESSAGE.
            for (;;) {
                BaseMessageInfo message;
                synchronized (mPollerLock) {
                    for (;;) {
                        message = pollMessage();
                        if (null != message) {
                            break;
                        }
                        try {
                            mPollerLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // This compares references, so only the sentinel instance itself ends the thread.
                if (NULL_MESSAGE == message) {
                    return;
                }

                // Publishing happens outside the lock, so slow subscribers do not block
                // addMessage. The 100 ms pause caps delivery at about ten messages per second.
                publishMessage(message);

                try {
                    TimeUnit.MILLISECONDS.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    private IUserService mUserService;

    private static final int MAX__PRIORITY = Integer.MAX_VALUE;
    private static final int DEFAULT_PRIORITY = 0;
    /**
     * Sentinel queued by stopPoller and recognised by reference in the poller.
     */
    private static final MessageInfo NULL_MESSAGE = new MessageInfo(null, false);

    /**
     * Static, so every instance shares one monitor for list access and for wait/notify.
     */
    private static final Object mPollerLock = new Object();

    private List<MessageSubcriber> mSubscriberList = new CopyOnWriteArrayList<MessageSubcriber>();

    private NodePoller mPollerTask;

    /**
     * Sentinel head holding no message. Its MAX__PRIORITY keeps it first, since insertion never
     * steps in front of it.
     */
    private Node mHead = new Node();

    MessagePublishServiceImpl() {
        mHead.priority = MAX__PRIORITY;
        mUserService = new UserServiceImpl(SuperCanteenApplication.getApplication());
    }

    
    @Override
    public boolean addMessage(BaseMessageInfo message) {
        // Subscribers get the refreshed total unread count before this message is queued.
        publishTotalUnReadMessageCount();
        return addMessage(message, DEFAULT_PRIORITY);
    }

    @Override
    public boolean addMessage(BaseMessageInfo message, int priority) {
        // Make sure the poller is running before queuing the message
        ensurePollerStart();
        Node newNode = new Node();
        newNode.mMessage = message;
        newNode.priority = priority;
        synchronized (mPollerLock) {
            Node p = mHead;
            Node previous = p;
            // Behind the messages of the same priority, so they are published in the order they came.
            while (null != p && p.priority >= priority) {
                previous = p;
                p = p.mNext;
            }
            previous.mNext = newNode;
            newNode.mNext = p;
            mPollerLock.notifyAll();
        }
        return true;
    }

    @Override
    public void addMessageSubscriber(MessageSubcriber subscriber) {
        // The contains check keeps one registration per subscriber. The copy-on-write list lets
        // this run while another thread iterates over it.
        if (!mSubscriberList.contains(subscriber)) {
            mSubscriberList.add(subscriber);
        }
    }

    @Override
    public void removeMessageSubscriber(MessageSubcriber subscriber) {
        mSubscriberList.remove(subscriber);
    }

    @Override
    public void publishMessageReadState(String fromJid, String toJid, boolean read) {
        // Subscribers receive bare addresses, with the resource part stripped.
        String finalfromJid = StringUtils.parseBareAddress(fromJid);
        String finaltoJid = StringUtils.parseBareAddress(toJid);


        for (MessageSubcriber subscriber : mSubscriberList) {
            subscriber.publishMessageState(finalfromJid, finaltoJid, read);
        }
    }

    @Override
    public void publishMessageRemoved(String fromJid, String toJid, MessageType type) {
        String finalfromJid = StringUtils.parseBareAddress(fromJid);
        String finaltoJid = StringUtils.parseBareAddress(toJid);

        for (MessageSubcriber subscriber : mSubscriberList) {
            subscriber.publishMessageRemoved(finalfromJid, finaltoJid, type);
        }
    }

    @Override
    public void publishMessageState(String roomJid, boolean read) {

        for (MessageSubcriber subscriber : mSubscriberList) {
            subscriber.publishMessageState(roomJid, read);
        }
    }

    @Override
    public void publishUnreadMessageCount(MessageType type, String userJid, int count) {

        for (MessageSubcriber subscriber : mSubscriberList) {
            subscriber.publishUnreadMessageCount(type, userJid, count);
        }
    }

    @Override
    public void publishMessageReadState(String messageUid, boolean read) {

        for (MessageSubcriber subscriber : mSubscriberList) {
            subscriber.publishMessageStateByUid(messageUid, read);
        }

    }
    @Override
    public void publishTotalUnReadMessageCount() {
        for (MessageSubcriber subscriber : mSubscriberList) {
            // The total is queried from storage again for every subscriber.
            subscriber.publishTotalUnReadMessageCount(ChatManagerService.getMessageStorage().totalUnreadMessageCount(mUserService.loadActiveUserJid()));
        }
    }


    @Override
    public void notifyBuddyApplyCleared() {
        for (MessageSubcriber subscriber : mSubscriberList) {
            subscriber.notifyBuddyApplyCleared();
        }
    }

    private void ensurePollerStart() {
        // Starts a new daemon thread when none has run yet or the last one has exited, e.g. after
        // stopPoller. A daemon thread does not keep the process alive.
        if (null == mPollerTask || !mPollerTask.mPollerThread.isAlive()) {
            mPollerTask = new NodePoller();
            final Thread t = new Thread(mPollerTask, "NodePoller");
            t.setDaemon(true);
            t.start();
            mPollerTask.mPollerThread = t;
        }
    }

    private final BaseMessageInfo pollMessage() {
        BaseMessageInfo nodeInfo = null;
        Node p = mHead;
        Node t = p.mNext;
        // The caller already holds mPollerLock, and Java monitors are reentrant, so this nested
        // lock does not block.
        synchronized (mPollerLock) {
            if (null != t) {
                nodeInfo = t.mMessage;
                mHead.mNext = t.mNext;
                t.mNext = null;
            }

        }
        return nodeInfo;
    }

    private final void publishMessage(BaseMessageInfo msgInfo) {

        for (MessageSubcriber subcriber : mSubscriberList) {
            // Every message is delivered with priority 0, whatever priority it was queued with.
            subcriber.publishMessage(msgInfo, 0);
        }
    }

    @Override
    public void stopPoller() {
        addMessage(NULL_MESSAGE);
    }

}
