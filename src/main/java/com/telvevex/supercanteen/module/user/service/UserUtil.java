/*
 * Starts network loads of a user's profile, default avatar, account balance and stone count, and
 * hands each outcome to a listener registered through the matching setter. Every load follows the
 * same steps: build a request object, wrap it in an AbstractAsyncRequest built with the held
 * context, attach an adapter that forwards success, error or timeout, choose how the reply is
 * parsed, link the handle to the request, then send. The context and every listener are held
 * through weak references, so a listener that has been garbage collected is skipped without
 * notice. A load's setter must have been called before its reply arrives, because the adapters
 * dereference the reference field without a null check.
 */
package com.telvevex.supercanteen.module.user.service;

import android.content.Context;

import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest.ParseType;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.module.user.domain.Avatar;
import com.telvevex.supercanteen.module.user.domain.Gender;
import com.telvevex.supercanteen.module.user.domain.LoadAccountBalanceRequest;
import com.telvevex.supercanteen.module.user.domain.LoadAccountStonesRequest;
import com.telvevex.supercanteen.module.user.domain.LoadUserDefaultAvatarRequest;
import com.telvevex.supercanteen.module.user.domain.LoadUserInfoByUsernameRequest;
import com.telvevex.supercanteen.module.user.domain.LoadUserInfoRequest;
import com.telvevex.supercanteen.module.user.domain.User;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class UserUtil {

    /**
     * Weak, so this helper never keeps the context reachable; get() returns null once it is
     * collected, and that null goes straight into each new AbstractAsyncRequest.
     */
    private Reference<Context> mContextRef;

    /**
     * Each setter replaces its field rather than adding a listener, so only the latest listener of
     * each kind is notified; the caller must keep its own strong reference or the listener can be
     * dropped before the reply comes back.
     */
    private Reference<UserLoadCallback> mCallbackRef;

    private Reference<AvatarLoadCallback> mAvatarCallbackRef;

    private Reference<UserBalanceLoadCallback> mBalanceCallbackRef;

    private Reference<UserStoneLoadCallback> mStoneCallbackRef;

    public UserUtil(Context context) {
        mContextRef = new WeakReference<Context>(context);
    }

    public void setUserLoadCallback(UserLoadCallback callback) {
        mCallbackRef = new WeakReference<UserLoadCallback>(callback);
    }

    public void setAvatarLoadCallback(AvatarLoadCallback callback) {
        mAvatarCallbackRef = new WeakReference<AvatarLoadCallback>(callback);
    }

    public void setUserBalanceLoadCallback(UserBalanceLoadCallback callback) {
        mBalanceCallbackRef = new WeakReference<UserBalanceLoadCallback>(callback);
    }

    public void setUserStoneLoadCallback(UserStoneLoadCallback callback) {
        mStoneCallbackRef = new WeakReference<UserStoneLoadCallback>(callback);
    }

    /**
     * userId is final because the anonymous adapter captures it, which lets error and timeout
     * report which id failed.
     */
    public void loadUserInfo(String activeUserId, final String userId) {
        LoadUserInfoRequest request = new LoadUserInfoRequest();
        request.setUserId(userId);
        request.setActiveUserId(activeUserId);

        // The context is read now, at call time, so a collection between construction and this
        // call yields a null context here.
        AbstractAsyncRequest<?, ?, User> requestHandle = new AbstractAsyncRequest<>(
                mContextRef.get(), request);

        requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<User>() {

            @Override
            public void notifySingleObject(User user) {
                // The listener is looked up when the reply arrives, not when the load starts, so a
                // listener set after the call still receives the result.
                UserLoadCallback callback = mCallbackRef.get();
                if (callback != null) {
                    callback.userLoaded(user);
                }
            }

            @Override
            public void notifyError(int errorCode, String errorDesc) {
                UserLoadCallback callback = mCallbackRef.get();
                if (callback != null) {
                    // The username slot is filled with an empty string; loadUserInfoByUsername
                    // does the reverse, so a shared UserLoadCallback can tell which kind of lookup
                    // failed.
                    callback.error(userId, "", errorCode, errorDesc);
                }
            }

            @Override
            public void notifyTimeout() {
                UserLoadCallback callback = mCallbackRef.get();
                if (callback != null) {
                    callback.timeout(userId, "");
                }
            }

        });

        // SINGLE_OBJECT routes a success to notifySingleObject, the only success hook this adapter
        // overrides.
        requestHandle.setParseType(ParseType.SINGLE_OBJECT);
        // The handle is fully configured and attached to the request before sendRequest, so no
        // reply can come back to an adapter that has not been set.
        request.setRequestHandle(requestHandle);

        request.sendRequest();
    }

    /**
     * Mirrors loadUserInfo but looks the user up by username; username is captured for the failure
     * paths.
     */
    public void loadUserInfoByUsername(String activeUserId, final String username) {
        LoadUserInfoByUsernameRequest request = new LoadUserInfoByUsernameRequest();
        request.setUsername(username);
        request.setActiveUserId(activeUserId);

        AbstractAsyncRequest<?, ?, User> requestHandle = new AbstractAsyncRequest<>(
                mContextRef.get(), request);

        requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<User>() {

            @Override
            public void notifySingleObject(User user) {
                UserLoadCallback callback = mCallbackRef.get();
                if (callback != null) {
                    callback.userLoaded(user);
                }
            }

            @Override
            public void notifyError(int errorCode, String errorDesc) {
                UserLoadCallback callback = mCallbackRef.get();
                if (callback != null) {
                    // The userId slot is empty here, the opposite of loadUserInfo's error report.
                    callback.error("", username, errorCode, errorDesc);
                }
            }

            @Override
            public void notifyTimeout() {
                UserLoadCallback callback = mCallbackRef.get();
                if (callback != null) {
                    callback.timeout("", username);
                }
            }

        });

        requestHandle.setParseType(ParseType.SINGLE_OBJECT);
        request.setRequestHandle(requestHandle);

        request.sendRequest();
    }

    public void saveGender(String userId, Gender gender, SaveGenderCallback callback) {
    }

    /**
     * userId is not captured, so this avatar's error and timeout callbacks carry no id; callers
     * that run several avatar loads at once cannot tell them apart from these two paths.
     */
    public void loadUserDefaultAvatar(String userId) {
        LoadUserDefaultAvatarRequest request = new LoadUserDefaultAvatarRequest();
        request.setUserId(userId);

        AbstractAsyncRequest<?, ?, Avatar> requestHandle = new AbstractAsyncRequest<>(
                mContextRef.get(), request);

        requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<Avatar>() {

            @Override
            public void notifySingleObject(Avatar returnedObj) {
                AvatarLoadCallback callback = mAvatarCallbackRef.get();
                if (callback != null) {
                    callback.avatarLoaded(returnedObj);
                }
            }

            @Override
            public void notifyError(int errorCode, String errorDesc) {
                AvatarLoadCallback callback = mAvatarCallbackRef.get();
                if (callback != null) {
                    callback.error(errorCode, errorDesc);
                }
            }

            @Override
            public void notifyTimeout() {
                AvatarLoadCallback callback = mAvatarCallbackRef.get();
                if (callback != null) {
                    callback.timeout();
                }
            }

        });

        requestHandle.setParseType(ParseType.SINGLE_OBJECT);
        request.setRequestHandle(requestHandle);

        request.sendRequest();
    }

    /**
     * Balance and stone loads use PRIMITIVE parsing, so success arrives through
     * notifyPrimitiveResult as a single key and value rather than a parsed object.
     */
    public void loadAccountBalance(final String userId) {
        LoadAccountBalanceRequest request = new LoadAccountBalanceRequest();
        request.setUserId(userId);

        AbstractAsyncRequest<?, ?, Float> requestHandle = new AbstractAsyncRequest<>(
                mContextRef.get(), request);

        requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<Float>() {

            // The key is ignored, and value is unboxed into balanceLoaded's float parameter, so it
            // must not be null.
            @Override
            public void notifyPrimitiveResult(String key, Float value) {
                UserBalanceLoadCallback callback = mBalanceCallbackRef.get();
                if (callback != null) {
                    // Reports the userId captured at call time, not one taken from the reply.
                    callback.balanceLoaded(userId, value);
                }
            }

            @Override
            public void notifyError(int errorCode, String errorDesc) {
                UserBalanceLoadCallback callback = mBalanceCallbackRef.get();
                if (callback != null) {
                    callback.error(errorCode, errorDesc);
                }
            }

            @Override
            public void notifyTimeout() {
                UserBalanceLoadCallback callback = mBalanceCallbackRef.get();
                if (callback != null) {
                    callback.timeout();
                }
            }

        });

        requestHandle.setParseType(ParseType.PRIMITIVE);
        request.setRequestHandle(requestHandle);

        request.sendRequest();
    }

    public void loadAccountStones(final String userId) {
        LoadAccountStonesRequest request = new LoadAccountStonesRequest();
        request.setUserId(userId);

        AbstractAsyncRequest<?, ?, Integer> requestHandle = new AbstractAsyncRequest<>(
                mContextRef.get(), request);

        requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<Integer>() {

            // As in the balance load, the key is ignored and the Integer is unboxed into an int,
            // so value must not be null.
            @Override
            public void notifyPrimitiveResult(String key, Integer value) {
                UserStoneLoadCallback callback = mStoneCallbackRef.get();
                if (callback != null) {
                    callback.stoneLoaded(userId, value);
                }
            }

            @Override
            public void notifyError(int errorCode, String errorDesc) {
                UserStoneLoadCallback callback = mStoneCallbackRef.get();
                if (callback != null) {
                    callback.error(errorCode, errorDesc);
                }
            }

            @Override
            public void notifyTimeout() {
                UserStoneLoadCallback callback = mStoneCallbackRef.get();
                if (callback != null) {
                    callback.timeout();
                }
            }

        });

        requestHandle.setParseType(ParseType.PRIMITIVE);
        request.setRequestHandle(requestHandle);

        request.sendRequest();
    }

    public interface SaveGenderCallback {
        void success(String userId, Gender gender);

        void error(int errorCode, String errorDesc);

        void timeout();
    }

    /**
     * In error and timeout, one of userId or username is an empty string, depending on whether
     * loadUserInfo or loadUserInfoByUsername made the call.
     */
    public interface UserLoadCallback {
        void userLoaded(User user);

        void error(String userId, String username, int errorCode, String errorDesc);

        void timeout(String userId, String username);
    }

    public interface AvatarLoadCallback {
        void avatarLoaded(Avatar avatar);

        void error(int errorCode, String errorDesc);

        void timeout();
    }

    /**
     * balanceLoaded receives the id passed to loadAccountBalance alongside the value parsed from
     * the reply.
     */
    public interface UserBalanceLoadCallback {
        void balanceLoaded(String userId, float balance);

        void error(int errorCode, String errorDesc);

        void timeout();
    }

    public interface UserStoneLoadCallback {
        void stoneLoaded(String userId, int stones);

        void error(int errorCode, String errorDesc);

        void timeout();
    }
}
