/*
 * Builds SimpleVCard contact cards either from the local user store or, asynchronously, from a
 * remote user lookup. resolveLocalSimpleVCard answers at once from stored User and Avatar records.
 * resolveRemoteSimpleVCard starts a UserUtil request whose result comes back through
 * mUserLoadCallback. That callback persists the loaded user, its detail and its avatars, builds a
 * card, and hands it to the registered SimpleVCardCallback on the Handler's thread. Failed or
 * timed-out lookups are retried per username, up to MAX_TRY_COUNT times, using the counts kept in
 * mTryCountMapping.
 */
package com.telvevex.supercanteen.module.xmpp.service;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.user.domain.Avatar;
import com.telvevex.supercanteen.module.user.domain.Gender;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.UserUtil;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.module.xmpp.bean.SimpleVCard;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

public class SimpleVCardServiceFacade2 {

    private Context mContext;
    private Handler mHandler;
    private IUserService mUserService;
    private UserUtil mUserUtil;
    private SimpleVCardCallback mCallback;
    // 尝试获取用户信息的次数
    private Map<String, Integer> mTryCountMapping = new HashMap<String, Integer>();
    // 最大尝试次数
    private static final int MAX_TRY_COUNT = 3;

    /**
     * Handler() binds to the looper of the calling thread, so the facade must be built on a thread
     * with a looper, and every card notification is delivered there. The UserUtil callback is
     * wired here, so remote results always flow into mUserLoadCallback.
     */
    public SimpleVCardServiceFacade2(Context context) {
        this.mContext = context;
        this.mHandler = new Handler();
        this.mUserService = new UserServiceImpl(this.mContext);
        this.mUserUtil = new UserUtil(context);
        this.mUserUtil.setUserLoadCallback(mUserLoadCallback);
    }

    public void setSimpleVCardCallback(SimpleVCardCallback callback) {
        this.mCallback = callback;
    }

    public void removeSimpleVCardCallback() {
        this.mCallback = null;
    }

    /**
     * Returns null when either the user or its default avatar is missing locally, which leaves the
     * caller to use resolveRemoteSimpleVCard instead. The lookup key is the local part of the JID,
     * as given by StringUtils.parseName.
     */
    public SimpleVCard resolveLocalSimpleVCard(String userJid) {
        User user = this.mUserService.loadUserByUsername(StringUtils.parseName(userJid));
        if (user == null) {
            return null;
        }
        Avatar avatar = this.mUserService.loadUserDefaultAvatar(user.getUserId());
        if (avatar == null) {
            return null;
        }
        SimpleVCard vcard = new SimpleVCard();
        vcard.setUsername(user.getUsername());
        vcard.setJabberId(userJid);
        vcard.setSignature(user.getSignature());
        vcard.setGender(user.getGender());
        String nickname = user.getNickname();
        if (TextUtils.isEmpty(nickname)) {
            // Masks the four digits after the first three when the username begins with at least
            // seven digits, e.g. 13812345678 becomes 138****5678; any other username is left
            // unchanged.
            nickname = user.getUsername().replaceFirst("(?<=^\\d{3})\\d{4}", "****");
        }
        vcard.setNickname(nickname);
        vcard.setAvatarThumbnailUri(avatar.getThumbnail());
        vcard.setAvatarUri(avatar.getAvatar());
        return vcard;
    }

    /**
     * Returns at once; the card arrives later through mUserLoadCallback and notifySimpleVCard. The
     * request is made on behalf of the active user, which must exist at this point.
     */
    public void resolveRemoteSimpleVCard(String userJid) {
        User user = this.mUserService.loadActiveUser();
        this.mUserUtil.loadUserInfoByUsername(user.getUserId(), StringUtils.parseName(userJid));
    }

    private SimpleVCard makeSimpleVCard(String userJid, VCard vcard) {
        String genderString = vcard.getField("GENDER");
        Gender gender = null;
        // Gender is parsed only when the field is exactly one digit, e.g. "1" goes through
        // Gender.fromType(1), while "12", "m" or a missing field leave it null.
        if (genderString != null && genderString.matches("^\\d{1}$")) {
            gender = Gender.fromType(Integer.parseInt(genderString));
        }
        SimpleVCard simpleVCard = new SimpleVCard();
        simpleVCard.setJabberId(userJid);
        simpleVCard.setUsername(StringUtils.parseName(userJid));
        simpleVCard.setNickname(vcard.getNickName());
        simpleVCard.setSignature(vcard.getField("SIGNATURE"));
        simpleVCard.setGender(gender);
        simpleVCard.setAvatarThumbnailUri(vcard.getField("AVATAR_THUMBNAIL_URL"));
        simpleVCard.setAvatarUri(vcard.getField("AVATAR_URL"));
        return simpleVCard;
    }

    private void notifySimpleVCard(final SimpleVCard vcard) {
        // Drops the card without posting when the context is unavailable or no callback is
        // registered.
        if (!UiUtil.isContextAvailable(this.mContext) || this.mCallback == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // mCallback is read again on the handler thread, so a removeSimpleVCardCallback
                // that happens between posting and running suppresses delivery.
                SimpleVCardCallback callback = mCallback;
                if (callback != null) {
                    callback.notifySimpleVCard(vcard.getJabberId(), vcard);
                }
            }
        });
    }

    public interface SimpleVCardCallback {

        public void notifySimpleVCard(String userJid, SimpleVCard value);
    }

    private final UserUtil.UserLoadCallback mUserLoadCallback = new UserUtil.UserLoadCallback() {

        @Override
        public void userLoaded(User user) {
            // A null user is ignored: nothing is stored and nobody is notified.
            if (user != null) {
                mUserService.saveOrUpdateUser(user);
                if (user.getUserDetail() != null) {
                    mUserService.saveOrUpdateUserDetail(user.getUserDetail());
                }
                Avatar defaultAvatar = null;
                // 拉取最新头像
                List<Avatar> avatars = user.getAvatars();
                if (avatars != null && !avatars.isEmpty()) {
                    mUserService.saveOrUpdateAvatars(avatars);

                    // Takes the first avatar flagged as default; if none is flagged, the card gets
                    // empty avatar URIs below rather than null.
                    for (Avatar item : avatars) {
                        if (item.isDefaultAvatar()) {
                            defaultAvatar = item;
                            break;
                        }
                    }
                }
                SimpleVCard vcard = new SimpleVCard();
                vcard.setUsername(user.getUsername());
                // Unlike the local path, the JID here is derived from the loaded user rather than
                // taken from the caller.
                vcard.setJabberId(mUserService.resolveUserJid(user));
                vcard.setGender(user.getGender());
                String nickname = user.getNickname();
                if (TextUtils.isEmpty(nickname)) {
                    nickname = user.getUsername().replaceFirst("(?<=^\\d{3})\\d{4}", "****");
                }
                vcard.setNickname(nickname);
                vcard.setAvatarThumbnailUri(defaultAvatar != null ? defaultAvatar.getThumbnail() : "");
                vcard.setAvatarUri(defaultAvatar != null ? defaultAvatar.getAvatar() : "");
                notifySimpleVCard(vcard);
            }
        }

        @Override
        public void error(String userId, String username, int code, String desc) {
            // Counts failures per username. The first failure stores 1 and retries; with
            // MAX_TRY_COUNT at 3, the fourth failure for the same username computes 4 and stops,
            // so at most three retries follow the initial request. The count is stored only when a
            // retry is made.
            Integer count = mTryCountMapping.get(username);
            if (count == null) {
                count = 0;
            }
            count++;
            if (count > MAX_TRY_COUNT || !UiUtil.isContextAvailable(mContext)) {
                return;
            }
            mTryCountMapping.put(username, count);
            User user = mUserService.loadActiveUser();
            mUserUtil.loadUserInfoByUsername(user.getUserId(), username);
        }

        @Override
        public void timeout(String userId, String username) {
            // Uses the same per-username counter as error, so errors and timeouts together are
            // limited to MAX_TRY_COUNT retries.
            Integer count = mTryCountMapping.get(username);
            if (count == null) {
                count = 0;
            }
            count++;
            if (count > MAX_TRY_COUNT || !UiUtil.isContextAvailable(mContext)) {
                return;
            }
            mTryCountMapping.put(username, count);
            User user = mUserService.loadActiveUser();
            mUserUtil.loadUserInfoByUsername(user.getUserId(), username);
        }
    };

}
