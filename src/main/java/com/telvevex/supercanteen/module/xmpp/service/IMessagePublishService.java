/*
 * Defines the contract for passing chat events out to registered subscribers. Producers hand
 * messages to addMessage, which queues them by priority for asynchronous delivery through
 * MessageSubcriber.publishMessage. The publish and notify methods pass read state, removals,
 * unread counts and buddy-request clearing straight to every subscriber. stopPoller ends the
 * background delivery, and AbstractMessagePublishService hands out one shared default
 * implementation.
 */
package com.telvevex.supercanteen.module.xmpp.service;

import com.telvevex.supercanteen.module.xmpp.bean.BaseMessageInfo;
import com.telvevex.supercanteen.module.xmpp.message.MessageType;

/**
 * 消息推送队列，实现消息的异步推送
 * 实现方式是：将消息按priority加入链表, 并通过addMessage返回
 * 同时通过一个后台任务异步遍历Node链表，通过publishMessage通知所有的观察者，消息已经到达
 * 本队列的其它功能包括publishMessageReadState等publish功能
 */
public interface IMessagePublishService {

    /**
     * 消息发布的订阅者
     * 其他模块只需要实现本接口，并注册为MessageSubscriber,即可订制消息下推
     */
    public interface MessageSubcriber {
        /**
         * 发布消息
         *
         * @param msgInfo
         */
        public void publishMessage(BaseMessageInfo msgInfo, int priority);

        /**
         * 刷新聊天消息的状态
         *
         * @param fromJid
         * @param toJid
         * @param read
         */
        public void publishMessageState(String fromJid, String toJid, boolean read);

        /**
         * Reports that messages of the given type between the two addresses were removed; the
         * shown implementation passes bare addresses.
         */
        public void publishMessageRemoved(String fromJid, String toJid, MessageType type);

        /**
         * 更新聊天无消息个数
         *
         * @param type
         * @param userJid
         * @param count
         */
        public void publishUnreadMessageCount(MessageType type, String userJid, int count);

        /**
         * 更新当前聊天对象(即{currentPageJid})的消息状态
         *
         * @param currentPageJid
         * @param read
         */
        public void publishMessageState(String currentPageJid, boolean read);

        /**
         * 发布本地聊天消息已经成功
         */
        public void publishMessageStateByUid(String messgeUid, boolean sendSuccesful);

        /**
         * 总共的处理消息数
         *
         * @param totalCount
         */
        public void publishTotalUnReadMessageCount(int totalCount);

        /**
         * 通知有好友验证信息已被处理完
         */
        public void notifyBuddyApplyCleared();
    }

    /**
     * 添加一个消息订阅者
     *
     * @param subscriber
     */
    public void addMessageSubscriber(MessageSubcriber subscriber);

    /**
     * 删除一个消息订阅者
     *
     * @param subscriber
     */
    public void removeMessageSubscriber(MessageSubcriber subscriber);

    /**
     * 添加Message，用于处理从Smack层获得消息
     * 同时该消息还将被推送
     *
     * @param message
     * @return
     */
    public boolean addMessage(BaseMessageInfo message);

    /**
     * Add message in the given priority; messages with a higher priority are published first.
     *
     * @param message
     * @param priority
     * @return
     */
    public boolean addMessage(BaseMessageInfo message, int priority);


    /**
     * 用于消息的已读时推送,区别于消息接收时的推送
     */
    public void publishMessageReadState(String fromJid, String toJid, boolean read);

    /**
     * 通知某条消息已经读取
     *
     * @param messageUid
     * @param sendSuccess
     */
    public void publishMessageReadState(String messageUid, boolean sendSuccess);

    /**
     * 移除消息
     *
     * @param fromJid
     * @param toJid
     * @param type
     */
    public void publishMessageRemoved(String fromJid, String toJid, MessageType type);

    /**
     * 根据chatroomJid,即MUC，通知本房间的消息状态
     *
     * @param chatRoom
     * @param leave
     */
    public void publishMessageState(String chatRoom, boolean leave);

    /**
     * 根据Message的type, from来更新未读消息个数
     *
     * @param type
     * @param userJid
     * @param count
     */
    public void publishUnreadMessageCount(MessageType type, String userJid, int count);

    /**
     * 更新总共的未读消息条数
     */
    public void publishTotalUnReadMessageCount();

    /**
     * 通知好友申请信息已处理完
     */
    public void notifyBuddyApplyCleared();

    /**
     * In MessagePublishServiceImpl this queues a sentinel at the default priority. Messages
     * already queued at that priority or higher are delivered before the poller thread exits, and
     * a later addMessage starts a new poller.
     */
    public void stopPoller();

    /**
     * 消息推送服务的抽象实现
     */
    public abstract class AbstractMessagePublishService implements IMessagePublishService {

        /**
         * Created on the first getDefaultService call and reused afterwards. The second null check
         * inside the lock keeps two racing callers from each building an instance.
         */
        private static IMessagePublishService mDefaultService;

        /**
         * Reachable as IMessagePublishService.AbstractMessagePublishService.getDefaultService(),
         * because a class declared inside an interface is implicitly public and static.
         */
        public static IMessagePublishService getDefaultService() {
            if (null == mDefaultService) {
                synchronized (AbstractMessagePublishService.class) {
                    if (null == mDefaultService) {
                        mDefaultService = new MessagePublishServiceImpl();
                    }
                }
            }

            return mDefaultService;
        }
    }
}
