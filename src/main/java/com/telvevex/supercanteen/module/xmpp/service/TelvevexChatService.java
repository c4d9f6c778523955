/*
 * An Android service that keeps an XMPP login going. A start intent with ACTION_LOGIN triggers a
 * background login, and a connectivity receiver logs in again when the network returns or logs out
 * when it drops. Logins run on CommonThreadPool behind a shared semaphore: a request is skipped
 * when no permit is free. Failures judged temporary are retried on a single-thread scheduler, with
 * a delay that grows with the number of failed attempts. onCreate resolves the foreground-service
 * methods by reflection for the compat wrappers, and onDestroy tears everything down and then
 * starts the service again with a login request.
 */
package com.telvevex.supercanteen.module.xmpp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.util.Log;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.XGAppConfig;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.NetworkUtil;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.module.xmpp.XMPPLoginUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * Keeps the XMPP login alive in the background. This also listens to the
 * network broadcasts and logs in again when connectivity comes back.
 */
public class TelvevexChatService extends Service implements XMPPLoginUtil.OnlineStateListener {
    public static final String ACTION_LOGIN = "android.intent.action.login";
    public static final int INTENT_EXTRA_APP_MSG = 0;
    public static final int INTENT_EXTRA_MSG = 1;

    /**
     * Guards initialize() so the receiver is set up once per service instance, even though
     * onStartCommand runs on every start.
     */
    private volatile boolean initialized;
    private volatile boolean running;
    /**
     * Base delay in seconds, from 5 to 15 inclusive (nextInt(11) gives 0 to 10). It is fixed for
     * the life of the instance.
     */
    private int randomBase = (new Random()).nextInt(11) + 5;
    /**
     * Counter of failed attempts, read by timeDelay(). It is reset to 0 after a successful
     * connect.
     */
    private int reconnectAttempts;

    private BroadcastReceiver networkMonitorReceiver;

    private ScheduledExecutorService mExecutor;

    private IUserService mUserService;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Releases resources and restarts the service with a login request.
     */
    @Override
    public void onDestroy() {
        XMPPLoginUtil.removeOnlineStateListener(this);
        // Cancels pending reconnect runs so none fire after destruction.
        mExecutor.shutdownNow();

        /*
         * Unregistering our receiver, Since we register in initialize() and
         * check for null, we need to set it to null here so that it will be
         * newly set when then service is started again.
         */
        if (this.networkMonitorReceiver != null) {
            unregisterReceiver(this.networkMonitorReceiver);
            this.networkMonitorReceiver = null;
        }
        stopForegroundCompat(R.string.foreground_service_started);

        super.onDestroy();

        // Restarting with ACTION_LOGIN means that destroying the service brings it straight back
        // and logs in again.
        Intent imIntent = new Intent();
        imIntent.setClass(this, TelvevexChatService.class);
        imIntent.setAction(ACTION_LOGIN);
        startService(imIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mExecutor = Executors.newSingleThreadScheduledExecutor();
        mUserService = new UserServiceImpl(this);

        XMPPLoginUtil.addOnlineStateListener(this);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // getMethod also finds public methods inherited from Service. If either newer method
            // is missing, the older setForeground is used. If that is missing too, the service
            // cannot be created.
            mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            mStopForeground = null;
            mStartForeground = null;
            try {
                mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
            } catch (NoSuchMethodException e1) {
                throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        initialize();
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOGIN.equals(action)) {
                asyncLogin();
            }
        }
        // START_REDELIVER_INTENT makes the system deliver the last intent again if the process is
        // killed, so a pending ACTION_LOGIN is repeated.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void online() {
    }

    @Override
    public void offline(String tips) {
    }

    @Override
    public void progress(String tips, int level) {
    }

    private Method mSetForeground;
    private Method mStartForeground;
    private Method mStopForeground;

    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];

    private NotificationManager mNotificationManager;

    private static final Class<?>[] mSetForegroundSignature = new Class[] { boolean.class };
    private static final Class<?>[] mStartForegroundSignature = new Class[] { int.class, Notification.class };
    private static final Class<?>[] mStopForegroundSignature = new Class[] { boolean.class };

    /**
     * Invokes the given method on this service reflectively, logging any
     * failure.
     */
    void invokeMethod(Method method, Object[] args) {
        try {
            // Failures of the reflective call are logged and swallowed, so the caller cannot tell
            // whether the foreground state changed.
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            // Should not happen.
            Log.w("OtalkService", "Unable to invoke method", e);
        } catch (IllegalAccessException e) {
            // Should not happen.
            Log.w("OtalkService", "Unable to invoke method", e);
        }
    }

    /**
     * This is a wrapper around the new startForeground method, using the older
     * APIs if it is not available.
     */
    private final void startForegroundCompat(int id, Notification notification) {
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            invokeMethod(mStartForeground, mStartForegroundArgs);
            return;
        }

        // Fallback path: setForeground(true) marks the service as foreground, and the notification
        // is posted separately because that call takes none.
        mSetForegroundArgs[0] = Boolean.TRUE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
        mNotificationManager.notify(id, notification);
    }

    /**
     * This is a wrapper around the new stopForeground method, using the older
     * APIs if it is not available.
     */
    void stopForegroundCompat(int id) {
        if (mStopForeground != null) {
            // Passing true removes the foreground notification along with the foreground state.
            mStopForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mStopForeground, mStopForegroundArgs);
            return;
        }

        // Fallback path undoes startForegroundCompat in reverse: cancel the notification first,
        // then call setForeground(false).
        mNotificationManager.cancel(id);
        mSetForegroundArgs[0] = Boolean.FALSE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
    }

    private final void initialize() {
        synchronized (this) {
            // The check and the set happen under the lock, so two concurrent starts cannot both
            // register the receiver.
            if (this.initialized)
                return;
            this.initialized = true;
        }

        this.running = true;

        if (this.networkMonitorReceiver == null) {
            this.networkMonitorReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
                        return;

                    boolean networkState = NetworkUtil.isNetworkAvailable(context);
                    // When the network is back and login is allowed, log in again. If the active
                    // user has no device token yet, also schedule account binding with a new
                    // random UUID.
                    if (networkState && XMPPLoginUtil.isLoginEnabled()) {
                        TelvevexChatService.this.asyncLogin();
                        User user = mUserService.loadActiveUser();
                        if (user != null && XGAppConfig.getDeviceToken(user.getUsername()) == null) {
                            XGAppConfig.scheduleAccountBinding(TelvevexChatService.this, user.getUsername(), UUID.randomUUID().toString());
                        }
                    } else {
                        // Any other connectivity change, including loss of the network, logs out
                        // and reports the user offline.
                        XMPPLoginUtil.logout(null, false);
                        XMPPLoginUtil.notifyOffline("网络故障，您已下线");
                    }

                }
            };
        }

        this.registerReceiver(this.networkMonitorReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void scheduleReconnect() {
        // Each call increments the attempt count through timeDelay() before scheduling, so
        // repeated failures lengthen the wait.
        mExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                asyncLogin();
            }
        }, timeDelay(), TimeUnit.SECONDS);
    }

    private int timeDelay() {
        reconnectAttempts++;

        int delay;

        // With randomBase 10, attempts 1 to 7 wait 10 s, attempts 8 to 13 wait 60 s, and attempt
        // 14 onward waits 300 s.
        if (reconnectAttempts > 13) {
            delay = randomBase * 6 * 5; // between 2.5 and 7.5 mins
        } else if (reconnectAttempts > 7) {
            delay = randomBase * 6; // between 30 and 90 seconds
        } else {
            delay = randomBase; // between 5 and 15 seconds
        }

        return delay;
    }

    private final void asyncLogin() {
        // When another login holds the permit, this call returns at once. Overlapping requests
        // from the receiver, the scheduler and start intents are dropped rather than queued.
        if (!SemaphoreUtil.getCommonSemaphore().tryAcquire()) {
            return;
        }

        // do logining on a background thread
        CommonThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (XMPPLoginUtil.isLoginEnabled()) {
                        XMPPLoginUtil.connect();
                        // Only a successful connect resets the backoff, so the next failure starts
                        // again at the short delay.
                        reconnectAttempts = 0;
                    }
                } catch (XMPPException e) {
                    e.printStackTrace();
                    String errorMessage = e.getMessage();
                    XMPPError xmppError = e.getXMPPError();

                    // Gateway errors 502 and 504, or a remote-server-timeout condition, are
                    // treated as temporary: the user is reported offline and a retry is scheduled.
                    if (xmppError != null && (504 == xmppError.getCode() || 502 == xmppError.getCode()
                            || "remote-server-timeout".equals(xmppError.getCondition()))) {
                        XMPPLoginUtil.notifyOffline("无法连接服务器地址");

                        // retry later
                        scheduleReconnect();
                        return;
                    }

                    // A DNS failure is retried without a notice. A SASL failure means wrong
                    // credentials and is not retried. Other XMPP errors are reported and not
                    // retried either.
                    if (errorMessage != null && errorMessage.contains("DNS lookup failure")) {
                        // retry later
                        scheduleReconnect();
                    } else if (errorMessage != null && errorMessage.contains("SASL authentication failed using mechanism")) {
                        XMPPLoginUtil.notifyOffline("用户名或密码错误");
                    } else {
                        XMPPLoginUtil.notifyOffline("登录失败");
                    }
                } catch (Exception e) {
                    // Non-XMPP exceptions are reported and retried.
                    e.printStackTrace();
                    XMPPLoginUtil.notifyOffline("登录失败");
                    scheduleReconnect();
                } finally {
                    // Releasing in finally returns the permit on success, on failure and after the
                    // early return above. The release is skipped when a permit is already
                    // available.
                    if (SemaphoreUtil.getCommonSemaphore().availablePermits() <= 0) {
                        SemaphoreUtil.getCommonSemaphore().release();
                    }
                }
            }
        });
    }
}
