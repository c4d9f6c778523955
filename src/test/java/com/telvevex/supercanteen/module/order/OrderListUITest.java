package com.telvevex.supercanteen.module.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest.ParseType;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.module.order.domain.LoadPendingPayOrderListRequest;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.ui.NotPayedOrderListUI;
import com.telvevex.supercanteen.module.order.ui.OrderListUI;
import com.telvevex.supercanteen.module.user.ui.LoginUI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The four order lists of MainUI's orders tab and the actions of their rows. */
@RunWith(RobolectricTestRunner.class)
public class OrderListUITest {

    private ActivityController<MainUI> mMain;

    @After
    public void closeMain() {
        // The order pages register their handlers in static registries until they are destroyed.
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
    }

    /** MainUI after the login, switched to its orders tab as the user taps it. */
    MainUI ordersTab(LoginUI login) {
        mMain = Robolectric.buildActivity(MainUI.class, shadowOf(login).getNextStartedActivity()).setup();
        MainUI main = mMain.get();
        ((ViewGroup) main.findViewById(R.id.tabindicator)).getChildAt(4).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main;
    }

    /** The list of an order page, once it shows the order. */
    static ListView page(MainUI main, Class<? extends OrderListUI> type, String orderId) throws Exception {
        ListView[] list = new ListView[1];
        TestBackend.idleUntil(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    list[0] = (ListView) f.getView().findViewById(R.id.pull_to_refresh);
                }
            }
            return list[0] != null && row(list[0], orderId) != null;
        });
        return list[0];
    }

    /** The row of an order in a page's list, or null. */
    static View row(ListView list, String orderId) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Order && orderId.equals(((Order<?>) item).getOrderId())) {
                return adapter.getView(i, null, list);
            }
        }
        return null;
    }

    @Test
    public void unpaidOrderIsCancelledFromThePendingPage() throws Exception {
        LoginUI login = TestBackend.login("13700000101", "secret1");
        String userId = TestBackend.userId();
        String orderId = TestBackend.addOrder(userId, 101, "LUNCH", "10102", 1);
        MainUI main = ordersTab(login);
        main.findViewById(R.id.pending_to_pay).performClick();

        ListView list = page(main, NotPayedOrderListUI.class, orderId);
        row(list, orderId).findViewById(R.id.cancel_order).performClick();

        TestBackend.idleUntil(() -> row(list, orderId) == null);
        LoadPendingPayOrderListRequest unpaid = new LoadPendingPayOrderListRequest();
        unpaid.setUserId(userId);
        assertEquals(0, TestBackend.send(unpaid, ParseType.COLLECTION).list.size());
    }
}
