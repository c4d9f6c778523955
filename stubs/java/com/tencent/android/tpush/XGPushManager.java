/*
 * Stand-in for the Tencent XG push SDK, which no registry serves. The push service itself is not
 * rebuilt: registration answers with a device token made on the device (a random id kept for the
 * life of the process), tags are kept in the process, and the result of each operation is
 * reported to the app's XGPushBaseReceiver as an ACTION_FEEDBACK broadcast, as the SDK does.
 */
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class XGPushManager {

    private static final String DEVICE_TOKEN = UUID.randomUUID().toString().replace("-", "");

    private static final Set<String> sTags = new HashSet<String>();

    private static volatile XGPushNotifactionCallback sNotifactionCallback;

    private XGPushManager() {
    }

    /**
     * Registers the device under account and answers callback.onSuccess with the device token.
     */
    public static void registerPush(Context context, String account, XGIOperateCallback callback) {
        // The callback runs at once on the caller's thread, before the broadcast goes out, whereas
        // the XG SDK answers later, once its server has replied.
        if (callback != null) {
            callback.onSuccess(DEVICE_TOKEN, 0);
        }
        Intent intent = feedback(XGPushBaseReceiver.TYPE_REGISTER, 0);
        intent.putExtra(XGPushBaseReceiver.EXTRA_ACCOUNT, account);
        intent.putExtra(XGPushBaseReceiver.EXTRA_TOKEN, DEVICE_TOKEN);
        send(context, intent);
    }

    public static void unregisterPush(Context context) {
        synchronized (sTags) {
            sTags.clear();
        }
        send(context, feedback(XGPushBaseReceiver.TYPE_UNREGISTER, 0));
    }

    public static void setTag(Context context, String tagName) {
        synchronized (sTags) {
            sTags.add(tagName);
        }
        Intent intent = feedback(XGPushBaseReceiver.TYPE_SET_TAG, 0);
        intent.putExtra(XGPushBaseReceiver.EXTRA_TAG_NAME, tagName);
        send(context, intent);
    }

    public static void deleteTag(Context context, String tagName) {
        synchronized (sTags) {
            sTags.remove(tagName);
        }
        Intent intent = feedback(XGPushBaseReceiver.TYPE_DELETE_TAG, 0);
        intent.putExtra(XGPushBaseReceiver.EXTRA_TAG_NAME, tagName);
        send(context, intent);
    }

    public static void setNotifactionCallback(XGPushNotifactionCallback callback) {
        sNotifactionCallback = callback;
    }

    static XGPushNotifactionCallback getNotifactionCallback() {
        return sNotifactionCallback;
    }

    /**
     * The SDK counts activity starts for its statistics; there is nothing to count here.
     */
    public static void onActivityStarted(Activity activity) {
    }

    /**
     * Every caller passes errorCode 0 and onFail is never called, so each operation reports
     * success; the XG SDK reports failures from its server.
     */
    private static Intent feedback(int type, int errorCode) {
        Intent intent = new Intent(XGPushBaseReceiver.ACTION_FEEDBACK);
        intent.putExtra(XGPushBaseReceiver.EXTRA_TYPE, type);
        intent.putExtra(XGPushBaseReceiver.EXTRA_ERROR_CODE, errorCode);
        return intent;
    }

    private static void send(Context context, Intent intent) {
        if (context == null) {
            return;
        }
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
