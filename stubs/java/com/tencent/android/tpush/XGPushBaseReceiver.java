/*
 * Stand-in for the Tencent XG push SDK, which no registry serves: the base of the app's push
 * receiver. The push service is not rebuilt: XGPushManager reports the results of its
 * operations to this receiver as broadcasts of ACTION_FEEDBACK, and a message that reaches the
 * device (for example one sent by a test) arrives as a broadcast of ACTION_PUSH_MESSAGE. Both
 * carry EXTRA_TYPE (one of the TYPE_* values) and the extras that type needs. The manifest must
 * list the app's receiver with both actions.
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";

    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_ERROR_CODE = "errorCode";
    public static final String EXTRA_TAG_NAME = "tagName";
    public static final String EXTRA_ACCOUNT = "account";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_MSG_ID = "msgId";
    public static final String EXTRA_ACTION_TYPE = "actionType";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";

    public static final int TYPE_REGISTER = 1;
    public static final int TYPE_UNREGISTER = 2;
    public static final int TYPE_SET_TAG = 3;
    public static final int TYPE_DELETE_TAG = 4;
    public static final int TYPE_TEXT_MESSAGE = 5;
    public static final int TYPE_NOTIFACTION_SHOWED = 6;
    public static final int TYPE_NOTIFACTION_CLICKED = 7;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (!ACTION_FEEDBACK.equals(action) && !ACTION_PUSH_MESSAGE.equals(action)) {
            return;
        }
        int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String content = intent.getStringExtra(EXTRA_CONTENT);
        String customContent = intent.getStringExtra(EXTRA_CUSTOM_CONTENT);
        long msgId = intent.getLongExtra(EXTRA_MSG_ID, 0L);
        switch (intent.getIntExtra(EXTRA_TYPE, 0)) {
        case TYPE_REGISTER:
            onRegisterResult(context, errorCode, new XGPushRegisterResult(
                    intent.getStringExtra(EXTRA_ACCOUNT), intent.getStringExtra(EXTRA_TOKEN)));
            break;
        case TYPE_UNREGISTER:
            onUnregisterResult(context, errorCode);
            break;
        case TYPE_SET_TAG:
            onSetTagResult(context, errorCode, intent.getStringExtra(EXTRA_TAG_NAME));
            break;
        case TYPE_DELETE_TAG:
            onDeleteTagResult(context, errorCode, intent.getStringExtra(EXTRA_TAG_NAME));
            break;
        case TYPE_TEXT_MESSAGE:
            onTextMessage(context, new XGPushTextMessage(title, content, customContent));
            break;
        case TYPE_NOTIFACTION_SHOWED:
            // Nothing is ever posted to the notification bar in this stub: the callback is only
            // handed the notification, and the showed report follows whatever it does.
            XGPushNotifactionCallback callback = XGPushManager.getNotifactionCallback();
            if (callback != null) {
                callback.handleNotify(new XGNotifaction(title, content, customContent));
            }
            onNotifactionShowedResult(context, new XGPushShowedResult(msgId, title, content, customContent));
            break;
        case TYPE_NOTIFACTION_CLICKED:
            onNotifactionClickedResult(context, new XGPushClickedResult(msgId,
                    intent.getLongExtra(EXTRA_ACTION_TYPE, 0L), title, content, customContent));
            break;
        default:
            break;
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt);
}
