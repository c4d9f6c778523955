/*
 * Builds SimpleVCard summaries of users for the UI, either synchronously from local data or
 * asynchronously from the server. resolveLocalSimpleVCard reads the local user and default avatar,
 * overlaid by a cached VCard, and falls back to the cached VCard alone. resolveRemoteSimpleVCard
 * asks UserUtil to load the user. The shared mUserLoadCallback saves whatever arrives, turns it
 * into a SimpleVCard and posts it to the registered callback, and it retries failed loads per
 * username up to MAX_TRY_COUNT times.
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
import com.telvevex.supercanteen.module.xmpp.vcard.VCardHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

public class SimpleVCardServiceFacade {

    /**
     * A username's load is retried after each of its first three failures, so at most four
     * requests are made for it.
     */
    private static final int MAX_TRY_COUNT = 3;

    private Context mContext;
    private Handler mHandler;
    private IUserService mUserService;
    private UserUtil mUserUtil;
    private SimpleVCardCallback mCallback;
    /**
     * Failure counts by username. Nothing in this class removes entries, so the limit holds for
     * the facade's whole lifetime, and a later successful load does not reset it.
     */
    private Map<String, Integer> mTryCountMapping = new HashMap<String, Integer>();

    private final UserUtil.UserLoadCallback mUserLoadCallback = new UserUtil.UserLoadCallback() {

        @Override
        public void userLoaded(User user) {
            // A null user produces no vcard and no callback.
            if (user != null) {
                mUserService.saveOrUpdateUser(user);
                if (user.getUserDetail() != null) {
                    mUserService.saveOrUpdateUserDetail(user.getUserDetail());
                }
                Avatar ca = null;
                List<Avatar> caList = user.getAvatars();
                if (caList != null && !caList.isEmpty()) {
                    mUserService.saveOrUpdateAvatars(caList);
                    for (Avatar avatar : caList) {
                        // The first avatar flagged as default is used; with none, both avatar URIs
                        // are set to empty strings.
                        if (avatar.isDefaultAvatar()) {
                            ca = avatar;
                            break;
                        }
                    }
                }
                SimpleVCard vcard = new SimpleVCard();
                vcard.setUsername(user.getUsername());
                // The jid comes from the user service, not from the jid the caller originally
                // passed in.
                vcard.setJabberId(mUserService.resolveUserJid(user));
                vcard.setGender(user.getGender());
                vcard.setNickname(user.getNickname());
                vcard.setAvatarThumbnailUri(ca != null ? ca.getThumbnail() : "");
                vcard.setAvatarUri(ca != null ? ca.getAvatar() : "");
                notifySimpleVCard(vcard);
            }
        }

        @Override
        public void error(String userId, String username, int code, String desc) {
            // Example: on the first failure count is 0, so 1 is stored and the load repeats. Once
            // the stored count reaches 3, further failures are ignored and no callback is made.
            Integer count = mTryCountMapping.get(username);
            if (count == null) {
                count = 0;
            }
            Integer newCount = count + 1;
            // No retry is made once the context is no longer available.
            if (count < MAX_TRY_COUNT && UiUtil.isContextAvailable(mContext)) {
                mTryCountMapping.put(username, newCount);
                mUserUtil.loadUserInfoByUsername(mUserService.loadActiveUser().getUserId(), username);
            }
        }

        @Override
        public void timeout(String userId, String username) {
            // Timeouts share the error path's counter, so errors and timeouts together count
            // toward the same limit.
            Integer count = mTryCountMapping.get(username);
            if (count == null) {
                count = 0;
            }
            Integer newCount = count + 1;
            if (count < MAX_TRY_COUNT && UiUtil.isContextAvailable(mContext)) {
                mTryCountMapping.put(username, newCount);
                mUserUtil.loadUserInfoByUsername(mUserService.loadActiveUser().getUserId(), username);
            }
        }

    };

    public SimpleVCardServiceFacade(Context context) {
        mContext = context;
        // A Handler built with no arguments binds to the constructing thread's Looper, so the
        // facade must be created on a thread that has one; vcards are delivered on that thread.
        mHandler = new Handler();
        mUserService = new UserServiceImpl(context);
        mUserUtil = new UserUtil(context);
        mUserUtil.setUserLoadCallback(mUserLoadCallback);
    }

    /**
     * 注册SimpleVCardCallback
     * @param callback
     */
    public void setSimpleVCardCallback(SimpleVCardCallback callback) {
        mCallback = callback;
    }

    /**
     * 注销SimpleVCardCallback
     */
    public void removeSimpleVCardCallback() {
        mCallback = null;
    }

    public SimpleVCard resolveLocalSimpleVCard(String jid) {
        // Only the username part of the jid is used for the local user lookup.
        User user = mUserService.loadUserByUsername(StringUtils.parseName(jid));
        if (user != null) {
            Avatar ca = mUserService.loadUserDefaultAvatar(user.getUserId());
            // Without a default avatar the local user is ignored, and only the cached VCard is
            // used.
            if (ca != null) {
                SimpleVCard vcard = new SimpleVCard();
                vcard.setUsername(user.getUsername());
                vcard.setJabberId(jid);
                vcard.setSignature(user.getSignature());
                vcard.setGender(user.getGender());
                vcard.setNickname(user.getNickname());
                vcard.setAvatarThumbnailUri(ca.getThumbnail());
                vcard.setAvatarUri(ca.getAvatar());

                VCard cachedVCard = VCardHelper.loadVCardFromDB(jid);
                if (cachedVCard != null) {
                    // Cached values win only when non-empty; for example, a blank cached nickname
                    // keeps the user's own nickname.
                    if (!TextUtils.isEmpty(cachedVCard.getNickName())) {
                        vcard.setNickname(cachedVCard.getNickName());
                    }
                    if (!TextUtils.isEmpty(cachedVCard.getField("SIGNATURE"))) {
                        vcard.setSignature(cachedVCard.getField("SIGNATURE"));
                    }
                }
                return vcard;
            }
        }
        VCard cachedVCard = VCardHelper.loadVCardFromDB(jid);
        // Returns null when neither source has data.
        return cachedVCard != null ? makeSimpleVCard(jid, cachedVCard) : null;
    }

    public void resolveRemoteSimpleVCard(String userJid) {
        // Nothing is returned here; any result reaches the callback later through
        // mUserLoadCallback.
        mUserUtil.loadUserInfoByUsername(mUserService.loadActiveUser().getUserId(), StringUtils.parseName(userJid));
    }

    private SimpleVCard makeSimpleVCard(String jid, VCard cachedVCard) {
        Gender gender = null;
        String genderStr = cachedVCard.getField("GENDER");
        // Only a single digit is parsed: "1" gives Gender.fromType(1), while "10" or a letter
        // leaves gender null.
        if (genderStr != null && genderStr.matches("^\\d{1}$")) {
            gender = Gender.fromType(Integer.parseInt(genderStr));
        }

        SimpleVCard vcard = new SimpleVCard();
        vcard.setJabberId(jid);
        vcard.setUsername(StringUtils.parseName(jid));
        vcard.setNickname(cachedVCard.getNickName());
        vcard.setSignature(cachedVCard.getField("SIGNATURE"));
        vcard.setGender(gender);
        vcard.setAvatarThumbnailUri(cachedVCard.getField("AVATAR_THUMBNAIL_URL"));
        vcard.setAvatarUri(cachedVCard.getField("AVATAR_URL"));
        return vcard;
    }

    private void notifySimpleVCard(final SimpleVCard vcard) {
        // The vcard is dropped when the context is gone or no callback is registered at post time
        // or at delivery time.
        if (UiUtil.isContextAvailable(mContext) && mCallback != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The field is read again when the post runs, because the callback may have
                    // been removed in between.
                    SimpleVCardCallback callback = mCallback;
                    if (callback != null) {
                        callback.notifySimpleVCard(vcard.getJabberId(), vcard);
                    }
                }
            });
        }
    }

    // interfaces

    public interface SimpleVCardCallback {

        public void notifySimpleVCard(String jid, SimpleVCard vcard);
    }
}
