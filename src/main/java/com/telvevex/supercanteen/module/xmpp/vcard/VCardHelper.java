/*
 * Keeps XMPP vCards in step between the server, through Smack's VCard load and save, and a local
 * content provider. Callers queue jids with queue4Sync. A daemon thread takes each jid from a
 * blocking queue, loads the server card, upserts it into the provider with saveVCardToDB and then
 * notifies registered listeners. When the user is not logged in, the worker blocks on a semaphore
 * that online events release. Provider rows are matched by the full or the bare jid. A bounded
 * pool of VCard objects is reused, and each returned card is reset by reflection.
 */
package com.telvevex.supercanteen.module.xmpp.vcard;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.module.user.domain.Avatar;
import com.telvevex.supercanteen.module.user.domain.Gender;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.module.xmpp.XMPPLoginUtil;
import com.telvevex.supercanteen.module.xmpp.provider.RoomVCardProvider;
import com.telvevex.supercanteen.module.xmpp.provider.VCardProviderManager;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

/**
 * vcard工具类
 */
public class VCardHelper {
    /**
     * Handle to the thread running SyncVCardTask; queue4Sync starts a new one when this is null or
     * no longer alive.
     */
    private static Thread mSyncVCardThread;
    private static Thread mUpdateVCardThread;

    /**
     * Unbounded queue of jids waiting to be synced; the INVALID_JID sentinel placed by
     * removeQueuedJids makes the worker return.
     */
    private static final BlockingQueue<String> JID_QUEUE = new LinkedBlockingQueue<String>();
    /**
     * Cards taken by UpdateVCardTask and saved to the server with setVCardOnServer.
     */
    private static final BlockingQueue<VCard> VCARD_UPDATE_CACHE = new LinkedBlockingQueue<VCard>();
    
    /**
     * Sentinel compared with equals in SyncVCardTask; taking it ends the worker loop.
     */
    private static final String INVALID_JID = "invalid_jid";

    /**
     * Callback run by notifyVCardChange with the just-synced card, on the thread that ran
     * syncVCard (the sync worker for queued jids).
     */
    public static interface NotifyVCardListener {
        public void notifyVCard(VCard vcard);
    }

    /**
     * Copy-on-write set, so listeners can be added or removed while notifyVCardChange iterates; a
     * listener added twice is stored once.
     */
    private static Set<NotifyVCardListener> vcardListeners = new CopyOnWriteArraySet<NotifyVCardListener>();
    /**
     * Last connection reported by Smack's creation listener, used for remote saves; null until a
     * connection has been created.
     */
    private static Connection mConnection;
    private static IUserService mUserService = new UserServiceImpl(
            SuperCanteenApplication.getApplication());

    /**
     * Starts with zero permits, so a worker that finds the user logged out blocks in acquire until
     * an online event releases one.
     */
    private static Semaphore mSyncSignal = new Semaphore(0);
    private static Semaphore mUpdateSignal = new Semaphore(0);

    /**
     * Links login state to the two worker semaphores: online grants a permit and offline withdraws
     * it.
     */
    private static XMPPLoginUtil.OnlineStateListener mOnlineStateListener = new XMPPLoginUtil.OnlineStateListener() {

        @Override
        public void progress(String action, int progress) {
        }

        @Override
        public void online() {
            // Release only when no permit is pending, so repeated online events never stack up
            // permits. At most one waiting worker is woken per event.
            if (mSyncSignal.availablePermits() <= 0) {
                mSyncSignal.release();
            }
            if (mUpdateSignal.availablePermits() <= 0) {
                mUpdateSignal.release();
            }
        }

        @Override
        public void offline(String msg) {
            // tryAcquire removes a pending permit without blocking, so a worker that later finds
            // the user offline waits instead of passing on a stale permit.
            mSyncSignal.tryAcquire();
            mUpdateSignal.tryAcquire();
        }
    };

    static {
        // Registered during class initialization, so online events reach the semaphores as soon as
        // any member of this class is first used.
        XMPPLoginUtil.addOnlineStateListener(mOnlineStateListener);

        Connection.addConnectionCreationListener(new ConnectionCreationListener() {
            @Override
            public void connectionCreated(Connection connection) {
                VCardHelper.mConnection = connection;
            }
        });
        // The sync worker starts as part of class initialization, before any jid is queued.
        startVCardUpdateThread();
    }

    /**
     * Daemon thread, so it never keeps the process alive on its own; the handle is stored for the
     * liveness check in queue4Sync.
     */
    private static void startVCardUpdateThread() {
        Thread syncVCardThread = new Thread(new SyncVCardTask(),
                "SyncVCardThread");
        syncVCardThread.setDaemon(true);
        syncVCardThread.start();

        mSyncVCardThread = syncVCardThread;
    }

    /**
     * 添加vCard变化监听器
     * 
     * @param listner
     */
    public static final void addVCardListener(NotifyVCardListener listner) {
        if (listner != null) {
            vcardListeners.add(listner);
        }
    }

    /**
     * 移除vCard变化监听器
     * 
     * @param listner
     */
    public static final void removeVCardListener(NotifyVCardListener listner) {
        vcardListeners.remove(listner);
    }

    /**
     * 加入同步线程
     * 
     * @param jabberid
     */
    public static final void queue4Sync(String jabberid) {
        // After removeQueuedJids has made the worker exit, the next queued jid starts a fresh
        // worker.
        if (mSyncVCardThread == null || !mSyncVCardThread.isAlive()) {
            startVCardUpdateThread();
        }
        try {
            // The queue is unbounded, so put does not wait for capacity; a jid queued twice is
            // synced twice.
            JID_QUEUE.put(jabberid);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 加入vcard更新缓存等待线程
     * 
     * @param vcard
     */
    public static void queueVCardUpateTask(VCard vcard) {
    }

    /**
     * 清空同步队列中的jid，并放入结束标记使同步线程退出
     */
    public static final void removeQueuedJids() {
        // Pending jids are dropped first, so the sentinel is normally the next item the worker
        // takes.
        JID_QUEUE.clear();
        try {
			JID_QUEUE.put(INVALID_JID);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
    /**
     * Pool of reusable VCard instances, built in the second static block below.
     */
    private static final ConcurrentLinkedQueue<VCard> mRecycledVCards;
    
    /**
     * Loads the jid's server card into a pooled card, reads the nickname and returns the card to
     * the pool, which clears it. Load errors are logged inside loadRemoteVCard and not thrown, so
     * the nickname is whatever the card holds after the attempt.
     */
    public static String resolveNickname(String jid){
    	VCard vcard = obtainVCard();
    	loadRemoteVCard(vcard, jid);
    	String nickname = vcard.getNickName();
    	mRecycledVCards.offer(vcard);
    	return nickname;
    }
    /**
     * Takes a card from the pool, or allocates a new one when the pool is empty; pooled cards were
     * already reset when they were returned.
     */
    public static final VCard obtainVCard(){
    	VCard vcard = mRecycledVCards.poll();
    	if(vcard == null ) vcard = new VCard();
    	return vcard;
    }
    
    /**
     * Returned cards are cleared; once the pool holds 20, further cards are dropped.
     */
    public static final void recycleVCard(VCard vCard){
    	mRecycledVCards.offer(vCard);
    }
    
    public static final String resolveRoomNameFromDB(String jid){
    	String roomname = null;
    	Context context = SuperCanteenApplication.getApplication().getApplicationContext();
    	Cursor cursor = context.getContentResolver().query(RoomVCardProvider.CONTENT_URI, 
    			RoomVCardProvider.MucRoomColumns.FULL_PROJECTION, 
    			"room_jid=?", 
    			new String[]{jid}, null);
    	if(cursor != null && cursor.moveToFirst()){
    		// Only the first matching row is read.
    		roomname = cursor.getString(cursor.getColumnIndex("room_name"));
    	}
    	if(cursor != null) cursor.close();
    	
    	if(TextUtils.isEmpty(roomname)) roomname = StringUtils.parseName(jid);
    	
    	return roomname;
    }

    /**
     * Order: load from the server, persist, then notify with the same instance. A failed load is
     * only logged, so the save still runs with whatever the card held.
     */
    public static final void syncVCard(VCard vcard, String jabberid,
            boolean notify) {
        loadRemoteVCard(vcard, jabberid);
        saveVCardToDB(jabberid, vcard);
        if (notify)
            notifyVCardChange(vcard);
    }

    /**
     * Copies card fields into provider columns and upserts them. It updates rows whose JABBERID
     * equals the full or the bare jid, and inserts a row keyed by the bare jid when no row
     * changed. Returns true if rows were updated or the insert returned a uri. The resolved jid is
     * also written onto the card.
     */
    public static boolean saveVCardToDB(String jabberid, VCard vcard) {
        String orgname;
        String orgunit;
        String pouid;
        String ouid;

        String cellPhone;
        String homePhone;
        String workPhone;
        String ipPhone;

        String email;
        String finalname;
        String nickname;
        Gender gender;

        String desc;
        String signature;
        byte[] avatar;
        String avatarUrl;
        String avatarThumbnailUrl;

        String jid;

        // 机构名，名称
        orgname = vcard.getOrganization();
        orgunit = vcard.getOrganizationUnit();
        // 所属父部门ID
        pouid = vcard.getField("POUID");
        // 部门ID
        ouid = vcard.getField("OUID");

        // 手机
        cellPhone = vcard.getPhoneWork("CELL");
        // 固定电话或IP电话
        String voicePhoneAll = vcard.getPhoneWork("VOICE");
        // HOME_PHONE is always written as null here, because only workPhone and ipPhone are filled
        // from the VOICE number.
        homePhone = null;
        workPhone = null;
        ipPhone = null;
        if (voicePhoneAll != null) {
            // Classifies the voice number. An optional 3–4 digit prefix with a hyphen followed by
            // at least 8 digits goes to WORK_PHONE, e.g. "010-12345678" or "12345678". A value
            // starting with "IP" goes to IP_PHONE. Anything else, e.g. "1234", is stored in
            // neither.
            if (voicePhoneAll.matches("(\\d{3,4}\\-)?\\d{8,}")) {
                workPhone = voicePhoneAll;
            } else if (voicePhoneAll.startsWith("IP")) {
                ipPhone = voicePhoneAll;
            }
        }

        // 邮箱
        email = vcard.getEmailWork();
        // 最终显示的名字
        finalname = vcard.getField("FN");
        // 昵称
        nickname = vcard.getNickName();
        // 性别
        String g = vcard.getField("GENDER");
        // Only a single-digit string is parsed, e.g. "1" gives 1; null, "", "12" or "M" all pass
        // -1 to Gender.fromType.
        gender = Gender.fromType((g != null && g
                .matches("^\\d{1}$")) ? Integer.parseInt(g) : -1);

        // 个性签名
        desc = vcard.getField("DESC");
        signature = vcard.getField("SIGNATURE");
        // 用户头像
        avatar = vcard.getAvatar();
        avatarUrl = vcard.getField("AVATAR_URL");
        avatarThumbnailUrl = vcard.getField("AVATAR_THUMBNAIL_URL");

        jid = vcard.getJabberId();
        // With no jid on the vcard, the given jid, or else the active user's jid, is used and
        // written back to the vcard.
        if (jid == null) {
            jid = jabberid != null ? jabberid : mUserService.loadActiveUserJid();
        }

        vcard.setJabberId(jid);
        // SIGNATURE falls back to DESC when SIGNATURE is empty, DESC is non-empty and DESC differs
        // from one fixed text.
        if (TextUtils.isEmpty(signature) && !TextUtils.isEmpty(desc)
                && !"\u7f16\u8f91\u4e2a\u6027\u7b7e\u540d".equals(desc)) {
            signature = desc;
        }
        // Every column is put, nulls included, so an update overwrites stored values with null for
        // fields the card lacks.
        ContentValues cv = new ContentValues();
        cv.put("OUID", ouid);
        cv.put("POUID", pouid);
        cv.put("ORG_NAME", orgname);
        cv.put("ORG_UNIT", orgunit);
        cv.put("NICKNAME", nickname);
        cv.put("FINAL_NAME", finalname);
        cv.put("GENDER", gender.getType());
        cv.put("AVATER", avatar);
        cv.put("AVATAR_URL", avatarUrl);
        cv.put("AVATAR_THUMBNAIL_URL", avatarThumbnailUrl);
        cv.put("SIGNATURE", signature);
        cv.put("CELL_PHONE", cellPhone);
        cv.put("HOME_PHONE", homePhone);
        cv.put("WORK_PHONE", workPhone);
        cv.put("IP_PHONE", ipPhone);
        cv.put("EMAIL_WORK", email);

        Context context = SuperCanteenApplication.getApplication()
                .getApplicationContext();
        boolean success = false;

        // Matching both forms finds rows stored under a full jid with a resource as well as under
        // the bare jid; e.g. "a@host/phone" matches JABBERID "a@host/phone" or "a@host".
        int ret = context.getContentResolver().update(VCardProviderManager.CONTENT_URI, cv,
                "JABBERID=? or JABBERID=?",
                new String[] { jid, StringUtils.parseBareAddress(jid) });
        if (ret <= 0) {
            // New rows are always keyed by the bare jid.
            cv.put("JABBERID", StringUtils.parseBareAddress(jid));
            Uri uri = context.getContentResolver().insert(VCardProviderManager.CONTENT_URI, cv);
            if (uri != null) {
                success = true;
            }
        } else {
            success = true;
        }
        return success;
    }

    /**
     * 同步vcard信息，包括头像
     * 
     * @param jabberid
     */
    public static final void syncVCard(String jabberid, boolean notify) {
        // Uses a pooled card and does not return it to the pool, since listeners receive this
        // instance when notify is true.
        VCard vcardremote = obtainVCard();
        syncVCard(vcardremote, jabberid, notify);
    }

    /**
     * Passes XMPPException on to the caller, unlike remoteUpdateVCard, which logs it;
     * UpdateVCardTask uses this.
     */
    private static final void setVCardOnServer(VCard vcard)
            throws XMPPException {
        vcard.save(mConnection);
    }

    /**
     * Upserts only the nickname. The jid is matched exactly as given, not reduced to the bare
     * form, and an inserted row holds only JABBERID and NICKNAME.
     */
    public static final boolean updateNicknameToDB(String jabberid,
            final String nickname) {
        boolean success = false;
        Context context = SuperCanteenApplication.getApplication()
                .getApplicationContext();
        ContentValues cv = new ContentValues(1);
        cv.put("NICKNAME", nickname);
        int ret = context.getContentResolver().update(VCardProviderManager.CONTENT_URI, cv,
                "JABBERID=?", new String[] { jabberid });
        if (ret <= 0) {
            cv.put("JABBERID", jabberid);
            Uri uri = context.getContentResolver().insert(VCardProviderManager.CONTENT_URI, cv);
            if (uri != null) {
                success = true;
            }
        } else {
            success = true;
        }
        return success;
    }

    /**
     * 更新用户昵称
     * 
     * @param nickname
     * @param jabberid
     */
    public static void remoteUpdateNickname(String jabberid,
            final String nickname) {
        // Load, modify, save: the current server card is fetched first so its other fields are
        // sent back unchanged with the new nickname.
        VCard vcard = new VCard();
        VCardHelper.loadRemoteVCard(vcard, jabberid);
        vcard.setNickName(nickname);
        VCardHelper.remoteUpdateVCard(vcard);
    }

    /**
     * 更新用户个性签名
     * 
     * @param signature
     */
    public static final void updateSignatureToDB(String jabberid,
            String signature) {
        // Update only: the bare jid must already have a row, otherwise nothing changes, and the
        // affected-row count is ignored.
        Context context = SuperCanteenApplication.getApplication()
                .getApplicationContext();
        ContentValues cv = new ContentValues(1);
        cv.put("SIGNATURE", signature);
        context.getContentResolver().update(VCardProviderManager.CONTENT_URI, cv,
                "JABBERID=?",
                new String[] { StringUtils.parseBareAddress(jabberid) });
    }

    /**
     * Rebuilds a card from the row stored under the bare jid, or returns null when there is none.
     * Only a subset of columns is copied back; organization and department fields are not.
     */
    public static final VCard loadVCardFromDB(String jabberid) {
        Context context = SuperCanteenApplication.getApplication()
                .getApplicationContext();
        VCard vcard = null;
        Cursor cursor = context.getContentResolver().query(VCardProviderManager.CONTENT_URI,
                VCardProviderManager.FULL_PROJECTION,
                "JABBERID=?",
                new String[] { StringUtils.parseBareAddress(jabberid) }, null);
        if (cursor != null && cursor.moveToFirst()) {
            vcard = new VCard();
            vcard.setAvatar(cursor.getBlob(cursor
                    .getColumnIndex("AVATER")));
            vcard.setField(
                    "AVATAR_URL",
                    cursor.getString(cursor
                            .getColumnIndex("AVATAR_URL")));
            vcard.setField(
                    "AVATAR_THUMBNAIL_URL",
                    cursor.getString(cursor
                            .getColumnIndex("AVATAR_THUMBNAIL_URL")));
            vcard.setPhoneHome("VOICE", cursor.getString(cursor
                    .getColumnIndex("HOME_PHONE")));
            vcard.setPhoneWork("CELL", cursor.getString(cursor
                    .getColumnIndex("CELL_PHONE")));
            // 没有固定电话时使用IP电话
            String workPhone = cursor.getString(cursor
                    .getColumnIndex("WORK_PHONE"));
            // WORK_PHONE is preferred and IP_PHONE is the fallback. Both come from the single
            // VOICE field in saveVCardToDB, so at most one is set and this restores that value.
            if (workPhone == null) {
                workPhone = cursor.getString(cursor
                        .getColumnIndex("IP_PHONE"));
            }
            vcard.setNickName(cursor.getString(cursor
                    .getColumnIndex("NICKNAME")));
            vcard.setField("SIGNATURE", cursor.getString(cursor
                    .getColumnIndex("SIGNATURE")));
            vcard.setPhoneWork("VOICE", workPhone);
            vcard.setEmailWork(cursor.getString(cursor
                    .getColumnIndex("EMAIL_WORK")));
            // The integer column is written back as its decimal string, matching the single-digit
            // form that saveVCardToDB parses.
            vcard.setField("GENDER",
                    String.valueOf(cursor.getInt(cursor
                            .getColumnIndex("GENDER"))));
        }
        if (cursor != null)
            cursor.close();
        return vcard;
    }

    /**
     * 当前用户vcard更新完后通知
     * 
     * @param vcard
     */
    private static final void notifyVCardChange(VCard vcard) {
        // Runs on the caller's thread; an exception from one listener ends the loop, so later
        // listeners are skipped and the exception reaches the caller.
        for (NotifyVCardListener listener : vcardListeners) {
            listener.notifyVCard(vcard);
        }
    }

    /**
     * Returns AVATAR_URL from the first row matching the full or the bare jid, or null when no row
     * matches.
     */
    public static final String getAvatarUrlFromDB(String jabberid) {
        String url = null;
        Context context = SuperCanteenApplication.getApplication()
                .getApplicationContext();
        Cursor cursor = context.getContentResolver().query(VCardProviderManager.CONTENT_URI,
                new String[] { "AVATAR_URL" }, "JABBERID=? or JABBERID=?", new String[] { jabberid,
                        StringUtils.parseBareAddress(jabberid) }, null);
        if (cursor != null && cursor.moveToFirst()) {
            url = cursor.getString(cursor
                    .getColumnIndex("AVATAR_URL"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return url;
    }

    /**
     * Same lookup as getAvatarUrlFromDB, reading the SIGNATURE column.
     */
    public static final String getSignatureFromDB(String jabberid) {
        String signature = null;
        Context context = SuperCanteenApplication.getApplication()
                .getApplicationContext();
        Cursor cursor = context.getContentResolver().query(VCardProviderManager.CONTENT_URI,
                new String[] { "SIGNATURE" },"JABBERID=? or JABBERID=?", new String[] { jabberid,
                        StringUtils.parseBareAddress(jabberid) }, null);
        if (cursor != null && cursor.moveToFirst()) {
            signature = cursor.getString(cursor
                    .getColumnIndex("SIGNATURE"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return signature;
    }

    public static final String resolveNicknameFromDB(String jabberid) {
        String nickname = "";
        return nickname;
    }

    static {
        // Anonymous subclass that caps the pool at 20 cards and resets each card by reflection
        // when it is offered.
        mRecycledVCards = new ConcurrentLinkedQueue<VCard>() {
            private static final int MAX_QUEUE_VCARDS = 20;
            private static final long serialVersionUID = -6320328255311485085L;
            private Field[] vcardFields;
            {
                // The VCard's declared non-static, non-public fields are collected once per pool
                // and made accessible; clearVCard later resets only those of type String or Map.
                vcardFields = VCard.class.getDeclaredFields();
                List<Field> fieldlist = new ArrayList<Field>(vcardFields.length);
                for (Field field : vcardFields) {
                    int modifier = field.getModifiers();
                    if (Modifier.isStatic(modifier)
                            || Modifier.isPublic(modifier))
                        continue;
                    fieldlist.add(field);
                }

                vcardFields = fieldlist.toArray(new Field[0]);
                AccessibleObject.setAccessible(vcardFields, true);
            }

            @Override
            public boolean offer(VCard e) {
                // When the pool is full, the card is neither cleared nor stored, and false is
                // returned.
                if (super.size() >= MAX_QUEUE_VCARDS) {
                    return false;
                }

                clearVCard(e);
                return super.offer(e);
            }

            @Override
            public VCard poll() {
                return super.poll();
            }

            private final void clearVCard(VCard vcard) {
                // Packet addressing and type are reset through setters. The reflective pass then
                // sets String fields to null and empties Map fields in place, so the same map
                // objects are reused.
                vcard.setFrom(null);
                vcard.setTo(null);
                vcard.setType(null);
                for (Field field : vcardFields) {
                    try {
                        if (String.class == field.getType()) {
                            field.set(vcard, null);
                        } else if (Map.class == field.getType()) {
                            Map<?, ?> map = (Map<?, ?>) field.get(vcard);
                            if (map != null)
                                map.clear();
                        }
                    } catch (Exception e) {
                        // A field that fails is logged and skipped, so the remaining fields are
                        // still reset.
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    
    /**
     * 从服务端加载vcard信息
     * @param vcard
     * @param jabberid
     */
    public static void loadRemoteVCard(VCard vcard, String jabberid) {
        // Uses the login utility's active connection, not mConnection. A null jid loads the
        // logged-in user's own card and tags it with the active user's jid. Errors are logged and
        // not thrown, so callers get no signal of failure.
        XMPPConnection conn = XMPPLoginUtil.activeConnection();
        if (jabberid == null) {
            try {
                vcard.load(conn);
                vcard.setJabberId(mUserService.loadActiveUserJid());
            } catch (XMPPException e) {
                Log.e("load vcard error", e.getMessage());
            }catch(IllegalStateException e){
            	e.printStackTrace();
            }
        } else {
            try {
                vcard.load(conn, jabberid);
                // The jid is set explicitly, so saveVCardToDB can key the row from the card
                // itself.
                vcard.setJabberId(jabberid);
            } catch (XMPPException e) {
                Log.e("load vcard error", e.getMessage());
            }catch(IllegalStateException e){
            	e.printStackTrace();
            }
        }
    }

    /**
     * 加载远程vCard
     * 
     * @param jabberid
     * @return
     */
    public static VCard loadRemoteVCard(String jabberid) {
        // Same as the filling overload, but uses a fresh card and returns null on XMPP or state
        // errors, so callers can fall back to something else.
        VCard vcard = new VCard();
        XMPPConnection conn = XMPPLoginUtil.activeConnection();
        if (jabberid == null) {
            try {
                vcard.load(conn);
                vcard.setJabberId(mUserService.loadActiveUserJid());
                return vcard;
            } catch (XMPPException e) {
                Log.e("load vcard error", e.getMessage());
            }catch(IllegalStateException e){
            	e.printStackTrace();
            }
        } else {
            try {
                vcard.load(conn, jabberid);
                vcard.setJabberId(jabberid);
                return vcard;
            } catch (XMPPException e) {
                Log.e("load vcard error", e.getMessage());
            }catch(IllegalStateException e){
            	e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 保存头像到本地
     * @param jabberid
     * @param avatar
     * @return
     */
    public static boolean saveAvatarToDB(String jabberid, Avatar avatar) {
        boolean success = false;
        // Reduced to the bare jid, so the update and the insert both key on the same value.
        jabberid = StringUtils.parseBareAddress(jabberid);
        Context context = SuperCanteenApplication.getApplication()
                .getApplicationContext();
        ContentValues cv = new ContentValues();
        // Only the two avatar columns are written; an inserted row holds nothing else besides
        // JABBERID.
        cv.put("AVATAR_URL", avatar.getAvatar());
        cv.put("AVATAR_THUMBNAIL_URL", avatar.getThumbnail());
        int ret = context.getContentResolver().update(VCardProviderManager.CONTENT_URI, cv,
                "JABBERID=?", new String[] { jabberid });
        if (ret <= 0) {
            cv.put("JABBERID", jabberid);
            Uri uri = context.getContentResolver().insert(VCardProviderManager.CONTENT_URI, cv);
            if (uri != null) {
                success = true;
            }
        } else {
            success = true;
        }
        return success;
    }

    /**
     * 更新服务端头像
     * @param jabberid
     * @param avatar
     */
    public static void remoteUpdateAvatar(String jabberid, Avatar avatar) {
        // Same load, modify, save pattern as remoteUpdateNickname, setting both avatar fields.
        VCard vcard = new VCard();
        VCardHelper.loadRemoteVCard(vcard, jabberid);
        vcard.setField("AVATAR_URL", avatar.getAvatar());
        vcard.setField("AVATAR_THUMBNAIL_URL", avatar.getThumbnail());
        VCardHelper.remoteUpdateVCard(vcard);
    }

    /**
     * 更新服务器vCard信息
     * @param vcard
     */
    public static void remoteUpdateVCard(VCard vcard) {
        try {
            // Uses the connection captured by the creation listener; errors are logged, not
            // thrown.
            vcard.save(mConnection);
        } catch (XMPPException e) {
            Log.e("save vcard error", e.getMessage());
        }catch(IllegalStateException e){
        	e.printStackTrace();
        }
    }

    /**
     * 同步队列中的jid对应的vcard，未登录时等待上线信号
     */
    private static final class SyncVCardTask implements Runnable {
        @Override
        public void run() {
            // Any exception from one sync is printed and the loop continues; only an interrupt
            // during the wait, or the sentinel, ends the thread.
            while (true) {
                try {
                    // Login state is checked before every take, so while offline the worker waits
                    // for the next online permit.
                    if (!XMPPLoginUtil.isLogined()) {
                        try {
                            mSyncSignal.acquire();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    String jid = JID_QUEUE.take();
                    if (INVALID_JID.equals(jid)) {
                        return;
                    }
                    // Each sync is preceded by a 500 ms pause, so a burst of 10 queued jids takes
                    // at least 5 seconds.
                    TimeUnit.MILLISECONDS.sleep(500);
                    // Listeners are notified on this worker thread.
                    syncVCard(jid, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 将缓存中的vcard更新到服务端，未登录时等待上线信号
     */
    private static final class UpdateVCardTask implements Runnable {
        @Override
        public void run() {
            // Same wait pattern as SyncVCardTask, with a 500 ms pause after each save; a card
            // whose save throws is dropped, not requeued.
            while (true) {
                try {
                    if (!XMPPLoginUtil.isLogined()) {
                        try {
                            mUpdateSignal.acquire();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    VCard vcard = VCARD_UPDATE_CACHE.take();
                    setVCardOnServer(vcard);
                    TimeUnit.MILLISECONDS.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
