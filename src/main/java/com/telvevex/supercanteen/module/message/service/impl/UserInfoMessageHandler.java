/*
 * Handles "USER_INFO" push messages. For the BALANCE_CHANGE action it sends an in-app local
 * broadcast with no extras; no other field of the message is read and no notification is shown.
 * Other action types do nothing.
 */
package com.telvevex.supercanteen.module.message.service.impl;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.telvevex.supercanteen.module.message.service.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoMessageHandler extends MessageHandler
{
    private static final String USER_INFO_TOKEN = "USER_INFO";
    private static final String ACTION_TYPE = "ACTION_TYPE";
    private static final String BALANCE_CHANGE = "BALANCE_CHANGE";

    @Override
    protected String processMessageTypeToken()
    {
        return USER_INFO_TOKEN;
    }

    @Override
    public void handleMessage(Context context, String title, String content)
    {
        try
        {
            JSONObject json = new JSONObject(content);
            String actionType = json.getString(ACTION_TYPE);
            if(BALANCE_CHANGE.equals(actionType))
            {
                // The intent carries only its action, so listeners learn that the balance changed
                // but not its new value.
                Intent intent = new Intent();
                intent.setAction("com.telvevex.android.intent.action.balance.change");
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
                lbm.sendBroadcast(intent);
            }
        } catch (JSONException e) {
            // Malformed content or a missing ACTION_TYPE only prints a stack trace.
            e.printStackTrace();
        }
    }
}
