/*
 * Receives callbacks from the XG push SDK base receiver and routes them. Text messages are parsed
 * as JSON, and their "TYPE" field selects a MessageHandler from its static registry, which then
 * gets the title and the raw content. Tag set and delete results go to XGTagManager as success or
 * failure for the tag name. Notification click and unregister callbacks build a status text and
 * pass it to show, whose body is empty.
 */
package com.telvevex.supercanteen.module.message.receiver;

import android.content.Context;
import android.util.Log;

import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.module.main.service.XGTagManager;
import com.telvevex.supercanteen.module.message.service.MessageHandler;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends XGPushBaseReceiver {
	public static final String LogTag = "MessageReceiver";

	// 通知被展示
	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult notifiShowedRlt) {
		Log.e(LogTag, notifiShowedRlt.toString());
	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {
		// A null context ends the callback before any text is built.
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "反注册成功";
		} else {
			text = "反注册失败" + errorCode;
		}
		show(context, text);
	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
		if (context == null) {
			return;
		}
		// Error code 0 is taken as success; any other code, including negatives, is reported as a
		// failure for the same tag name.
		if (errorCode == 0) {
			XGTagManager.notifyTagSetSuccess(tagName);
		} else {
			XGTagManager.notifyTagSetFailure(tagName);
		}
	}

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
		if (context == null) {
			return;
		}
		if (errorCode == 0) {
			XGTagManager.notifyTagDeleteSuccess(tagName);
		} else {
			XGTagManager.notifyTagDeleteFailure(tagName);
		}
	}

	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult message) {
		if (context == null || message == null) {
			return;
		}
		String text = "";
		// Action type 0 yields the "opened" text and 2 the "cleared" text; any other value leaves
		// the text empty.
		if (message.getActionType() == 0L) {
			// 通知在通知栏被点击启动应用事件
			text = "通知被打开 :" + message;
		} else if (message.getActionType() == 2L) {
			// 通知被清除事件
			text = "通知被清除 :" + message;
		}
		// The toast is shown for every action type, before the custom content is looked at.
		ToastUtil.toast(context, "广播接收到通知被点击:" + message.toString());
		// 获取自定义key-value
		String customContent = message.getCustomContent();
		// Custom content is optional JSON; only a non-null "key" field is logged. A parse error
		// prints a stack trace, and show still runs afterwards.
		if (customContent != null && customContent.length() != 0) {
			try {
				JSONObject obj = new JSONObject(customContent);
				if (!obj.isNull("key")) {
					String value = obj.getString("key");
					Log.d(LogTag, "get custom value:" + value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		show(context, text);
	}

	@Override
	public void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult message) {
	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
        // The content is parsed here only to read "TYPE"; the chosen handler parses the same
        // content again itself. Non-JSON content or a missing "TYPE" throws JSONException, so the
        // message is dropped with a stack trace.
        try {
            String jsonStr = message.getContent();
            JSONObject json = new JSONObject(jsonStr);
            String messageType = json.getString("TYPE");
            MessageHandler messageHandler = MessageHandler.getMessageHandler(messageType);
            // Lookup gives null for an unknown type, or for a type whose handler has not been
            // constructed yet, because the registry is filled in the handler constructor.
            if (messageHandler == null) {
                Log.e(LogTag, "cannot handle message:" + message.toString());
            } else {
                messageHandler.handleMessage(context, message.getTitle(), message.getContent());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}

	/**
	 * Empty body: the texts passed in are neither displayed nor logged.
	 */
	private void show(Context context, String text) {
	}
}
