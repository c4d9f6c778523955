/*
 * Stand-in for the Tencent XG push SDK, which no registry serves: the hook that is handed each
 * notification before it is shown (set with XGPushManager.setNotifactionCallback).
 */
package com.tencent.android.tpush;

public interface XGPushNotifactionCallback {

    void handleNotify(XGNotifaction notifaction);
}
