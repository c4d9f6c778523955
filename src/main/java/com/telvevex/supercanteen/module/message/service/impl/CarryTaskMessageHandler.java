/*
 * Handles "CARRY_TASK" push messages by branching on their ACTION_TYPE field. Grab, drop and
 * collar-meal actions copy task, order and grabbing-user fields into a local broadcast and also
 * post a system notification through NotificationUtils. "CREATED" and "NEW_PUBLISH" send only an
 * empty new-publish broadcast. Any missing or mistyped field throws JSONException, which ends
 * handling with a stack trace.
 */
package com.telvevex.supercanteen.module.message.service.impl;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.telvevex.supercanteen.common.utils.NotificationUtils;
import com.telvevex.supercanteen.module.message.service.MessageHandler;
import com.telvevex.supercanteen.module.user.domain.Gender;

import org.json.JSONException;
import org.json.JSONObject;

public class CarryTaskMessageHandler extends MessageHandler
{
    /**
     * Matched against the message's "TYPE" value by the receiver.
     */
    private static final String TOKEN = "CARRY_TASK";
    private static final String ACTION_TYPE = "ACTION_TYPE";
    private static final String GRAB = "GRAB";
    private static final String DROP = "DROP";

    @Override
    protected String processMessageTypeToken()
    {
        return TOKEN;
    }

    @Override
    public void handleMessage(Context context, String title, String content)
    {
        try
        {
            JSONObject json = new JSONObject(content);
            String actionType = json.getString(ACTION_TYPE);
            if(GRAB.equals(actionType))
            {
                Intent intent = new Intent();
                intent.setAction("com.telvevex.android.intent.action.grabbed.task");
                // Every field is read into the intent before the notification call, so a missing
                // field throws before anything is shown or sent.
                intent.putExtra("taskId", json.getString("TASK_ID"));
                intent.putExtra("orderId", json.getString("ORDER_ID"));
                intent.putExtra("grab_user_id", json.getString("GRAB_USER_ID"));
                intent.putExtra("grab_user_nickname", json.getString("GRAB_USER_NICKNAME"));
                // The gender code is sent as a raw int extra and also converted through
                // Gender.fromType for the notification text.
                intent.putExtra("grab_user_gender", json.getInt("GRAB_USER_GENDER"));
                Gender gender = Gender.fromType(json.getInt("GRAB_USER_GENDER"));
                NotificationUtils.showGrabCarryTaskNotification(context, json.getString("ORDER_ID"), json.getString("TASK_ID"), json.getString("GRAB_USER_ID"), json.getString("GRAB_USER_NICKNAME"), gender);
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
                lbm.sendBroadcast(intent);
            }
            else if(DROP.equals(actionType))
            {
                Intent intent = new Intent();
                intent.setAction("com.telvevex.android.intent.action.dropped.task");
                intent.putExtra("taskId", json.getString("TASK_ID"));
                intent.putExtra("orderId", json.getString("ORDER_ID"));
                intent.putExtra("grab_user_id", json.getString("GRAB_USER_ID"));
                intent.putExtra("grab_user_nickname", json.getString("GRAB_USER_NICKNAME"));
                intent.putExtra("grab_user_gender", json.getInt("GRAB_USER_GENDER"));
                Gender gender = Gender.fromType(json.getInt("GRAB_USER_GENDER"));
                NotificationUtils.showDropCarryTaskNotification(context, json.getString("ORDER_ID"), json.getString("TASK_ID"), json.getString("GRAB_USER_ID"), json.getString("GRAB_USER_NICKNAME"), gender);
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
                lbm.sendBroadcast(intent);
            }
            else if("COLLAR_MEAL".equals(actionType))
            {
                Intent intent = new Intent();
                // Collar-meal uses the same action as a dropped task, so dropped-task listeners
                // receive it too; this intent has no grab_user_id extra.
                intent.setAction("com.telvevex.android.intent.action.dropped.task");
                intent.putExtra("taskId", json.getString("TASK_ID"));
                intent.putExtra("orderId", json.getString("ORDER_ID"));
                intent.putExtra("grab_user_nickname", json.getString("GRAB_USER_NICKNAME"));
                intent.putExtra("grab_user_gender", json.getInt("GRAB_USER_GENDER"));
                Gender gender = Gender.fromType(json.getInt("GRAB_USER_GENDER"));
                NotificationUtils.showCarryTaskCollarMeal(context, json.getString("ORDER_ID"), json.getString("TASK_ID"), json.getString("GRAB_USER_NICKNAME"), gender);
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
                lbm.sendBroadcast(intent);
            }
            else if("CREATED".endsWith(actionType))
            {
                // Both this branch and NEW_PUBLISH send the same action with no extras.
                Intent intent = new Intent("com.telvevex.android.intent.action.carrytask.new.publish");
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
                lbm.sendBroadcast(intent);
            }
            else if("NEW_PUBLISH".equals(actionType))
            {
                Intent intent = new Intent();
                intent.setAction("com.telvevex.android.intent.action.carrytask.new.publish");
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
                lbm.sendBroadcast(intent);
            }
        }
        catch (JSONException e)
        {
            // Parse failures only print a stack trace; unmatched action types fall through every
            // branch and do nothing.
            e.printStackTrace();
        }
    }
}
