/*
 * Posts status-bar notifications for refund results, carry-task events and share profit. Each show
 * method builds an Intent for the screen to open, wraps it in a PendingIntent, writes the message
 * and passes both to showNotification with a seed string. showNotification turns the seed into a
 * notification id through getNotifyIdInt, so a later notice with the same seed replaces the
 * earlier one on screen. The NotificationManager and the id table are static and shared by all
 * callers.
 */
package com.telvevex.supercanteen.common.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.module.order.ui.CarryTaskDetailUI;
import com.telvevex.supercanteen.module.order.ui.MyEarnings;
import com.telvevex.supercanteen.module.user.domain.Gender;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * {@link android.app.NotificationManager#notify(int, Notification)} 中的第一个参数 notifyId 来源于此类。
 * <p>
 * 同一个 seed 始终对应同一个 notifyId，新的 notifyId 由 {@link AtomicInteger} 计数生成。
 *
 */
public class NotificationUtils {
    /**
     * Fetched once when the class loads, so the application object must exist before any method
     * here runs.
     */
    private static NotificationManager mNotificationManager = (NotificationManager) SuperCanteenApplication
            .getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

    private static AtomicInteger sCounter = new AtomicInteger(1);

    /**
     * Map: key -- notification sender id, value -- notification id has assigned.
     */
    private static final HashMap<String, Integer> sNotifyIdMapping = new HashMap<String, Integer>();

    /**
     * Seeds get ids in order of first use: "42" gets 1, "abc" gets 2, and "42" again gets 1.
     * Entries are never removed, so the table grows with each distinct seed.
     */
    private static int getNotifyIdInt(String seed) {
        Integer from = sNotifyIdMapping.get(seed);
        if (from == null) {
            sNotifyIdMapping.put(seed, from = sCounter.getAndAdd(1));
        }
        return from.intValue();
    }

    /**
     * 商家通过了退款申请
     */
    public static void showRefundApprovedNotification(Context context, int merchantId, String merchantName) {
        Intent i = new Intent();
        i.setClass(context, MainUI.class);
        i.setAction("com.telvevex.android.intent.action.order.refund.status");
        i.putExtra("merchantId", merchantId);
        i.putExtra("merchantName", merchantName);
        // With CLEAR_TOP and SINGLE_TOP, if the screen is already in the task, the activities
        // above it close and the existing instance receives the intent instead of a new one being
        // created.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT cancels an earlier PendingIntent for an equal Intent, and extras are
        // not part of that equality. An older notice's tap action stops working, and only the
        // newest extras are delivered.
        PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

        String message = "商家“".concat(merchantName).concat("”通过了您的退款申请，退款已转入“账户余额”");
        // The seed is the merchant id, so approved and rejected notices for one merchant share an
        // id and the newer one replaces the older.
        showNotification(context, pi, message, String.valueOf(merchantId));
    }

    /**
     * 商家拒绝了退款申请
     */
    public static void showRefundRejectedNotification(Context context, int merchantId, String merchantName) {
        Intent i = new Intent();
        i.setClass(context, MainUI.class);
        i.setAction("com.telvevex.android.intent.action.order.refund.status");
        i.putExtra("merchantId", merchantId);
        i.putExtra("merchantName", merchantName);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

        String message = "商家“".concat(merchantName).concat("”拒绝了您的退款申请");
        showNotification(context, pi, message, String.valueOf(merchantId));
    }

    /**
     * 亲，您的捎带任务已被“某人”领取。
     */
    public static void showGrabCarryTaskNotification(Context context, String orderId, String taskNumber,
                                                     String grabUserId, String grabUsername, Gender gender) {
        Intent i = new Intent();
        i.setClass(context, CarryTaskDetailUI.class);
        i.putExtra("order_id", orderId);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

        // "%" in the name is doubled because the message is then used as a format string: "A%b"
        // becomes "A%%b" and prints back as "A%b", while the trailing %s takes the honorific.
        String message = "亲，您的捎带任务已被“".concat(grabUsername.replace("%", "%%")).concat("”%s领取。");
        // MALE fills %s with "哥哥", FEMALE with "妹妹", and any other value with nothing. A null
        // gender throws NullPointerException.
        switch (gender) {
            case MALE:
                message = String.format(message, "哥哥");
                break;

            case FEMALE:
                message = String.format(message, "妹妹");
                break;

            default:
                message = String.format(message, "");
                break;
        }
        // The seed is taskNumber, so repeat notices for it replace each other.
        showNotification(context, pi, message, taskNumber);
    }

    /**
     * 您获得分享收益 *.** 元
     */
    public static void showShareProfitNotification(Context context, String uid, double profit) {
        Intent i = new Intent();
        i.setClass(context, MainUI.class);
        // This second setClass overrides the first, so the tap opens MyEarnings.
        i.setClass(context, MyEarnings.class);
        i.putExtra("profit", profit);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        // Rounded to two decimals: 3.456 shows as 3.46.
        String message = String.format("您获得分享收益%.2f元", profit);
        showNotification(context, pi, message, uid);
    }

    /**
     * 亲，“快递员”姐姐放弃了您的捎带任务。
     */
    public static void showDropCarryTaskNotification(Context context, String orderUid, String taskId, String grabUserId, String grabUsername, Gender gender) {
        Intent i = new Intent();
        i.setClass(context, CarryTaskDetailUI.class);
        i.putExtra("order_id", orderUid);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

        // Same escaping and honorific rule as showGrabCarryTaskNotification.
        String message = "亲，“".concat(grabUsername.replace("%", "%%")).concat("”%s放弃了您的捎带任务。");
        switch (gender) {
            case MALE:
                message = String.format(message, "哥哥");
                break;

            case FEMALE:
                message = String.format(message, "妹妹");
                break;

            default:
                message = String.format(message, "");
                break;
        }
        showNotification(context, pi, message, taskId);
    }

    /**
     * “快递员”姐姐已帮您打餐，正在赶来的路上。
     */
    public static void showCarryTaskCollarMeal(Context context, String orderId, String taskId, String grabUsername, Gender gender) {
        Intent i = new Intent();
        i.setClass(context, CarryTaskDetailUI.class);
        i.putExtra("order_id", orderId);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

        String message = "“".concat(grabUsername.replace("%", "%%")).concat("”%s已帮您打餐，正在赶来的路上。");
        switch (gender) {
            case MALE:
                message = String.format(message, "哥哥");
                break;

            case FEMALE:
                message = String.format(message, "妹妹");
                break;

            default:
                message = String.format(message, "");
                break;
        }
        showNotification(context, pi, message, taskId);
    }

    /**
     * 显示一条状态栏通知
     *
     * @param context Your application's context
     * @param pi      The PendingIntent to start while open notification
     * @param message The notification's content text
     * @param seed    To get an integer id
     */
    public static void showNotification(Context context, PendingIntent pi, String message, String seed) {
        // Takes the icon, the ticker text shown briefly in the status bar, and the current time as
        // the notice's timestamp.
        Notification notification = new Notification(R.drawable.app_icon, "消息提示", System.currentTimeMillis());
        // AUTO_CANCEL removes the notice once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        // Assigning defaults replaces any earlier value. DEFAULT_LIGHTS together with
        // FLAG_SHOW_LIGHTS uses the device's default light, and DEFAULT_SOUND plays the default
        // sound.
        notification.defaults = Notification.DEFAULT_LIGHTS
                | Notification.DEFAULT_SOUND;

        CharSequence contentText = message;
        // Sets the title and body; pi is sent when the notice is tapped.
        notification.setLatestEventInfo(context, "消息提醒", contentText, pi);
        // An id that is already showing is updated in place rather than added again.
        mNotificationManager.notify(getNotifyIdInt(seed), notification);
    }
}
