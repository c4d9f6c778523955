/*
 * Handles "ORDER" push messages. For REFUND, it converts STATE through RefundStatus.fromStatus and
 * attaches merchant, order and status extras. The status then chooses the broadcast action and the
 * approved or rejected notification. For ORDER_CANCELLED, it broadcasts only the order id.
 */
package com.telvevex.supercanteen.module.message.service.impl;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.telvevex.supercanteen.common.utils.NotificationUtils;
import com.telvevex.supercanteen.module.message.service.MessageHandler;
import com.telvevex.supercanteen.module.order.domain.RefundStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderTaskMessageHandler extends MessageHandler
{
    private static final String ORDER_TAG = "ORDER";
    private static final String ACTION_TYPE = "ACTION_TYPE";
    private static final String REFUND = "REFUND";
    private static final String ORDER_CANCELLED = "ORDER_CANCELLED";

    @Override
    protected String processMessageTypeToken()
    {
        return ORDER_TAG;
    }

    @Override
    public void handleMessage(Context context, String title, String content)
    {
        try
        {
            JSONObject json = new JSONObject(content);
            String actionType = json.getString(ACTION_TYPE);
            if(REFUND.equals(actionType))
            {
                // All four fields are read before the intent is built, so a missing one throws and
                // nothing is shown or sent.
                RefundStatus status = RefundStatus.fromStatus(json.getInt("STATE"));
                int merchantId = json.getInt("MERCHANT_ID");
                String merchantName = json.getString("MERCHANT_NAME");
                String orderId = json.getString("ORDER_ID");
                Intent intent = new Intent();
                intent.putExtra("merchantId", merchantId);
                intent.putExtra("merchantName", merchantName);
                intent.putExtra("orderId", orderId);
                // The enum goes in as a Serializable extra, since Java enums implement
                // Serializable.
                intent.putExtra("status", status);
                switch (status)
                {
                    case APPROVED:
                        intent.setAction("com.telvevex.android.intent.action.refund.approved");
                        NotificationUtils.showRefundApprovedNotification(context, merchantId, merchantName);
                        break;
                    case REJECTED:
                        intent.setAction("com.telvevex.android.intent.action.refund.rejected");
                        NotificationUtils.showRefundRejectedNotification(context, merchantId, merchantName);
                        break;
                    // Any other status leaves the intent with no action and shows no notification;
                    // the intent is still sent below.
                    default:
                        break;
                }
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
                lbm.sendBroadcast(intent);
            }
            else if(ORDER_CANCELLED.equals(actionType))
            {
                // The order id is read first, so a missing ORDER_ID throws before any broadcast.
                String orderId = json.getString("ORDER_ID");
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
                Intent intent = new Intent();
                intent.setAction("com.telvevex.android.intent.action.order.cancelled");
                intent.putExtra("orderId", orderId);
                lbm.sendBroadcast(intent);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
