/*
 * Coordinates binding an account to XG push and remembers the device token each successful binding
 * returns. scheduleAccountBinding registers a latch under a transaction id and then posts the
 * registration. await4DeviceToken blocks on that latch until success, a threshold failure or
 * timeout, after which callers read the token through getDeviceToken. countFailure throttles
 * retries through the static failure counter and decay task shared by every binding. registerAlarm
 * separately schedules a repeating upload service.
 */
package com.telvevex.supercanteen.application;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class XGAppConfig {

    private final static int MAX_FAILURE_THRESHOLD = 5;

    /**
     * Shared by every account's binding and decreased only by the decay task started in
     * countFailure.
     */
    private static int failureCount;

    private static ScheduledFuture<?> future;

    /**
     * Account name to device token, filled on registration success and emptied on failure or
     * clear.
     */
    private static HashMap<String, String> DEVICE_TOKEN_MAPPING = new HashMap<String, String>(4);

    /**
     * Transaction id to a one-shot latch; the entry is removed when the latch is released, so a
     * later wait returns at once.
     */
    final static HashMap<String, CountDownLatch> TRANSACTION_MAPPING = new HashMap<String, CountDownLatch>(4);

    private static ReentrantLock lock = new ReentrantLock();

    /**
     * Returns true while retrying is allowed. The post-increment lets calls made at counts 0 to 4
     * pass, while the sixth returns false and starts decay. From 6, decay lowers the count to 5
     * after 60 s, then by one every 30 s, reaching 0 at 210 s. Each call made while the count is 5
     * or more starts another decay chain and replaces future.
     */
    public static boolean countFailure() {

        if (failureCount++ >= MAX_FAILURE_THRESHOLD) {
            long delay = TimeUnit.SECONDS.convert(1, TimeUnit.MINUTES);
            future = CommonThreadPool.submitDelayed(new Runnable() {

                @Override
                public void run() {

                    failureCount--;
                    failureCount = Math.max(0, failureCount);
                    if (failureCount > 0) {
                        future = CommonThreadPool.submitDelayed(this, 30L, TimeUnit.SECONDS);
                    }
                }
            }, delay, TimeUnit.SECONDS);
            return false;
        }

        return true;
    }

    public static void mapDeviceToken(String account, String deviceToken) {

        DEVICE_TOKEN_MAPPING.put(account, deviceToken);
    }

    public static void removeDeviceToken(String account) {

        DEVICE_TOKEN_MAPPING.remove(account);
    }

    public static String getDeviceToken(String account) {

        return DEVICE_TOKEN_MAPPING.get(account);
    }

    /**
     * The counter is reset only when a decay task was ever scheduled, and only the most recently
     * stored task is cancelled.
     */
    public static void clearDeviceTokenMapping() {

        if (future != null) {
            future.cancel(true);
            failureCount = 0;
        }
        DEVICE_TOKEN_MAPPING.clear();
    }

    public static void scheduleAccountBinding(final Context context, final String account, final String transactionId) {

        // An empty id would give a latch no caller could identify.
        if (TextUtils.isEmpty(transactionId)) {
            throw new IllegalArgumentException("invalid transactionId");
        }
        // The latch is stored before posting, so await4DeviceToken called right after this returns
        // finds it.
        TRANSACTION_MAPPING.put(transactionId, new CountDownLatch(1));
        UiUtil.COMMON_HANDLER.post(new Runnable() {

            @Override
            public void run() {

                final XGIOperateCallback callback = new XGIOperateCallback() {

                    @Override
                    public void onFail(Object data, int errCode, String msg) {

                        // Each retry passes the same callback, so later outcomes still act on this
                        // account and transaction.
                        final XGIOperateCallback self = this;
                        XGAppConfig.removeDeviceToken(account);
                        // Under the threshold, registration is retried after 3 s while the context
                        // is still available.
                        if (XGAppConfig.countFailure()) {
                            if (!UiUtil.isContextAvailable(context)) {
                                return;
                            }
                            final Context ctx = context;
                            CommonThreadPool.submitDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    if (UiUtil.isContextAvailable(ctx)) {
                                        UiUtil.COMMON_HANDLER.post(new Runnable() {

                                            @Override
                                            public void run() {

                                                XGPushManager.registerPush(context.getApplicationContext(), account, self);
                                            }
                                        });
                                    }
                                }
                            }, 3L, TimeUnit.SECONDS);
                        } else {
                            // remove transaction
                            CountDownLatch latch = TRANSACTION_MAPPING.remove(transactionId);
                            // Over the threshold, waiters are released without a token and one
                            // slower retry follows after 150 s.
                            if (latch != null) {
                                latch.countDown();
                            }

                            final Context ctx = context;
                            CommonThreadPool.submitDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    if (UiUtil.isContextAvailable(ctx)) {
                                        UiUtil.COMMON_HANDLER.post(new Runnable() {

                                            @Override
                                            public void run() {

                                                XGPushManager.registerPush(context.getApplicationContext(), account, self);
                                            }
                                        });
                                    }
                                }
                            }, 150L, TimeUnit.SECONDS);
                        }
                    }

                    @Override
                    public void onSuccess(Object data, int flag) {

                        // Releases any waiter first; the returned data is stored as the token only
                        // while the context is still available.
                        CountDownLatch latch = TRANSACTION_MAPPING.remove(transactionId);
                        if (latch != null) {
                            latch.countDown();
                        }

                        if (UiUtil.isContextAvailable(context)) {
                            mapDeviceToken(account, (String) data);
                        }
                    }
                };

                XGPushManager.registerPush(context.getApplicationContext(), account, callback);
            }
        });
    }

    public static void unregisterAccount(Context context) {

        XGPushManager.unregisterPush(context.getApplicationContext());
    }

    /**
     * Returns without reporting the outcome, either when the latch opens or when the timeout
     * passes. If no latch is registered, because none was scheduled or it was already released, it
     * returns at once.
     */
    public static void await4DeviceToken(String transactionId, long timeout, TimeUnit timeunit) {

        CountDownLatch latch = TRANSACTION_MAPPING.get(transactionId);
        if (latch != null) {
            try {
                latch.await(timeout, timeunit);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static void registerAlarm(Context context) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent();
        intent.setAction("com.telvevex.supercanteen.action.userbinding.upload");
        intent.setPackage(context.getPackageName());
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent for this action, so calling
        // again restarts a single alarm rather than adding one.
        PendingIntent pendingIntent = PendingIntent.getService(context.getApplicationContext(), 0 , intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // repeat every 30 minutes
        long interval = TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES);
        // RTC_WAKEUP wakes the device; the first delivery comes 3 s from now, then every 1,800,000
        // ms.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, interval, pendingIntent);
    }
}
