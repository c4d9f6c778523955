/*
 * Gives the chat module one shared entry point to the greenDAO tables for rooms and messages. It
 * saves and loads room info, stores one-to-one messages and tracks their read and send state. It
 * also builds the recent-conversation list and pages of message history. Every call goes through
 * DAOs taken from one session, opened when the singleton is first used, so the application object
 * must exist before getInstance is called. Most methods forward to MessageInfoDao, while
 * getLocalMessageEntries and updateReadState query the SQLite database directly and depend on the
 * MESSAGE_INFO column names _FROM, _TO, READ, SESSION_ID, SEND_OR_RECEIVE_TIME and MESSAGE_TYPE.
 */
package com.telvevex.supercanteen.module.xmpp.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.application.database.DaoMaster;
import com.telvevex.supercanteen.application.database.DaoSession;
import com.telvevex.supercanteen.module.xmpp.adapter.RecentMsgAdapter;
import com.telvevex.supercanteen.module.xmpp.bean.BaseMessageInfo;
import com.telvevex.supercanteen.module.xmpp.bean.MessageInfo;
import com.telvevex.supercanteen.module.xmpp.beans.RoomInfo;
import com.telvevex.supercanteen.module.xmpp.dao.MessageInfoDao;
import com.telvevex.supercanteen.module.xmpp.dao.RoomInfoDao;
import com.telvevex.supercanteen.module.xmpp.message.MessageType;

import de.greenrobot.dao.async.AsyncOperation;
import de.greenrobot.dao.async.AsyncSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class ChatMessageServiceFacade {
    private DaoMaster mDaoMaster;

    private DaoSession mDaoSession;
    private RoomInfoDao mRoomInfoDao;
    private MessageInfoDao mMessageInfoDao;

    private static Context mContext;

    private static Bitmap mDefaultNoImageBitmap;


    /**
     * Keeps the context and decodes the app icon once into a bitmap shared by all callers. It is
     * static and independent of the singleton, so it can run before getInstance.
     */
    public static final void initContext(Context context) {
        mContext = context;
        mDefaultNoImageBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.app_icon);
    }

    private ChatMessageServiceFacade() {
        mDaoSession = SuperCanteenApplication.getApplication().getDaoMaster().newSession();

        mRoomInfoDao = mDaoSession.getRoomInfoDao();
        mMessageInfoDao = mDaoSession.getMessageInfoDao();
    }

    /**
     * Holder idiom: the JVM builds the instance when Holder is first touched, so creation is lazy
     * and happens exactly once even when getInstance is called from several threads at the same
     * time.
     */
    private static final class Holder {
        private static final ChatMessageServiceFacade instance = new ChatMessageServiceFacade();
    }

    public static ChatMessageServiceFacade getInstance() {
        return Holder.instance;
    }



    /**
     * Queues the batch on a greenDAO async session as one insert-or-replace transaction and
     * returns at once. Callers that need the rows written must wait on the returned
     * AsyncOperation.
     */
    public final AsyncOperation saveRoomInfoList(List<RoomInfo> roomInfos) {
        AsyncSession asyncSession = mRoomInfoDao.getSession().startAsyncSession();
        return asyncSession.insertOrReplaceInTx(RoomInfo.class, roomInfos);
    }

    public final void saveRoomInfo(RoomInfo roomInfo) {
        mRoomInfoDao.insertOrReplaceInTx(roomInfo);
    }
    
    public final RoomInfo getRoomInfo(String roomJid) {
        return mRoomInfoDao.loadRoomInfoByJid(roomJid);
    }

    public final int countUnReadMessages(String fromJid, String peerJid) {
        return mMessageInfoDao.countUnReadMessageCount(fromJid, peerJid);
    }

    public final int countUnReadMessages(String userJid, MessageType type) {
        return mMessageInfoDao.countUnReadMessageCount(userJid, type);
    }

    /**
     * Makes sure the message exists locally before flagging it, saving it first when its uid is
     * not found. The returned boolean is whatever the DAO reports for the update.
     */
    public final boolean markMessageRead(BaseMessageInfo info) {
        BaseMessageInfo localMessageInfo = mMessageInfoDao.loadMessageInfoByUid(info.getMessageUid());
        if (null == localMessageInfo) {
            //本地不存在Message，保存一份到本地
            saveMessage(info);
        }

        return mMessageInfoDao.markMessageRead(info);
    }

    public final void saveMessage(BaseMessageInfo msgInfo) {
        // Only non-group messages are stored; group messages are ignored here.
        if (!msgInfo.isGroupMessage()) {
            saveChatMessage(msgInfo);
        }
    }

    public final void markMessageSendSuccess(MessageInfo msgInfo) {
        mMessageInfoDao.markMessageSendSuccessful(msgInfo);
    }

    private final void saveChatMessage(BaseMessageInfo msgInfo) {
        mMessageInfoDao.insertOrReplace(msgInfo);
    }

    public final boolean updateReadState(String userId, String fromJid, String toJid, boolean read) {

        // Reduces full addresses to bare ones before matching the _FROM and _TO columns, e.g.
        // "bob@host/phone" becomes "bob@host".
        String finalFromJid = StringUtils.parseBareAddress(fromJid);
        String finalToJid = StringUtils.parseBareAddress(toJid);

        ContentValues values = new ContentValues(1);
        values.put("READ", read? 1 : 0);

        // Sets READ in both directions of the conversation, so messages sent and received between
        // the two addresses change together. Returns true when at least one row was updated.
        return (0
                < mMessageInfoDao.getDatabase().update(mMessageInfoDao.getTablename(),
                values,
                "((_FROM=? and _TO=?) "
                        + "or (_FROM=? and _TO=?)) ",
                new String[]{
                        finalFromJid, finalToJid,
                        finalToJid, finalFromJid
                }));
    }

    private final void saveGroupChatMessage(MessageInfo msgInfo, String userId) {
    }

    private final List<MessageInfo> getMessagesFromCursor(Cursor cursor, boolean muc) {
        return null;
    }

    public final List<RecentMsgAdapter.RecentMessageEntry> getLocalMessageEntries(String userJid,
                                                                 long mostRecentUpdateTime, long leastRecentUpdateTime,
                                                                 final int page, int pageSize) {
        //构造sql
        //获取所有的session分组
        String rawSql = "SELECT * FROM MESSAGE_INFO WHERE (_FROM = ? OR _TO = ?) AND MESSAGE_TYPE != ?";

        // A bound of 0 or less means no bound. Positive bounds are written into the SQL as numbers
        // and form an open interval, e.g. bounds 100 and 500 keep times 101 to 499.
        if (mostRecentUpdateTime > 0) {
            rawSql = rawSql.concat(" AND SEND_OR_RECEIVE_TIME > ")
                    .concat(String.valueOf(mostRecentUpdateTime));
        }

        if (leastRecentUpdateTime > 0) {
            rawSql = rawSql.concat(" AND SEND_OR_RECEIVE_TIME < ")
                    .concat(String.valueOf(leastRecentUpdateTime));
        }

        // Produces one row per session, newest first, at most pageSize rows; friend notices are
        // left out through the MESSAGE_TYPE parameter.
        rawSql = rawSql.concat(" GROUP BY SESSION_ID ORDER BY SEND_OR_RECEIVE_TIME DESC LIMIT ?");

        SQLiteDatabase database = mMessageInfoDao.getDatabase();
        Cursor cursor = database.rawQuery(rawSql, new String[] {userJid, userJid,
                String.valueOf(MessageType.FRIENDS_NOTICE.getType()), String.valueOf(pageSize)
        });

        // Stays null when the query returns no rows, so callers get null rather than an empty
        // list.
        List<RecentMsgAdapter.RecentMessageEntry> entryList = null;
        try {

            if (null != cursor && cursor.moveToFirst()) {
                BaseMessageInfo msgInfo;

                entryList = new ArrayList<>(cursor.getCount());
                do {
                    // The grouped row only supplies the from/to pair; the message shown for the
                    // entry is reloaded as the latest one for that pair.
                    msgInfo = mMessageInfoDao.loadLatestMessageInfo(cursor.getString(cursor.getColumnIndex("_FROM")),
                            cursor.getString(cursor.getColumnIndex("_TO")));

                    if (msgInfo != null) {
                        String fromJid = msgInfo.getFrom();
                        String to = msgInfo.getTo();

                        // The unread count is keyed by the peer, the side that is not userJid:
                        // with from "bob", to "me" and userJid "me", it counts bob's unread
                        // messages.
                        RecentMsgAdapter.RecentMessageEntry entry = new RecentMsgAdapter.RecentMessageEntry(
                                msgInfo,
                                mMessageInfoDao.countUnReadMessageCount(userJid, !fromJid.equals(userJid) ? fromJid : to)
                        );

                        entryList.add(entry);
                    }

                } while (cursor.moveToNext());


            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return entryList;
    }



    /**
     * Passes account, not userId, to the DAO as the owner; userId is not forwarded.
     */
    public final List<BaseMessageInfo> getLocalHistoricalMessages(Date boundaryDate,
                                                                  String userId,
                                                                  String account,
                                                                  String peerId,
                                                                  int pageSize/**单页大小**/
    ) {
        return mMessageInfoDao.getLocalHistoricalMessages(boundaryDate, account, peerId, pageSize);
    }

    public final List<BaseMessageInfo> getLocalHistoricalMessages(Date boundaryDate,
                                                                  String userId,
                                                                  String peerId,
                                                                  int pageSize/**单页大小**/
    ) {

        return mMessageInfoDao.getLocalHistoricalMessages(boundaryDate, userId, peerId, pageSize);

    }

    public final RecentMsgAdapter.RecentMessageEntry loadLatestBuddyEntry(String userJid) {

        BaseMessageInfo msgInfo = mMessageInfoDao.loadLatestBuddyMessage(userJid);
        // Returns null when no buddy message exists. Otherwise the unread count covers all
        // FRIENDS_NOTICE messages for userJid.
        return msgInfo != null ? new RecentMsgAdapter.RecentMessageEntry(msgInfo, mMessageInfoDao.countUnReadMessageCount(userJid, MessageType.FRIENDS_NOTICE)) : null;
    }
    
    public final void deleteMessageEntry(RecentMsgAdapter.RecentMessageEntry entry) {
        // Chat, group chat and friend-notice entries remove every message of their session with
        // that type; other types leave storage untouched.
        switch (entry.getMessageType()) {
            case CHAT:
            case GROUP_CHAT:
                mMessageInfoDao.removeSessionMessages(entry.getSessionId(), entry.getMessageType());
                break;
            case FRIENDS_NOTICE:
                mMessageInfoDao.removeSessionMessages(entry.getSessionId(), entry.getMessageType());
                break;
            default:
                break;
        }
    }
}
