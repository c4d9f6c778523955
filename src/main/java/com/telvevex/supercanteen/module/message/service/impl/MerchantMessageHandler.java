/*
 * Handles "MERCHANT" push messages. Only the OUT_OF_BUSSINESS action is acted on: it sends an
 * in-app local broadcast with the merchant's id and name, and shows no notification. Every other
 * action type is ignored.
 */
package com.telvevex.supercanteen.module.message.service.impl;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.telvevex.supercanteen.module.message.service.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantMessageHandler extends MessageHandler
{
    private static final String MERCHANT_TOKEN = "MERCHANT";
    private static final String ACTION_TYPE = "ACTION_TYPE";
    private static final String OUT_OF_BUSSINESS = "OUT_OF_BUSSINESS";

    @Override
    protected String processMessageTypeToken()
    {
        return MERCHANT_TOKEN;
    }

    @Override
    public void handleMessage(Context context, String title, String content)
    {
        try
        {
            JSONObject json = new JSONObject(content);
            String actionType = json.getString(ACTION_TYPE);
            if(OUT_OF_BUSSINESS.equals(actionType))
            {
                Intent intent = new Intent();
                intent.setAction("com.telvevex.android.intent.action.merchant.outofbussiness");
                // MERCHANT_ID is read as an int; a missing or non-numeric value throws before the
                // broadcast, so nothing is sent.
                intent.putExtra("merchantId", json.getInt("MERCHANT_ID"));
                intent.putExtra("merchantName", json.getString("MERCHANT_NAME"));
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
                // LocalBroadcastManager delivers only to receivers registered inside this app's
                // process.
                lbm.sendBroadcast(intent);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
