/*
 * Stand-in for the Tencent XG push SDK, which no registry serves: the callback of an XG
 * operation such as XGPushManager.registerPush.
 */
package com.tencent.android.tpush;

public interface XGIOperateCallback {

    /** data is the operation's result, for registerPush the device token (a String). */
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
