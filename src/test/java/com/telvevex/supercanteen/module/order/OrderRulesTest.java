/*
 * Checks the order state rules by sending the app's own request objects through TestBackend, with
 * one screen flow at the end. Requests are filled with the user, order and fixed pay password and
 * sent with primitive parsing, so only the returned error code is compared. The expected codes
 * follow the order through unpaid, paid, collared and refund-pending. Refund applications are
 * built separately, because they wrap a Refund object and are parsed as a single object. The
 * screen flow borrows CarryTaskUITest's tab helper, and that helper's teardown runs after each
 * test here.
 */
package com.telvevex.supercanteen.module.order;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest.ParseType;
import com.telvevex.supercanteen.common.http.AbstractHttpRequest;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.module.merchant.MerchantDishListUITest;
import com.telvevex.supercanteen.module.order.domain.ApplyForRefundRequest;
import com.telvevex.supercanteen.module.order.domain.BalancePay4CarrytaskRequest;
import com.telvevex.supercanteen.module.order.domain.BalancePay4OrderRequest;
import com.telvevex.supercanteen.module.order.domain.CancelOrderRequest;
import com.telvevex.supercanteen.module.order.domain.CollarMealRequest;
import com.telvevex.supercanteen.module.order.domain.DeleteOrderRequest;
import com.telvevex.supercanteen.module.order.domain.OrderStatus;
import com.telvevex.supercanteen.module.order.domain.Refund;
import com.telvevex.supercanteen.module.order.ui.AlreadyCollaredOrderListUI;
import com.telvevex.supercanteen.module.order.ui.CollarMealUI;
import com.telvevex.supercanteen.module.order.ui.NotCollaredOrderListUI;
import com.telvevex.supercanteen.module.user.ui.LoginUI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rules an order moves by, through the app's requests: an action out of turn is refused with
 * the order's status as its code (which the screens read as "already done"), and payments need the
 * pay password and a product that exists.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {

    /**
     * JUnit builds a new test object per test method, so each test gets its own helper and its own
     * MainUI to close.
     */
    private final CarryTaskUITest mScreens = new CarryTaskUITest();

    @After
    public void closeMain() {
        mScreens.closeMain();
    }

    /**
     * Parsed as PRIMITIVE because only errorCode is read.
     */
    private static int error(AbstractHttpRequest<?> request) throws Exception {
        return TestBackend.send(request, ParseType.PRIMITIVE).errorCode;
    }

    private static <T extends AbstractHttpRequest<?>> T of(T request, String userId, String orderId) {
        // Only these four request types are filled in; any other request passes through unchanged.
        // The pay password is always 654321, matching what the tests set.
        if (request instanceof CancelOrderRequest) {
            ((CancelOrderRequest) request).setUserId(userId);
            ((CancelOrderRequest) request).setOrderId(orderId);
        } else if (request instanceof CollarMealRequest) {
            ((CollarMealRequest) request).setUserId(userId);
            ((CollarMealRequest) request).setOrderId(orderId);
        } else if (request instanceof DeleteOrderRequest) {
            ((DeleteOrderRequest) request).setUserId(userId);
            ((DeleteOrderRequest) request).setOrderId(orderId);
        } else if (request instanceof BalancePay4OrderRequest) {
            ((BalancePay4OrderRequest) request).setUserId(userId);
            ((BalancePay4OrderRequest) request).setPayPassword("654321");
            ((BalancePay4OrderRequest) request).setOrderId(orderId);
        }
        // Returns the same object so a call can be wrapped inline in error().
        return request;
    }

    private static ApplyForRefundRequest refund(String userId, String orderId) {
        Refund refund = new Refund();
        refund.setUserId(userId);
        refund.setOrderId(orderId);
        refund.setReason("不想要了");
        ApplyForRefundRequest request = new ApplyForRefundRequest();
        request.setRefund(refund);
        return request;
    }

    @Test
    public void actionsOutOfTurnAreRefusedWithTheOrdersStatus() throws Exception {
        // Users are only registered: these checks send requests and need no screen or login.
        String userId = TestBackend.register("13700000831", "secret1").getUserId();
        String other = TestBackend.register("13700000832", "secret1").getUserId();
        TestBackend.recharge(userId, "R50");
        TestBackend.setPayPassword(userId, "secret1", "654321");
        String orderId = TestBackend.addOrder(userId, 101, "LUNCH", "10102", 1);

        // Unpaid: not collared (the screen then closes), not deleted, and no one else's to cancel.
        assertEquals(501, error(of(new CollarMealRequest(), userId, orderId)));
        // Deleting an unpaid order is refused with UNPAIED's status as the code.
        assertEquals(OrderStatus.UNPAIED.getStatus(), error(of(new DeleteOrderRequest(), userId, orderId)));
        // Cancelling another user's order gets 404 rather than a status code.
        assertEquals(404, error(of(new CancelOrderRequest(), other, orderId)));
        // Paid: not paid twice, not cancelled.
        assertEquals(0, error(of(new BalancePay4OrderRequest(), userId, orderId)));
        assertEquals(OrderStatus.PAIED.getStatus(), error(of(new BalancePay4OrderRequest(), userId, orderId)));
        assertEquals(OrderStatus.PAIED.getStatus(), error(of(new CancelOrderRequest(), userId, orderId)));
        // One item was charged once: the balance falls by 5.0 even though a second pay request was
        // sent.
        assertEquals(55f - 5f, MerchantDishListUITest.balance(userId), 0.001f);
        // Collared: not collared twice, not refunded.
        assertEquals(0, error(of(new CollarMealRequest(), userId, orderId)));
        assertEquals(OrderStatus.COMPLETE.getStatus(), error(of(new CollarMealRequest(), userId, orderId)));
        // Refund replies are parsed as SINGLE_OBJECT. A refund of a collared order is refused with
        // COMPLETE's status.
        assertEquals(OrderStatus.COMPLETE.getStatus(), TestBackend.send(refund(userId, orderId), ParseType.SINGLE_OBJECT).errorCode);

        // A refund is applied for once, and the order waiting for it is not collared.
        String second = TestBackend.addOrder(userId, 101, "LUNCH", "10102", 1);
        // The second order is paid through TestBackend, not through a request, so only its refund
        // path is under test.
        TestBackend.payOrder(userId, "654321", second);
        assertEquals(0, TestBackend.send(refund(userId, second), ParseType.SINGLE_OBJECT).errorCode);
        assertEquals(OrderStatus.REFUND_PENDING.getStatus(), TestBackend.send(refund(userId, second), ParseType.SINGLE_OBJECT).errorCode);
        // A refund-pending order gets the same 501 on collar as an unpaid one.
        assertEquals(501, error(of(new CollarMealRequest(), userId, second)));
    }

    @Test
    public void paymentsNeedAPayPasswordAndRechargesAProductThatExists() throws Exception {
        String userId = TestBackend.register("13700000833", "secret1").getUserId();
        // No pay password is set for this user, which is the case under test.
        TestBackend.recharge(userId, "R10");
        String orderId = TestBackend.addOrder(userId, 101, "LUNCH", "10102", 1);
        // No pay password set yet: code -1, on which the pay screens open the password setup.
        assertEquals(-1, error(of(new BalancePay4OrderRequest(), userId, orderId)));
        // A carry task fee sent without a pay password is refused with the same -1.
        BalancePay4CarrytaskRequest fee = new BalancePay4CarrytaskRequest();
        fee.setUserId(userId);
        fee.setPayPassword("654321");
        fee.setTaskId("1");
        assertEquals(-1, error(fee));
        // Neither refused payment touched the balance of 10.
        assertEquals(10f, MerchantDishListUITest.balance(userId), 0.001f);

        // A recharge order for an unknown product is sent as a raw post, since the check is on its
        // reply.
        JsonObject reply = TestBackend.post("/order/user/addRechargeOrder.action", "{\"ORDER_INFO\":{\"USER\":{\"USER_ID\":\""
                + userId + "\"},\"DETAIL_LIST\":[{\"COUNT\":1,\"COMMODITY\":{\"COMMODITY_ID\":\"R999\"}}]}}");
        // The reply carries RESULT_CODE as the string "1" with a message, unlike the numeric codes
        // above.
        assertEquals("1", reply.get("RESULT_CODE").getAsString());
        assertEquals("充值套餐不存在", reply.get("MSG").getAsString());
    }

    @Test
    public void orderCollaredMeanwhileShowsAsCollaredOnTheCollarScreen() throws Exception {
        LoginUI login = TestBackend.login("13700000834", "secret1");
        String userId = OrderListUITest.payingUser("13700000834");
        String orderId = TestBackend.addOrder(userId, 101, "LUNCH", "10102", 1);
        TestBackend.payOrder(userId, "654321", orderId);
        // Tab 4 is the orders tab.
        MainUI main = mScreens.tab(login, 4);

        ListView orders = OrderListUITest.page(main, NotCollaredOrderListUI.class, orderId);
        OrderListUITest.row(orders, orderId).findViewById(R.id.collor_meal).performClick();
        CollarMealUI collar = OrderListUITest.next(main, CollarMealUI.class);
        TestBackend.idleUntil(() -> ((TextView) collar.findViewById(R.id.sum)).getText().length() > 0);
        // The merchant scans the QR code first; the user's own tap is then told it is collared.
        TestBackend.collar(userId, orderId);
        // Collaring is confirmed from the screen after the backend already collared the order.
        collar.findViewById(R.id.collar_meal).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        // The screen ends exactly as after its own successful collar, with the button group
        // hidden.
        TestBackend.idleUntil(() -> collar.findViewById(R.id.collearMealBtnGroup).getVisibility() == View.GONE);
        // The order is then found on the collared page.
        OrderListUITest.page(main, AlreadyCollaredOrderListUI.class, orderId);
    }
}
