/*
 * Runs carry tasks through the real screens under Robolectric, and does by direct JSON posts the
 * setup steps that no screen under test owns. tab opens MainUI from the intent the login started,
 * waits for the home list and switches tab; the tests use tab 4 for the order pages and tab 1 for
 * the task square. square polls the nested fragments until a page of the wanted type shows a given
 * task, and taskRow and position find that task in the page's adapter. The MainUI controller is
 * kept in a field so the @After step can tear it down after each test.
 */
package com.telvevex.supercanteen.module.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest.ParseType;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.module.order.domain.CarryTask;
import com.telvevex.supercanteen.module.order.domain.CarryTaskStatus;
import com.telvevex.supercanteen.module.order.domain.LoadCarryTaskRequest;
import com.telvevex.supercanteen.module.order.ui.CarryTaskListUI;
import com.telvevex.supercanteen.module.order.ui.CarrytaskLeaveWordsUI;
import com.telvevex.supercanteen.module.order.ui.CollarMealForCarryTaskUI;
import com.telvevex.supercanteen.module.order.ui.GrabbedCarryTaskListUI;
import com.telvevex.supercanteen.module.order.ui.NotCollaredOrderListUI;
import com.telvevex.supercanteen.module.order.ui.NotGrabbedCarryTaskListUI;
import com.telvevex.supercanteen.module.order.ui.PublishCarryTaskUI;
import com.telvevex.supercanteen.module.order.ui.QRCodeUI;
import com.telvevex.supercanteen.module.user.domain.LoadAccountStonesRequest;
import com.telvevex.supercanteen.module.user.ui.LoginUI;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Carry tasks through the screens: publish for an order, grab and give up on the square, pick up, confirm, cancel. */
@RunWith(RobolectricTestRunner.class)
public class CarryTaskUITest {

    /**
     * Set only by tab; it stays null in a test that never calls tab, which closeMain checks.
     */
    private ActivityController<MainUI> mMain;

    @After
    public void closeMain() {
        // The task and order pages register their handlers in static registries until destroyed.
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
    }

    /** MainUI after the login, once its home list has loaded, switched to one of its tabs. */
    MainUI tab(LoginUI login, int tab) throws Exception {
        // MainUI is built from the intent the login screen started, as the app would open it.
        mMain = Robolectric.buildActivity(MainUI.class, shadowOf(login).getNextStartedActivity()).setup();
        MainUI main = mMain.get();
        ListView merchants = (ListView) main.findViewById(R.id.pull_to_refresh);
        // More than two rows is taken as a sign that the home list has loaded.
        TestBackend.idleUntil(() -> merchants.getAdapter().getCount() > 2);
        TestBackend.settle();
        ((ViewGroup) main.findViewById(R.id.tabindicator)).getChildAt(tab).performClick();
        // Idling the main looper runs the work the tab click posted, so the new tab's fragments
        // exist when the method returns.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The list of a square page once it shows the task (any list when the task is null). */
    static ListView square(MainUI main, Class<? extends CarryTaskListUI> type, String taskId) throws Exception {
        // A one-slot array lets the polling lambda store the list, since a captured local must be
        // effectively final.
        ListView[] list = new ListView[1];
        TestBackend.idleUntil(() -> {
            // Every top-level fragment's child fragments are searched again on each poll, because
            // the square pages are child fragments that may attach only after a later idle; the
            // last match wins.
            for (Fragment square : main.getSupportFragmentManager().getFragments()) {
                if (square != null && square.getChildFragmentManager().getFragments() != null) {
                    for (Fragment f : square.getChildFragmentManager().getFragments()) {
                        if (type.isInstance(f) && f.getView() != null) {
                            list[0] = (ListView) f.getView().findViewById(R.id.pull_to_refresh);
                        }
                    }
                }
            }
            // With a null taskId any found list ends the wait; otherwise the task's row must be
            // there too.
            return list[0] != null && (taskId == null || taskRow(list[0], taskId) != null);
        });
        return list[0];
    }

    /** The row of a task in a square list, or null. */
    static View taskRow(ListView list, String taskId) {
        int i = position(list, taskId);
        // getView with a null convertView builds a fresh row from the adapter each time, so the
        // row follows the adapter's current data whether or not the list has laid it out.
        return i < 0 ? null : list.getAdapter().getView(i, null, list);
    }

    /** The position of a task in a square list, or -1. */
    static int position(ListView list, String taskId) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Items that aren't a CarryTask are skipped, and the first matching id wins.
            if (item instanceof CarryTask && taskId.equals(((CarryTask) item).getTaskId())) {
                return i;
            }
        }
        return -1;
    }

    /** A paid lunch order of the user's, with a carry task for 2 stones paid from the system's gift. */
    static String[] paidOrderWithTask(String userId) throws Exception {
        TestBackend.recharge(userId, "R10");
        TestBackend.setPayPassword(userId, "secret1", "654321");
        // The order comes from merchant 201, the merchant id that post sends with a pickup.
        String orderId = TestBackend.addOrder(userId, 201, "LUNCH", "20102", 1);
        TestBackend.payOrder(userId, "654321", orderId);
        // The stone gift is recorded before publishing so that the user's stones cover the 2-stone
        // reward; without it the reward would become a fee and the task would stay unpaid and off
        // the square, as CarryTaskRulesTest shows.
        TestBackend.post("/student/getSystemStoneRecord.action", "{\"userId\":\"" + userId + "\"}");
        JsonObject task = TestBackend.post("/order/user/publishCarryTask.action", "{\"CARRY_TASK\":{\"PUBLISH_USER\":"
                + "{\"USER_ID\":\"" + userId + "\"},\"ORDER_ID\":\"" + orderId + "\",\"ADDRESS\":\"韵苑12栋\","
                + "\"MSISDN\":\"13700000000\",\"STONE\":2,\"REQUIRE_GENDER\":\"UNKNOWN\"}}").getAsJsonObject("RESULT");
        // Index 0 holds the order id and index 1 the task id.
        return new String[] {orderId, task.get("TASK_ID").getAsString()};
    }

    static void post(String path, String userId, String taskId) throws Exception {
        // One body carries user, task and merchant 201, so the same call serves both the grab and
        // the pickup endpoints; a result code other than "0" fails the test.
        assertEquals("0", TestBackend.post(path, "{\"USER_ID\":\"" + userId + "\",\"TASK_ID\":\"" + taskId
                + "\",\"MERCHANT_ID\":201}").get("RESULT_CODE").getAsString());
    }

    static CarryTask task(String userId, String orderId) throws Exception {
        LoadCarryTaskRequest request = new LoadCarryTaskRequest();
        request.setUserId(userId);
        request.setOrderId(orderId);
        // The task is looked up by its order id as the given user; the grab test reads it as the
        // publisher to see who holds it.
        return TestBackend.send(request, ParseType.SINGLE_OBJECT).object;
    }

    static int stones(String userId) throws Exception {
        LoadAccountStonesRequest request = new LoadAccountStonesRequest();
        request.setUserId(userId);
        return TestBackend.<Integer>send(request, ParseType.PRIMITIVE).object;
    }

    @Test
    public void taskIsPublishedForAPaidOrderWithLeaveWordsAndCancelled() throws Exception {
        LoginUI login = TestBackend.login("13700000501", "secret1");
        String userId = OrderListUITest.payingUser("13700000501");
        String orderId = TestBackend.addOrder(userId, 101, "LUNCH", "10102", 1);
        TestBackend.payOrder(userId, "654321", orderId);
        MainUI main = tab(login, 4);
        // The stones are waited on until they reach 5, so the later counts start from a known
        // value.
        TestBackend.idleUntil(() -> stones(userId) == 5);

        ListView orders = OrderListUITest.page(main, NotCollaredOrderListUI.class, orderId);
        OrderListUITest.row(orders, orderId).findViewById(R.id.publish_carry_task).performClick();
        PublishCarryTaskUI publish = OrderListUITest.next(main, PublishCarryTaskUI.class);
        TextView stones = (TextView) publish.findViewById(R.id.stones);
        // The reward field starts at 1, and the buttons are touched only after it shows.
        TestBackend.idleUntil(() -> "1".equals(stones.getText().toString()));
        ((EditText) publish.findViewById(R.id.address)).setText("紫菘公寓3栋");
        publish.findViewById(R.id.told_words).performClick();
        Intent toWords = shadowOf(publish).getNextStartedActivityForResult().intent;
        CarrytaskLeaveWordsUI words = Robolectric.buildActivity(CarrytaskLeaveWordsUI.class, toWords).setup().get();
        ((EditText) words.findViewById(R.id.leavewords)).setText("放门口就好");
        words.findViewById(R.id.sure).performClick();
        // Robolectric doesn't carry a result between activities built on their own, so the
        // leave-words result is handed to the publish page by hand.
        shadowOf(publish).receiveResult(toWords, shadowOf(words).getResultCode(), shadowOf(words).getResultIntent());
        // Add makes 2 and subtract makes 1; a second subtract stays at 1, so the reward can't drop
        // below 1, and the last add sets the 2 that is published.
        publish.findViewById(R.id.add_stone_indicator).performClick();
        publish.findViewById(R.id.subtract_stone_indicator).performClick();
        publish.findViewById(R.id.subtract_stone_indicator).performClick();
        assertEquals("1", stones.getText().toString());
        publish.findViewById(R.id.add_stone_indicator).performClick();
        publish.findViewById(R.id.publish).performClick();

        TestBackend.idleUntil(() -> {
            // Advancing the looper clock by 100 ms on each poll lets delayed posts run until the
            // page finishes after the publish reply.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return publish.isFinishing();
        });
        CarryTask task = task(userId, orderId);
        assertEquals("放门口就好", task.getWords());
        assertEquals("紫菘公寓3栋", task.getAddress());
        assertEquals(2, task.getStones());
        assertEquals(CarryTaskStatus.WAIT_TO_DELIVER, task.getStatus());
        // 5 stones less the 2-stone reward leaves 3, and no fee is charged.
        assertEquals(3, stones(userId));

        // The order's row is now a carry-task row; cancelling turns it back and returns the stones.
        View row = OrderListUITest.row(orders, orderId);
        assertEquals(View.VISIBLE, row.findViewById(R.id.carry_indicator).getVisibility());
        row.findViewById(R.id.cancel_carry_task).performClick();
        // The row gets its publish button back once the cancel lands, and the stones return to 5.
        TestBackend.idleUntil(() -> OrderListUITest.row(orders, orderId).findViewById(R.id.publish_carry_task) != null);
        assertEquals(5, stones(userId));
    }

    @Test
    public void taskIsGrabbedGivenUpAndGrabbedAgainOnTheSquare() throws Exception {
        String publisher = TestBackend.register("13700000502", "secret1").getUserId();
        String[] ids = paidOrderWithTask(publisher);
        String orderId = ids[0];
        String taskId = ids[1];
        LoginUI login = TestBackend.login("13700000503", "secret1");
        String grabber = TestBackend.userId();
        MainUI main = tab(login, 1);
        TextView title = (TextView) main.findViewById(R.id.title);
        // The square's title is waited on as the sign that the square has loaded for this user.
        TestBackend.idleUntil(() -> "捎带金:5元".equals(title.getText().toString()));

        ListView notGrabbed = square(main, NotGrabbedCarryTaskListUI.class, taskId);
        View row = taskRow(notGrabbed, taskId);
        assertEquals("韵苑12栋", ((TextView) row.findViewById(R.id.address)).getText().toString());
        row.findViewById(R.id.grabtask).performClick();
        // A grab takes the row off the ungrabbed page; the grabbed page is opened by its button
        // and must show the task.
        TestBackend.idleUntil(() -> taskRow(notGrabbed, taskId) == null);
        main.findViewById(R.id.grabbed_carrytask).performClick();
        ListView grabbed = square(main, GrabbedCarryTaskListUI.class, taskId);
        assertEquals(grabber, task(publisher, orderId).getGrabUser().getUserId());

        taskRow(grabbed, taskId).findViewById(R.id.give_up).performClick();
        // Giving up moves the task back: it leaves the grabbed page, shows again on the ungrabbed
        // one, and the task names no grabber.
        TestBackend.idleUntil(() -> taskRow(grabbed, taskId) == null && taskRow(notGrabbed, taskId) != null);
        assertNull(task(publisher, orderId).getGrabUser());
        taskRow(notGrabbed, taskId).findViewById(R.id.grabtask).performClick();
        // The same task can be grabbed again after a give-up.
        TestBackend.idleUntil(() -> taskRow(grabbed, taskId) != null);
    }

    @Test
    public void squarePicksUpANewlyPublishedTaskFromItsPush() throws Exception {
        LoginUI login = TestBackend.login("13700000508", "secret1");
        MainUI main = tab(login, 1);
        ListView notGrabbed = square(main, NotGrabbedCarryTaskListUI.class, null);
        // Settling after the first load means the list has not seen the task published below, so
        // only the push can bring it in.
        TestBackend.settle();

        String publisher = TestBackend.register("13700000509", "secret1").getUserId();
        String taskId = paidOrderWithTask(publisher)[1];
        // The push carries no task id; the page loads again on it, and the new task then shows.
        TestBackend.push("{\"TYPE\":\"CARRY_TASK\",\"ACTION_TYPE\":\"NEW_PUBLISH\"}");
        TestBackend.idleUntil(() -> taskRow(notGrabbed, taskId) != null);
    }

    @Test
    public void grabberPicksTheMealUpWithTheTasksQrCode() throws Exception {
        String publisher = TestBackend.register("13700000504", "secret1").getUserId();
        String[] ids = paidOrderWithTask(publisher);
        LoginUI login = TestBackend.login("13700000505", "secret1");
        String grabber = TestBackend.userId();
        // The task is grabbed through the backend before MainUI opens, so the grabbed page lists
        // it on its first load.
        post("/order/user/grabCarryTask.action", grabber, ids[1]);
        MainUI main = tab(login, 1);
        main.findViewById(R.id.grabbed_carrytask).performClick();
        ListView grabbed = square(main, GrabbedCarryTaskListUI.class, ids[1]);

        taskRow(grabbed, ids[1]).findViewById(R.id.collar_meal).performClick();
        CollarMealForCarryTaskUI collar = OrderListUITest.next(main, CollarMealForCarryTaskUI.class);
        // The sum text filling in marks the pickup page's data as loaded.
        TestBackend.idleUntil(() -> ((TextView) collar.findViewById(R.id.sum)).getText().length() > 0);
        assertEquals(View.VISIBLE, collar.findViewById(R.id.collearMealBtnGroup).getVisibility());
        collar.findViewById(R.id.generate_qr_code).performClick();
        QRCodeUI qr = OrderListUITest.next(collar, QRCodeUI.class);
        ImageView image = (ImageView) qr.findViewById(R.id.qrcode_image);
        TestBackend.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        // decode reads the shown bitmap back, so this checks the exact text the code carries, with
        // the grabber's id and the task id.
        assertEquals("confirm:type=1,userId=" + grabber + ",taskId=" + ids[1], OrderListUITest.decode(image));

        collar.findViewById(R.id.collar_meal).performClick();
        // The pickup asks for confirmation in a dialog, and its sure button sends the request.
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        // The button group hides once the pickup succeeds.
        TestBackend.idleUntil(() -> collar.findViewById(R.id.collearMealBtnGroup).getVisibility() == View.GONE);
        assertEquals(CarryTaskStatus.DELIVERING, task(publisher, ids[0]).getStatus());
        // Picked up, the task can no longer be given up.
        assertEquals(View.VISIBLE, taskRow(grabbed, ids[1]).findViewById(R.id.already_grabbed).getVisibility());
    }

    @Test
    public void publisherConfirmsTheDeliveredMealAndTheGrabberEarnsTheStones() throws Exception {
        TestBackend.register("13700000506", "secret1");
        String grabber = TestBackend.register("13700000507", "secret1").getUserId();
        LoginUI login = TestBackend.login("13700000506", "secret1");
        String publisher = TestBackend.userId();
        String[] ids = paidOrderWithTask(publisher);
        // The grab and the pickup go straight to the backend, so the confirm button is the only UI
        // step.
        post("/order/user/grabCarryTask.action", grabber, ids[1]);
        post("/order/dish/collarMealForCarryTask.action", grabber, ids[1]);
        MainUI main = tab(login, 4);

        ListView orders = OrderListUITest.page(main, NotCollaredOrderListUI.class, ids[0]);
        OrderListUITest.row(orders, ids[0]).findViewById(R.id.confirm_carry_task).performClick();
        // A confirmed order leaves the not-collared page.
        TestBackend.idleUntil(() -> OrderListUITest.row(orders, ids[0]) == null);
        assertEquals(CarryTaskStatus.COMPLETE, task(publisher, ids[0]).getStatus());
        // The grabber never logs in, so it gets no gift and its stones are exactly the 2-stone
        // reward.
        assertEquals(2, stones(grabber));
    }
}
