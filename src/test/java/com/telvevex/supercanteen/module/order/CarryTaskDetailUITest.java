/*
 * Tests the two carry-task detail screens, the publisher's and the task square's. loaded checks
 * that an intent targets the expected activity, builds it, and waits until its content layout is
 * visible. One test follows the path from the publisher's order row, then has a second user grab
 * the task and opens the detail from the grab notification. The other opens the task from the
 * square as a different user and checks the order header. mScreens supplies the tab navigation,
 * and its MainUI is closed after each test.
 */
package com.telvevex.supercanteen.module.order;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.common.utils.NotificationUtils;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.module.order.ui.CarryTaskDetailFromTaskSquareUI;
import com.telvevex.supercanteen.module.order.ui.CarryTaskDetailUI;
import com.telvevex.supercanteen.module.order.ui.NotCollaredOrderListUI;
import com.telvevex.supercanteen.module.order.ui.NotGrabbedCarryTaskListUI;
import com.telvevex.supercanteen.module.user.ui.LoginUI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** A carry task's two detail screens: the publisher's (from the order row or the grab notification) and the square's. */
@RunWith(RobolectricTestRunner.class)
public class CarryTaskDetailUITest {

    /**
     * One CarryTaskUITest instance supplies tab navigation and owns the MainUI it opens, so
     * closeMain after each test tears that screen down.
     */
    private final CarryTaskUITest mScreens = new CarryTaskUITest();

    @After
    public void closeMain() {
        mScreens.closeMain();
    }

    static String text(Activity ui, int id) {
        return ((TextView) ui.findViewById(id)).getText().toString();
    }

    /** The detail screen once its content has loaded. */
    static <T extends Activity> T loaded(Intent intent, Class<T> type) throws Exception {
        // The target class is checked before the activity is built, so a wrong intent fails here
        // with both class names shown.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T ui = Robolectric.buildActivity(type, intent).setup().get();
        // contentLayout becoming visible is the sign that the detail's data has loaded.
        TestBackend.idleUntil(() -> ui.findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);
        return ui;
    }

    @Test
    public void publisherSeesTheTaskFromItsOrderAndItsGrabberFromTheGrabNotification() throws Exception {
        // The grabber is registered without logging in, so the logged-in user whose id is read
        // next is the publisher.
        String grabber = TestBackend.register("13700000802", "secret1").getUserId();
        LoginUI login = TestBackend.login("13700000801", "secret1");
        String publisher = TestBackend.userId();
        // ids[0] is the order id and ids[1] the carry task's id, as their uses below show.
        String[] ids = CarryTaskUITest.paidOrderWithTask(publisher);
        MainUI main = mScreens.tab(login, 4);

        ListView orders = OrderListUITest.page(main, NotCollaredOrderListUI.class, ids[0]);
        OrderListUITest.row(orders, ids[0]).findViewById(R.id.carry_task_detail).performClick();
        CarryTaskDetailUI detail = loaded(shadowOf(main).getNextStartedActivity(), CarryTaskDetailUI.class);
        assertEquals("同学0801", text(detail, R.id.publish_username));
        assertEquals("电话：13700000000", text(detail, R.id.publish_user_msisdn));
        assertEquals("韵苑12栋", text(detail, R.id.delivery_address));
        assertEquals("2萝卜", text(detail, R.id.fees));
        // Before any grab, the not-grabbed tip shows and the grabber's info is hidden.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.not_grabbed_tip).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.grab_userinfo_layout).getVisibility());

        // Grabbed on the square, the task's push tells the publisher, whose notification opens the detail.
        CarryTaskUITest.post("/order/user/grabCarryTask.action", grabber, ids[1]);
        TestBackend.push("{\"TYPE\":\"CARRY_TASK\",\"ACTION_TYPE\":\"GRAB\",\"TASK_ID\":\"" + ids[1]
                + "\",\"ORDER_ID\":\"" + ids[0] + "\",\"GRAB_USER_ID\":\"" + grabber
                + "\",\"GRAB_USER_NICKNAME\":\"同学0802\",\"GRAB_USER_GENDER\":-1}");
        // The notification is read from the manager that NotificationUtils holds in a static
        // field; the last one posted is taken, since earlier notices may still be listed.
        NotificationManager manager = ReflectionHelpers.getStaticField(NotificationUtils.class, "mNotificationManager");
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        Notification grabbed = notifications.get(notifications.size() - 1);
        CarryTaskDetailUI fromNotice = loaded(shadowOf(grabbed.contentIntent).getSavedIntent(), CarryTaskDetailUI.class);
        assertEquals(View.GONE, fromNotice.findViewById(R.id.not_grabbed_tip).getVisibility());
        assertEquals(View.VISIBLE, fromNotice.findViewById(R.id.grab_userinfo_layout).getVisibility());
        assertEquals("同学0802", text(fromNotice, R.id.grab_username));
        assertEquals("电话：13700000802", text(fromNotice, R.id.grab_user_msisdn));
        // The dial button starts ACTION_DIAL with a tel: URI of the grabber's number.
        fromNotice.findViewById(R.id.dial_btn).performClick();
        Intent dial = shadowOf(fromNotice).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13700000802", dial.getDataString());
    }

    @Test
    public void squareTaskDetailShowsThePublisherAndTheOrder() throws Exception {
        String publisher = TestBackend.register("13700000803", "secret1").getUserId();
        String[] ids = CarryTaskUITest.paidOrderWithTask(publisher);
        LoginUI login = TestBackend.login("13700000804", "secret1");
        MainUI main = mScreens.tab(login, 1);

        ListView notGrabbed = CarryTaskUITest.square(main, NotGrabbedCarryTaskListUI.class, ids[1]);
        // The row position comes from CarryTaskUITest.position, and a fresh row view is built for
        // the click.
        int position = CarryTaskUITest.position(notGrabbed, ids[1]);
        notGrabbed.performItemClick(notGrabbed.getAdapter().getView(position, null, notGrabbed), position, position);
        CarryTaskDetailFromTaskSquareUI detail = loaded(shadowOf(main).getNextStartedActivity(),
                CarryTaskDetailFromTaskSquareUI.class);
        assertEquals("同学0803", text(detail, R.id.publish_username));
        assertEquals("电话：13700000000", text(detail, R.id.publish_user_msisdn));
        assertEquals("韵苑12栋", text(detail, R.id.delivery_address));
        assertEquals("2萝卜", text(detail, R.id.fees));
        // The order's header: merchant, period with the order's id, canteen and its dish.
        View header = detail.getSupportFragmentManager().findFragmentById(R.id.common_order_fragment).getView();
        assertEquals("西二小炒", ((TextView) header.findViewById(R.id.order_name)).getText().toString());
        // startsWith is used because more text follows the period and the order id.
        assertEquals(true, ((TextView) header.findViewById(R.id.period_and_orderid)).getText().toString()
                .startsWith("午餐: " + ids[0]));
        assertEquals("西二食堂", ((TextView) header.findViewById(R.id.canteen)).getText().toString());
        detail.findViewById(R.id.dial_btn).performClick();
        assertEquals("tel:13700000000", shadowOf(detail).getNextStartedActivity().getDataString());
    }
}
