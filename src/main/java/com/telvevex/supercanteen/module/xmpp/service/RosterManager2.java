/*
 * Keeps the active user's contact list in a local database and tells registered listeners about
 * changes. Lookups and counts go straight to the DAO, scoped by the active user's id. A contact
 * that has a nickname but no pinyin is saved through a bounded queue to a daemon worker thread,
 * started when the class loads, which fills in pinyin and stores it. payAttention and
 * cancelPayAttention run a server request on COMMON_HANDLER, block the caller for up to ten
 * seconds, then update the database and fire events. RosterMessageHandler applies the same kinds
 * of change when they arrive as pushed ROSTER messages.
 */
package com.telvevex.supercanteen.module.xmpp.service;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.utils.PinyinUtils;
import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.message.service.MessageHandler;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.module.xmpp.bean.AddToRosterRequest;
import com.telvevex.supercanteen.module.xmpp.bean.RemoveFromRosterRequest;
import com.telvevex.supercanteen.module.xmpp.bean.SimpleRoster;
import com.telvevex.supercanteen.module.xmpp.dao.RosterInfoDao;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.LockSupport;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RosterManager2 {
    private static final String TAG = RosterManager2.class.getSimpleName();

    /**
     * Shared by every static method here; the lookups, counts and requests call
     * loadActiveUser().getUserId() to scope their DAO access, so they need an active user to
     * exist.
     */
    static IUserService mUserService = new UserServiceImpl(SuperCanteenApplication.getApplication());
    /**
     * 需要计算拼音名称的联系人列表
     */
    private static BlockingQueue<SimpleRoster> mPendingRosterList = new ArrayBlockingQueue<SimpleRoster>(1000);
    /**
     * SimpleRoster事件监听器
     */
    private static Set<SimpleRosterListener> mRosterListeners = new CopyOnWriteArraySet<SimpleRosterListener>();
    /**
     * Used only by RosterMessageHandler, to turn the ROSTER JSON string into a SimpleRoster.
     */
    private static Gson mGson = new GsonBuilder().create();
    /**
     * One DAO from one session, opened when the class loads, serves both the caller threads and
     * the pinyin worker.
     */
    static RosterInfoDao mRosterInfoDao = SuperCanteenApplication.getApplication().getDaoMaster().newSession().getRosterInfoDao();
    private static Thread mResolvePingyinThread = new Thread(new ResolvePingyingTask(), RosterManager2.class.getSimpleName() + "-ResolvePingyingTask");

    static {
        // As a daemon the worker does not keep the process alive; its loop has no exit, so it runs
        // for as long as the process does.
        mResolvePingyinThread.setDaemon(true);
        // Started once, in the static initializer, so the queue has a consumer from the first use
        // of the class.
        mResolvePingyinThread.start();
    }

    /**
     * 添加SimpleRoster监听对象
     * @param rosterListener
     */
    public static void addRosterListener(SimpleRosterListener rosterListener) {
        // Null is ignored, and the set drops a listener that is already registered, so each
        // listener is notified once per event.
        if (rosterListener != null)
            mRosterListeners.add(rosterListener);
    }

    /**
     * 移除SimpleRoster监听对象
     * @param rosterListener
     */
    public static void removeRosterListener(SimpleRosterListener rosterListener) {
        mRosterListeners.remove(rosterListener);
    }

    /**
     * 触发SimpleRoster被添加事件
     * @param roster
     */
    public static void fireRosterAdded(final SimpleRoster roster) {
        // With no listeners nothing is posted. Listeners are called later on COMMON_HANDLER's
        // thread rather than the caller's, and the copy-on-write set lets a listener add or remove
        // listeners during the loop.
        if (!mRosterListeners.isEmpty()) {
            UiUtil.COMMON_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    for (SimpleRosterListener listener : mRosterListeners) {
                        listener.rosterAdded(roster);
                    }
                }
            });
        }
    }

    /**
     * 触发SimpleRoster被更新事件
     * @param roster
     */
    public static void fireRosterUpdated(final SimpleRoster roster) {
        if (!mRosterListeners.isEmpty()) {
            UiUtil.COMMON_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    for (SimpleRosterListener listener : mRosterListeners) {
                        listener.rosterUpdated(roster);
                    }
                }
            });
        }
    }

    /**
     * 触发SimpleRoster被删除事件
     * @param roster
     */
    public static void fireRosterDeleted(final SimpleRoster roster) {
        if (!mRosterListeners.isEmpty()) {
            UiUtil.COMMON_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    for (SimpleRosterListener listener : mRosterListeners) {
                        listener.rosterRemoved(roster);
                    }
                }
            });
        }
    }

    /**
     * 是否存在该联系人
     * @param userJid
     * @return
     */
    public static boolean hasUser(String userJid) {
        // StringUtils.parseName keeps only the part of the jid before '@', so the domain and any
        // resource are ignored and the lookup is by username.
        return loadRosterByUsername(StringUtils.parseName(userJid)) != null;
    }

    /**
     * 通用jabber id加载联系人信息
     * @param jabberId 用户jabber id
     * @return
     */
    public static SimpleRoster loadRosterByJid(String jabberId) {
        // Unlike the other lookups, this one matches the full jabber id exactly as given.
        return mRosterInfoDao.loadRosterByJabberId(mUserService.loadActiveUser().getUserId(), jabberId);
    }

    /**
     * 根据用户名获取联系人信息
     * @param rosterUsername 联系人用户名
     * @return
     */
    public static SimpleRoster loadRosterByUsername(String rosterUsername) {
        return mRosterInfoDao.loadRosterByUsername(mUserService.loadActiveUser().getUserId(), rosterUsername);
    }

    /**
     * 获取联系人列表的大小
     * @return
     */
    public static int getRosterEntryCount() {
        // The DAO's long count is cast to int.
        return (int) mRosterInfoDao.getSimpleRosterCount(mUserService.loadActiveUser().getUserId());
    }

    /**
     * 加载所有联系人信息
     * @return
     */
    public static List<SimpleRoster> getRosterEntries() {
        return mRosterInfoDao.getSimpleRosterList(mUserService.loadActiveUser().getUserId());
    }

    /**
     * 主动更新联系人信息
     * @param roster 需要更新的联系人对象
     */
    public static void updateRoster(SimpleRoster roster) {
        // Writes straight to the DAO: no pinyin is computed and no listener event fires.
        mRosterInfoDao.updateRoster(roster);
    }

    /**
     * 异步生成拼音名称
     * @param roster
     */
    public static void resolvePinyin(SimpleRoster roster) {
        try {
            // put blocks while the queue already holds 1000 entries, so a caller can wait until
            // the worker drains it. If the wait is interrupted, the roster is dropped and never
            // saved.
            mPendingRosterList.put(roster);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 异步保存联系人对象列表
     * @param rosters 需要保存的联系人列表
     */
    public static void asyncSaveRosters(List<SimpleRoster> rosters) {
        // A null or empty list does nothing. A roster with a nickname but no pinyin is not
        // inserted here: the worker stores it with addSimpleRoster after computing pinyin, or
        // without pinyin when none results.
        if (rosters != null && !rosters.isEmpty()) {
            for (SimpleRoster roster : rosters) {
                // For example, a roster with a nickname and an empty pingyin goes to the worker;
                // one with no nickname, or with pinyin already set, is written at once.
                if (!TextUtils.isEmpty(roster.getNickname()) && TextUtils.isEmpty(roster.getPingyin())) {
                    resolvePinyin(roster);
                    continue;
                }
                mRosterInfoDao.insertOrReplace(roster);
            }
        }
    }

    /**
     * 关注
     * @param context
     * @param userJid 用户jabber id
     * @param nickname 用户昵称
     * @return
     */
    public static boolean payAttention(final Context context, final String userJid, final String nickname) throws TimeoutException {
        // Each of the three callbacks counts this latch down, which releases the caller waiting
        // below.
        final CountDownLatch latch = new CountDownLatch(1);
        // One-element arrays let the anonymous callbacks, which can only capture final locals,
        // hand the result back to the blocked caller.
        final boolean[] results = new boolean[1];
        final boolean[] transactionValid = new boolean[]{true};
        // The request is built and sent on COMMON_HANDLER's thread while this thread blocks below.
        // If the caller is the thread that runs that handler, the posted work cannot start until
        // the wait ends.
        UiUtil.COMMON_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                AddToRosterRequest request = new AddToRosterRequest();
                request.setUserId(mUserService.loadActiveUser().getUserId());
                request.setUsername(StringUtils.parseName(userJid));

                AbstractAsyncRequest<?, ?, Void> requestHandle = new AbstractAsyncRequest<Object, Object, Void>(context, request);
                requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<Void>() {
                    @Override
                    public void notifySuccess() {
                        results[0] = true;

                        // On success the contact is stored locally with the active user's id, the
                        // username part of the jid and the given nickname; no pinyin is computed
                        // on this path.
                        SimpleRoster roster = new SimpleRoster();
                        roster.setRefUserId(mUserService.loadActiveUser().getUserId());
                        roster.setUsername(StringUtils.parseName(userJid));
                        roster.setNickname(nickname);
                        mRosterInfoDao.addSimpleRoster(roster);

                        // Listeners receive null here rather than the stored roster.
                        fireRosterAdded(null);
                        latch.countDown();
                    }

                    @Override
                    public void notifyError(int code, String desc) {
                        results[0] = false;
                        // Only this method shows request failures to the user; cancelPayAttention
                        // reports them just through its return value.
                        ToastUtil.toast(context, desc);
                        latch.countDown();
                    }

                    @Override
                    public void notifyTimeout() {
                        results[0] = false;
                        ToastUtil.toast(context, "请求超时");
                        latch.countDown();
                    }
                });
                request.setRequestHandle(requestHandle);
                requestHandle.setParseType(AbstractAsyncRequest.ParseType.NONE);
                request.sendRequest();
            }
        });
        // Starts as true so that an interrupted wait is also reported as a TimeoutException.
        boolean timedout = true;
        try {
            // await returns false after 10 seconds without a countdown. A success that arrives
            // later still stores the contact and fires the event after this method has thrown.
            timedout = !latch.await(10L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (timedout) {
            transactionValid[0] = false;
            throw new TimeoutException("超时了");
        }
        // Reached only after a callback ran: true on success, false on an error or a request
        // timeout.
        return results[0];
    }

    /**
     * 取消关注
     * @param context
     * @param userJid
     * @return
     */
    public static boolean cancelPayAttention(final Context context, final String userJid) throws TimeoutException {
        final CountDownLatch latch = new CountDownLatch(1);
        final boolean[] results = new boolean[1];

        UiUtil.COMMON_HANDLER.post(new Runnable() {
            @Override
            public void run() {

                RemoveFromRosterRequest request = new RemoveFromRosterRequest();
                request.setUserId(mUserService.loadActiveUser().getUserId());
                request.setUsername(StringUtils.parseName(userJid));

                AbstractAsyncRequest<?, ?, Void> requestHandle = new AbstractAsyncRequest<Object, Object, Void>(context, request);
                requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<Void>() {
                    @Override
                    public void notifySuccess() {
                        results[0] = true;

                        // Loaded before the row is removed, so listeners are handed the contact as
                        // it was stored.
                        SimpleRoster simpleRoster = mRosterInfoDao.loadRosterByJabberId(mUserService.loadActiveUser().getUserId(), userJid);
                        // Removal is by username, while the lookup above uses the full jid.
                        mRosterInfoDao.removeSimpleRoster(mUserService.loadActiveUser().getUserId(), StringUtils.parseName(userJid));
                        fireRosterDeleted(simpleRoster);

                        latch.countDown();
                    }

                    @Override
                    public void notifyError(int code, String desc) {
                        results[0] = false;
                        latch.countDown();
                    }

                    @Override
                    public void notifyTimeout() {
                        results[0] = false;
                        latch.countDown();
                    }
                });
                request.setRequestHandle(requestHandle);
                requestHandle.setParseType(AbstractAsyncRequest.ParseType.NONE);
                request.sendRequest();
            }
        });

        boolean timedout = true;
        try {
            timedout = !latch.await(10L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A timeout or an interrupted wait is reported only by this exception; nothing is shown to
        // the user.
        if (timedout) {
            throw new TimeoutException("超时了");
        }
        return results[0];
    }

    /**
     * 异步计算联系人名称拼音
     */
    private static class ResolvePingyingTask implements Runnable {

        @Override
        public void run() {
            // 100 ms expressed in nanoseconds: the pause after each stored roster, which spreads
            // the database writes out when many rosters arrive at once.
            final long pauseNanos = TimeUnit.NANOSECONDS.convert(100, TimeUnit.MILLISECONDS);
            while (true) {
                SimpleRoster roster = null;
                try {
                    // take blocks until a roster is queued. An interrupt leaves roster null,
                    // nothing is stored, and the loop goes back to waiting.
                    roster = mPendingRosterList.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                final String nickname = roster != null ? roster.getNickname() : "";
                // resolvePinyin accepts any roster, so one with an empty nickname can be queued;
                // it is dropped here without being stored.
                if (roster != null && !TextUtils.isEmpty(nickname)) {
                    // Pinyin comes from the nickname's first character only. A roster whose first
                    // character has none is stored without it.
                    String pinyin = PinyinUtils.resolvePinyin(nickname.charAt(0));
                    if (!TextUtils.isEmpty(pinyin)) {
                        roster.setPingyin(pinyin);
                    }
                    mRosterInfoDao.addSimpleRoster(roster);
                    // The pause follows only a stored roster; a null or dropped one goes straight
                    // back to take.
                    LockSupport.parkNanos(pauseNanos);
                }
            }
        }
    }

    public static class RosterMessageHandler extends MessageHandler {

        @Override
        protected String processMessageTypeToken() {
            return "ROSTER";
        }

        @Override
        public void handleMessage(Context context, String title, String content) {
            // content must be a JSON object with an ACTION_TYPE string and a ROSTER string holding
            // the contact as JSON. A missing key or malformed JSON ends in the catch with nothing
            // saved or fired, and any other ACTION_TYPE is ignored.
            JSONObject root = null;
            try {
                root = new JSONObject(content);
                String actionType = root.getString("ACTION_TYPE");
                SimpleRoster roster = mGson.fromJson(root.getString("ROSTER"), SimpleRoster.class);
                if ("ROSTER_ADDED".equals(actionType)) {
                    // The save may be handed to the pinyin worker, so listeners can be told before
                    // the row exists. The refUserId is taken from the message as it arrived.
                    asyncSaveRosters(Arrays.asList(roster));
                    fireRosterAdded(roster);
                } else if ("ROSTER_REMOVED".equals(actionType)) {
                    // Removal uses the refUserId carried in the message, not the active user's id.
                    mRosterInfoDao.removeSimpleRoster(roster.getRefUserId(), roster.getUsername());
                    fireRosterDeleted(roster);
                } else if ("ROSTER_UPDATE".equals(actionType)) {
                    // Updated rows are re-keyed to the active user before saving, unlike added
                    // ones.
                    if (roster != null) {
                        roster.setRefUserId(mUserService.loadActiveUser().getUserId());
                    }
                    asyncSaveRosters(Arrays.asList(roster));
                    fireRosterUpdated(roster);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
