/*
 * Handles "SHARE" push messages. For the PROFIT_ARRIVE action it posts a notification with the
 * user id and the profit amount, then sends a local broadcast carrying the profit as a double.
 * Other action types are ignored, and parse failures only print a stack trace.
 */
package com.telvevex.supercanteen.module.message.service.impl;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.telvevex.supercanteen.common.utils.NotificationUtils;
import com.telvevex.supercanteen.module.message.service.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareMessageHandler extends MessageHandler
{
    private static final String SHARE_TOKEN = "SHARE";
    /**
     * Holds the same JSON key, "ACTION_TYPE", that the other handlers read.
     */
    private static final String ACTION_TYPES = "ACTION_TYPE";
    private static final String PROFIT_ARRIVE = "PROFIT_ARRIVE";

    @Override
    protected String processMessageTypeToken()
    {
        return SHARE_TOKEN;
    }

    @Override
    public void handleMessage(Context context, String title, String content)
    {
        try
        {
            JSONObject json = new JSONObject(content);
            String actionType = json.getString(ACTION_TYPES);
            if(PROFIT_ARRIVE.equals(actionType))
            {
                Intent intent = new Intent();
                intent.setAction("com.telvevex.android.intent.action.share_profit.arrive");
                // The profit is read as a double, so an integer such as 5 arrives as 5.0.
                intent.putExtra("profit", json.getDouble("PROFIT"));
                // USER_ID is used only for the notification and is not put in the broadcast; if it
                // is missing, the throw comes before both the notification and the broadcast.
                NotificationUtils.showShareProfitNotification(context, json.getString("USER_ID"), json.getDouble("PROFIT"));
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
                lbm.sendBroadcast(intent);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
