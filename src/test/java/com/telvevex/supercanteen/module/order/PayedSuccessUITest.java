/*
 * Checks the roster of other paying customers that opens from a paid order's fate button. Three
 * students are seeded first: two pay at merchant 201 (one male, one female) and one pays at
 * merchant 101. A fourth user then logs in, pays an order at 201, opens that order from the main
 * screen and drives the PayedSuccessUI built from the intent the click started. rows() turns each
 * roster row into a "nickname:orderInfo:level" string, so the test can check the content, its
 * order, the gender filter and the follow state as plain text.
 */
package com.telvevex.supercanteen.module.order;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.module.order.ui.NotCollaredOrderListUI;
import com.telvevex.supercanteen.module.order.ui.PayedSuccessUI;
import com.telvevex.supercanteen.module.user.ui.LoginUI;
import com.telvevex.supercanteen.module.xmpp.bean.PaySuccessRosterUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The "fate" roster of the paid-order page: other students who ordered from the same merchant. */
@RunWith(RobolectricTestRunner.class)
public class PayedSuccessUITest {

    /**
     * Used only for its tab and closeMain helpers, so the main screen is opened and closed by the
     * same object.
     */
    private final CarryTaskUITest mScreens = new CarryTaskUITest();

    @After
    public void closeMain() {
        // Runs after every test, including a failed one, so a main screen opened through
        // mScreens.tab does not outlive its test.
        mScreens.closeMain();
    }

    /** A student of the given gender who has paid an order of one dish. */
    static void orderedAndPaid(String msisdn, String gender, int merchantId, String dishId) throws Exception {
        // The returned user id feeds every later backend call; all seeded students share the login
        // password "secret1".
        String userId = TestBackend.register(msisdn, "secret1").getUserId();
        // The JSON body is built by concatenation; the MALE or FEMALE value set here is what the
        // page's gender radio buttons later filter on.
        TestBackend.post("/student/updateGender.action", "{\"USER_ID\":\"" + userId + "\",\"GENDER\":\"" + gender + "\"}");
        // The recharge has to come before payOrder so the balance can cover the one-dish order.
        TestBackend.recharge(userId, "R10");
        // The pay password set here must match the one payOrder sends on the next line.
        TestBackend.setPayPassword(userId, "secret1", "654321");
        // addOrder returns the new order id, which goes straight to payOrder, so each seeded
        // student ends up with exactly one paid order at merchantId.
        TestBackend.payOrder(userId, "654321", TestBackend.addOrder(userId, merchantId, "LUNCH", dishId, 1));
    }

    /** The roster's rows by nickname: its dishes and whether it is a friend (add button level). */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only PaySuccessRosterUser items count, so headers or other item types never appear
            // in the result.
            if (adapter.getItem(i) instanceof PaySuccessRosterUser) {
                // Passing a null convertView inflates a new row each time, so its text reflects
                // the item's current state and not a reused view.
                View row = adapter.getView(i, null, list);
                // For example, "同学0821:鱼香肉丝:0" gives the nickname, the order text and the add
                // button's drawable level, which becomes 1 once the user is followed.
                rows.add(((TextView) row.findViewById(R.id.nickname)).getText() + ":"
                        + ((TextView) row.findViewById(R.id.orderInfo)).getText() + ":"
                        + ((ImageView) row.findViewById(R.id.add_or_im)).getDrawable().getLevel());
            }
        }
        return rows;
    }

    @Test
    public void fateRosterListsTheMerchantsOtherCustomersByGenderAndFollowsOne() throws Exception {
        // 0821 and 0822 both buy at merchant 201, the same merchant the viewer orders from later.
        orderedAndPaid("13700000821", "MALE", 201, "20101");
        orderedAndPaid("13700000822", "FEMALE", 201, "20102");
        // 0823 buys only at merchant 101, so the roster must leave them out.
        orderedAndPaid("13700000823", "MALE", 101, "10102");
        LoginUI login = TestBackend.login("13700000824", "secret1");
        // The order below is paid with 654321, so payingUser must leave this user able to pay with
        // that password.
        String userId = OrderListUITest.payingUser("13700000824");
        String orderId = TestBackend.addOrder(userId, 201, "LUNCH", "20102", 1);
        TestBackend.payOrder(userId, "654321", orderId);
        MainUI main = mScreens.tab(login, 4);

        // Clicking the fate button on the just-paid order's row starts PayedSuccessUI; that intent
        // is captured on the next line.
        OrderListUITest.row(OrderListUITest.page(main, NotCollaredOrderListUI.class, orderId), orderId)
                .findViewById(R.id.fate).performClick();
        // Building the page from the started intent passes its extras along; setup runs create,
        // start and resume.
        ActivityController<PayedSuccessUI> controller = Robolectric.buildActivity(PayedSuccessUI.class,
                shadowOf(main).getNextStartedActivity()).setup();
        PayedSuccessUI fate = controller.get();
        assertEquals(orderId, ((TextView) fate.findViewById(R.id.order_id)).getText().toString());
        ListView roster = (ListView) fate.findViewById(R.id.userlist);
        // Newest first; neither the user nor another merchant's customer is listed.
        TestBackend.idleUntil(() -> rows(roster).size() == 2);
        // 0822 comes before 0821 because 0822 paid later.
        assertEquals("[同学0822:小笼包:0, 同学0821:鱼香肉丝:0]", rows(roster).toString());

        // The filter is checked without waiting, so it must apply to the rows already loaded.
        fate.findViewById(R.id.radio_schoolboy).performClick();
        assertEquals("[同学0821:鱼香肉丝:0]", rows(roster).toString());

        // After filtering, the first data row comes right after the headers, so the header count
        // is its adapter position; its add button sends the follow.
        roster.getAdapter().getView(roster.getHeaderViewsCount(), null, roster).findViewById(R.id.add_or_im)
                .performClick();
        // Waits until the add button's level changes from 0 to 1.
        TestBackend.idleUntil(() -> rows(roster).toString().equals("[同学0821:鱼香肉丝:1]"));
        // Back on the page, the reloaded roster still knows the friend.
        Object before = roster.getAdapter().getItem(roster.getHeaderViewsCount());
        // Pausing and resuming the page is what starts the reload.
        controller.pause().resume();
        TestBackend.idleUntil(() -> roster.getAdapter().getItem(roster.getHeaderViewsCount()) != before);
        assertEquals("[同学0821:鱼香肉丝:1]", rows(roster).toString());
        // The backend roster for the viewer must list 0821 first, so the follow was stored on the
        // server as well as shown in the row.
        assertEquals("13700000821", TestBackend.post("/roster/list.action", "{\"USER_ID\":\"" + userId + "\"}")
                .getAsJsonArray("RESULT").get(0).getAsJsonObject().get("USER_NAME").getAsString());
        // Takes the page through its whole lifecycle, so no started page is left running after the
        // test.
        controller.pause().stop().destroy();
    }
}
