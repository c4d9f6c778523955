/*
 * Handles "NOTICE" push messages. For the STONE_ARRIVE action it sends a local broadcast with the
 * stone count and the acquire type, both as ints; no notification is shown. Other action types and
 * parse failures produce nothing beyond a stack trace.
 */
package com.telvevex.supercanteen.module.message.service.impl;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.telvevex.supercanteen.module.message.service.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeMessageHandler extends MessageHandler
{
    private static final String NOTICE_TOKEN = "NOTICE";
    private static final String ACTION_TYPE = "ACTION_TYPE";
    private static final String STONE_ARRIVE = "STONE_ARRIVE";
    private static final String STONES = "STONES";
    private static final String ACQUIRE_TYPE = "ACQUIRE_TYPE";

    @Override
    protected String processMessageTypeToken()
    {
        return NOTICE_TOKEN;
    }

    @Override
    public void handleMessage(Context context, String title, String content)
    {
        try
        {
            JSONObject json = new JSONObject(content);
            String actionType = json.getString(ACTION_TYPE);
            if(STONE_ARRIVE.equals(actionType))
            {
                Intent intent = new Intent();
                intent.setAction("com.telvevex.android.intent.action.stone.arrive");
                // Both ints are read before sending, so if either is missing the exception
                // prevents the broadcast entirely.
                intent.putExtra("stones", json.getInt(STONES));
                // The JSON key ACQUIRE_TYPE is sent under the extra name "type", which is the name
                // listeners read.
                intent.putExtra("type", json.getInt(ACQUIRE_TYPE));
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
