/*
 * Backs the message list of one conversation with one peer jid. It keeps the messages in memory
 * and picks a self or peer layout for each row. It then hands each row to a ChatMessageViewBinder,
 * together with whether a timestamp should show. The constructor reads the active user and the
 * peer from the local user service. If the peer is not stored locally, it asks UserUtil to load it
 * and retries on error or timeout up to a limit; a loaded peer is saved and the list redrawn.
 * Registration with MessageSendingManager makes send results redraw the list, and destroy() undoes
 * that registration and stops further retries.
 */
package com.telvevex.supercanteen.module.xmpp.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.UserUtil;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.module.xmpp.bean.MessageInfo;
import com.telvevex.supercanteen.module.xmpp.message.MessageSendingManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 聊天Adapter
 */
public class SimpleChatAdapter extends BaseAdapter implements MessageSendingManager.MessageSendStatusListener {
    /**
     * 当前用户的聊天消息
     */
    private static final int CONVERT_VIEW_TYPE_SELF = 1;
    /**
     * 对方用户的聊天消息
     */
    private static final int CONVERT_VIEW_TYPE_PEER = 2;
    /**
     * convertView中记录视图类型的tag key
     */
    private static final int TAB_CONVERT_VIEW_TYPE = -1;
    /**
     * 最大尝试加载次数
     */
    private static final int MAX_TRY_LOAD_COUNT = 3;
    /**
     * Application context, not the caller's; this is the context handed to every binder call.
     */
    private Context mContext;
    /**
     * Built from the caller's context rather than from mContext.
     */
    private LayoutInflater mInflater;
    
    private IUserService mUserService;
    /**
     * 当前用户jid
     */
    private String mUserJid;
    /**
     * 对方用户jid
     */
    private String mPeerJid;
    /**
     * 当前登录用户
     */
    private User mLoginUser;
    /**
     * Null until it is found locally or the load below succeeds; it is passed to every bind as it
     * stands.
     */
    private User mPeerUser;
    /**
     * A successful load replaces mPeerUser, stores the user and any detail, and redraws. A failure
     * or timeout asks again by the full peer jid while the adapter is alive.
     */
    private final UserUtil.UserLoadCallback mUserLoadCallback = new UserUtil.UserLoadCallback() {
        @Override
        public void userLoaded(User user) {
            if (user != null) {
                mPeerUser = user;
                mUserService.saveOrUpdateUser(user);
                if (user.getUserDetail() != null) {
                    mUserService.saveOrUpdateUserDetail(user.getUserDetail());
                }
                notifyDataSetChanged();
            }
        }

        @Override
        public void error(String userId, String username, int code, String desc) {
            if (!mExited) {
                // Post-increment compares before counting, so with a limit of 3 the checks pass at
                // 0, 1 and 2. That gives three retries in all, shared between errors and timeouts.
                if (mTryLoadCount++ < MAX_TRY_LOAD_COUNT) {
                    User activeUser = mUserService.loadActiveUser();
                    mUserUtil.loadUserInfo(activeUser == null ? null : activeUser.getUserId(), mPeerJid);
                }
            }
        }

        @Override
        public void timeout(String userId, String username) {
            if (!mExited) {
                if (mTryLoadCount++ < MAX_TRY_LOAD_COUNT) {
                    User activeUser = mUserService.loadActiveUser();
                    mUserUtil.loadUserInfo(activeUser == null ? null : activeUser.getUserId(), mPeerJid);
                }
            }
        }
    };

    /**
     * Display order; only addMessages sorts it.
     */
    private final ArrayList<MessageInfo> mMessageList;
    
    private UserUtil mUserUtil;
    
    /**
     * Positions whose image refresh was already requested. Because it is keyed by position, it
     * must be cleared whenever sorting moves messages.
     */
    private SparseBooleanArray mSuggestScheduleImageMapping = new SparseBooleanArray();
    
    private boolean mExited;
    
    private int mTryLoadCount;
    
    public SimpleChatAdapter(Context context, String peerJid) {
        super();
        this.mContext = context.getApplicationContext();
        this.mInflater = LayoutInflater.from(context);
        this.mUserService=new UserServiceImpl(context);
        // Compared with each message to decide whether it came from the peer.
        this.mUserJid = mUserService.loadActiveUserJid();
        this.mPeerJid = peerJid;
        mLoginUser = mUserService.loadActiveUser();
        // parseName keeps the part of the jid before '@', for example "name@host/res" gives
        // "name".
        mPeerUser = mUserService.loadUserByUsername(StringUtils.parseName(peerJid));
        mUserUtil = new UserUtil(context);
        // The callback is set before the request below so that its answer reaches
        // mUserLoadCallback.
        mUserUtil.setUserLoadCallback(mUserLoadCallback);
        if (mPeerUser == null) {
            // Passes a null user id when no user is active.
            mUserUtil.loadUserInfoByUsername(mLoginUser == null ? null : mLoginUser.getUserId(),StringUtils.parseName(peerJid));
        }
        
        this.mMessageList = new ArrayList<MessageInfo>(10);
        
        // Paired with the removal in destroy().
        MessageSendingManager.addMessageSendStatusListener(this);
    }
    
    public void destroy() {
        // Makes pending load callbacks stop retrying.
        mExited = true;
        this.mMessageList.clear();
        mSuggestScheduleImageMapping.clear();
        MessageSendingManager.removeMessageSendStatusListener(this);
    }
    
    /**
     * 添加一条新消息
     * 
     * @param msg
     *            要添加的消息
     */
    public boolean addMessage(MessageInfo msg) {
        // Duplicates are found by MessageInfo.equals; a duplicate returns false and causes no
        // redraw.
        if (mMessageList.contains(msg)) {
            return false;
        }
        // Appended without sorting, so an older message shows after newer ones until addMessages
        // sorts the list.
        mMessageList.add(msg);
        notifyDataSetChanged();
        return true;
    }
    
    /**
     * 获得列表第一个会话
     * 
     * @return 返回第一个会话
     */
    public final MessageInfo getFirstItem() {
        MessageInfo msgInfo = null;
        synchronized (mMessageList) {
            // Null when the list is empty; after a sort this is the oldest message.
            if (!(mMessageList == null || mMessageList.isEmpty())) {
                msgInfo = mMessageList.get(0);
            }
        }
        return msgInfo;
    }
    
    /**
     * 批量添加消息，去重后按创建时间排序
     * 
     * @param msgList
     */
    public void addMessages(List<MessageInfo> msgList) {
        if (msgList == null) {
            return;
        }
        
        boolean updated = false;
        for (MessageInfo msgInfo : msgList) {
            // Checked against the growing list, so repeats inside msgList itself are also skipped.
            if (mMessageList.contains(msgInfo)) {
                continue;
            }
            // ArrayList.add returns true, so one new message is enough to trigger the sort and
            // redraw.
            updated |= mMessageList.add(msgInfo);
        }
        
        if (updated) {
            Collections.sort(mMessageList, comparator);
            // Sorting shifts positions, so every position must ask for its image again.
            mSuggestScheduleImageMapping.clear();
            notifyDataSetChanged();
        }
    }
    
    /**
     * Oldest first. Collections.sort is stable, so messages with equal dates keep the order they
     * were added in.
     */
    private Comparator<MessageInfo> comparator = new Comparator<MessageInfo>() {
        @Override
        public int compare(MessageInfo msgInfo1, MessageInfo msgInfo2) {
            return msgInfo1.getCreationDate().compareTo(msgInfo2.getCreationDate());
        }
    };
    
    @Override
    public int getCount() {
        return this.mMessageList.size();
    }
    
    /**
     * 消息的类型有两种 一是自己的消息 一是对方的消息
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }
    
    @Override
    public MessageInfo getItem(int position) {
        return this.mMessageList.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return 0;
    }
    
    /** 相邻两条消息的创建时间间隔大于60s时显示时间 */
    private static final int SHOW_TIME_INTERVAL = 1000 * 60;
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageInfo messageInfo = getItem(position);
        
        boolean isRemote = messageInfo.isRemote(mUserJid);
        /**
         * 每个位置只请求一次图片刷新
         */
        boolean suggestedRefreshImage = mSuggestScheduleImageMapping.get(position);
        // Each position asks its message to refresh images once, until the mapping is cleared.
        if (!suggestedRefreshImage) {
            mSuggestScheduleImageMapping.put(position, true);
            messageInfo.suggestRefreshImage();
        }
        
        /** 消息类型ChatMessageViewType */
        int chatFor;
        if (isRemote) {
            chatFor = CONVERT_VIEW_TYPE_PEER;
        } else {
            chatFor = CONVERT_VIEW_TYPE_SELF;
        }
        
        // A new view records which layout it holds, because the list may later hand it back for a
        // message of the other side.
        if (convertView == null) {
            if (isRemote) {
                convertView = this.mInflater.inflate(R.layout.peer_chat_item, null);
                convertView.setTag(TAB_CONVERT_VIEW_TYPE, CONVERT_VIEW_TYPE_PEER);
            } else {
                convertView = this.mInflater.inflate(R.layout.local_chat_item, null);
                convertView.setTag(TAB_CONVERT_VIEW_TYPE, CONVERT_VIEW_TYPE_SELF);
            }
        }
        
        // Every view this method creates carries this tag.
        int convertViewType = (Integer) convertView.getTag(TAB_CONVERT_VIEW_TYPE);
        // A recycled view of the wrong side is dropped and a fresh one inflated. For example, a
        // self row offered for a peer message is replaced.
        if (isRemote && convertViewType != CONVERT_VIEW_TYPE_PEER) {
            convertView = this.mInflater.inflate(R.layout.peer_chat_item, null);
            convertView.setTag(TAB_CONVERT_VIEW_TYPE, CONVERT_VIEW_TYPE_PEER);
        }
        
        if (!isRemote && convertViewType != CONVERT_VIEW_TYPE_SELF) {
            convertView = this.mInflater.inflate(R.layout.local_chat_item, null);
            convertView.setTag(TAB_CONVERT_VIEW_TYPE, CONVERT_VIEW_TYPE_SELF);
        }
        
        /** 根据消息类型获取对应的视图绑定器 */
        ChatMessageViewBinder binder = ChatMessageViewBinder.getChatMessageBinder(chatFor);
        
        /** 是否显示时间 */
        boolean showTime;
        // The first row always shows the time. Any other row shows it only if it is more than
        // 60,000 ms after the row above. A gap of exactly 60,000 ms hides it; 60,001 ms shows it.
        if (position == 0) {
            showTime = true;
        } else {
            MessageInfo previousMessage = getItem(position - 1);
            showTime = messageInfo.getCreationDate().getTime() - previousMessage.getCreationDate().getTime() > SHOW_TIME_INTERVAL;
        }
        binder.bindView(position, mContext, this, messageInfo, convertView, mUserJid, mPeerJid, mLoginUser, mPeerUser,
                showTime);
        
        return convertView;
    }
    
    /**
     * 当消息发送成功后，更新UI显示
     * 
     * @param message
     *            发送成功的消息
     */
    @Override
    public void messageSendSuccess(MessageInfo message) {
        // The message leaves its initial state, and the list redraws whether or not the message is
        // in it.
        message.setSendSuccessful(true);
        message.setInitial(false);
        notifyDataSetChanged();
    }
    
    /**
     * 当消息发送失败后，更新UI显示
     * 
     * @param message
     *            发送失败的消息
     */
    @Override
    public void messageSendFailure(MessageInfo message) {
        // The failed message leaves its initial state, so its row shows the resend button.
        message.setInitial(false);
        // Found by equals; the list redraws only when the message is present.
        int messageIndex = mMessageList.indexOf(message);
        if (messageIndex >= 0) {
            notifyDataSetChanged();
        }
    }
}
