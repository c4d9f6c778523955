/*
 * Push messages are turned by the app into status-bar notifications, and these tests follow the
 * notifications to the screens they open. push sends the same broadcast the push library would,
 * and notifications lists what the shadowed NotificationManager holds. tap waits for exactly one
 * notification, checks its text and returns the intent its content PendingIntent wraps. The tests
 * cover an approved refund that opens MainUI's orders tab and a grabbed carry task that opens its
 * detail. They also check that a task's drop notice replaces its grab notice and that a refund
 * still in progress posts nothing.
 */
package com.telvevex.supercanteen.module.message.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.module.order.ui.CarryTaskDetailUI;
import com.tencent.android.tpush.XGPushBaseReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Push messages that end in a status-bar notification, and the screens the notifications open. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /** Hands a text message to the app's receiver as the push service does. */
    static void push(String content) {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(app.getPackageName());
        push.putExtra(XGPushBaseReceiver.EXTRA_TYPE, XGPushBaseReceiver.TYPE_TEXT_MESSAGE);
        push.putExtra(XGPushBaseReceiver.EXTRA_CONTENT, content);
        app.sendBroadcast(push);
    }

    static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** Waits for the one notification and returns the intent tapping it starts. */
    static Intent tap(String text) throws Exception {
        // Exactly one notification is awaited, so each test relies on starting with none posted.
        TestBackend.idleUntil(() -> notifications().size() == 1);
        Notification notification = notifications().get(0);
        assertEquals(text, shadowOf(notification).getContentText().toString());
        // isActivity confirms the PendingIntent starts an activity, so the saved intent can be
        // used to build or re-deliver to one.
        assertTrue(shadowOf(notification.contentIntent).isActivity());
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void refundResultOpensTheOrdersTab() throws Exception {
        // The controller is kept so the test can deliver a new intent to the running MainUI and
        // tear it down at the end.
        ActivityController<MainUI> controller = Robolectric.buildActivity(MainUI.class,
                shadowOf(TestBackend.login("13933330051", "secret1")).getNextStartedActivity()).setup();
        MainUI main = controller.get();
        TestBackend.settle();
        List<Intent> rebroadcast = new ArrayList<Intent>();
        // A refund push is also expected to be rebroadcast locally under the refund-status action,
        // which this receiver counts.
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                rebroadcast.add(intent);
            }
        }, new IntentFilter("com.telvevex.android.intent.action.order.refund.status"));

        // STATE 1 yields the approval text below; the last test sends STATE 0 and expects no
        // notification.
        push("{\"TYPE\":\"ORDER\",\"ACTION_TYPE\":\"REFUND\",\"STATE\":1,\"MERCHANT_ID\":101,"
                + "\"MERCHANT_NAME\":\"东一面馆\",\"ORDER_ID\":\"O1001\"}");
        Intent intent = tap("商家“东一面馆”通过了您的退款申请，退款已转入“账户余额”");

        // MainUI is single-top: the running one gets the intent and shows the orders tab.
        assertEquals(MainUI.class.getName(), intent.getComponent().getClassName());
        // newIntent hands the tapped intent to the existing activity instead of building a second
        // one.
        controller.newIntent(intent);
        TestBackend.idleUntil(() -> main.isCurrentPage(4) && rebroadcast.size() == 1);
        // Closed here, as its orders pager would otherwise go on laying out in the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void grabbedCarryTaskOpensItsDetail() throws Exception {
        TestBackend.openMain("13933330052", "secret1");
        String publisher = TestBackend.userId();
        TestBackend.recharge(publisher, "R10");
        TestBackend.setPayPassword(publisher, "secret1", "654321");
        // A paid order is needed before a carry task can be published on it.
        String orderId = TestBackend.addOrder(publisher, 101, "LUNCH", "10102", 1);
        TestBackend.payOrder(publisher, "654321", orderId);
        // The task is published directly on the backend, and its id is read from RESULT.TASK_ID.
        String taskId = TestBackend.post("/order/user/publishCarryTask.action", "{\"CARRY_TASK\":{\"PUBLISH_USER\":"
                + "{\"USER_ID\":\"" + publisher + "\"},\"ORDER_ID\":\"" + orderId + "\",\"ADDRESS\":\"韵苑12栋\","
                + "\"MSISDN\":\"13933330052\",\"STONE\":2,\"REQUIRE_GENDER\":\"UNKNOWN\"}}")
                .getAsJsonObject("RESULT").get("TASK_ID").getAsString();
        String grabber = TestBackend.register("13933330053", "secret1").getUserId();
        // The grab must succeed, which the backend signals with RESULT_CODE "0", before the push
        // is sent.
        assertEquals("0", TestBackend.post("/order/user/grabCarryTask.action", "{\"USER_ID\":\"" + grabber
                + "\",\"TASK_ID\":\"" + taskId + "\"}").get("RESULT_CODE").getAsString());

        push("{\"TYPE\":\"CARRY_TASK\",\"ACTION_TYPE\":\"GRAB\",\"TASK_ID\":\"" + taskId + "\",\"ORDER_ID\":\""
                + orderId + "\",\"GRAB_USER_ID\":\"" + grabber + "\",\"GRAB_USER_NICKNAME\":\"同学0053\","
                + "\"GRAB_USER_GENDER\":1}");
        // With GRAB_USER_GENDER 1 the text calls the grabber 哥哥; the last test sends 2 and gets
        // 妹妹.
        Intent intent = tap("亲，您的捎带任务已被“同学0053”哥哥领取。");

        CarryTaskDetailUI detail = Robolectric.buildActivity(CarryTaskDetailUI.class, intent).setup().get();
        TextView grabbedBy = (TextView) detail.findViewById(R.id.grab_username);
        TestBackend.idleUntil(() -> grabbedBy.getText().toString().contains("同学0053"));
    }

    @Test
    public void aTasksLaterNoticeReplacesItsEarlierOneAndARefundInProgressNotifiesNothing() throws Exception {
        // The shared prefix leaves ACTION_TYPE open, so the GRAB and DROP messages differ only in
        // their action.
        String task = "{\"TYPE\":\"CARRY_TASK\",\"TASK_ID\":\"T77\",\"ORDER_ID\":\"O77\",\"GRAB_USER_ID\":\"10009\","
                + "\"GRAB_USER_NICKNAME\":\"小红\",\"GRAB_USER_GENDER\":2,\"ACTION_TYPE\":";
        push(task + "\"GRAB\"}");
        tap("亲，您的捎带任务已被“小红”妹妹领取。");
        push(task + "\"DROP\"}");
        // The drop notice must replace the grab notice for the same task rather than add a second
        // one, which the size check below confirms.
        TestBackend.idleUntil(() -> shadowOf(notifications().get(0)).getContentText().toString().contains("放弃"));
        assertEquals("亲，“小红”妹妹放弃了您的捎带任务。", shadowOf(notifications().get(0)).getContentText().toString());
        assertEquals(1, notifications().size());

        push("{\"TYPE\":\"ORDER\",\"ACTION_TYPE\":\"REFUND\",\"STATE\":0,\"MERCHANT_ID\":101,"
                + "\"MERCHANT_NAME\":\"东一面馆\",\"ORDER_ID\":\"O1001\"}");
        // Since nothing should appear, the test idles for a fixed 500 ms of wall-clock time
        // instead of waiting on a condition.
        long end = System.currentTimeMillis() + 500;
        TestBackend.idleUntil(() -> System.currentTimeMillis() > end);
        assertEquals(1, notifications().size());
    }
}
