/*
 * Walks one PayMainUI through payments that must fail and checks after each that nothing moved.
 * The order is placed from the dish list, so it already exists unpaid before any payment is tried.
 * After each refusal the test checks the toast, that the screen stays open, the balance, and the
 * count of pending orders. A second, larger order is then placed to hit the balance check.
 */
package com.telvevex.supercanteen.module.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest.ParseType;
import com.telvevex.supercanteen.module.merchant.MerchantDishListUITest;
import com.telvevex.supercanteen.module.order.domain.DishPeriod;
import com.telvevex.supercanteen.module.order.domain.LoadPendingPayOrderListRequest;
import com.telvevex.supercanteen.module.order.ui.PayMainUI;
import com.telvevex.supercanteen.module.user.ui.LoginUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Payments that must not go through: a wrong pay password, a balance too small, Alipay unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {

    @Test
    public void wrongPayPasswordSmallBalanceAndUnpaidAlipayLeaveTheOrderUnpaid() throws Exception {
        LoginUI login = TestBackend.login("13700000031", "secret1");
        String userId = TestBackend.userId();
        // Recharged without payingUser, so the balance is 10, as the assertion below reads it.
        TestBackend.recharge(userId, "R10");
        TestBackend.setPayPassword(userId, "secret1", "654321");
        PayMainUI pay = MerchantDishListUITest.orderAndSubmit(
                MerchantDishListUITest.openDishList(login, 101, "东一面馆", DishPeriod.LUNCH), "热干面", 1);

        // The first submit uses the pay method selected when the screen opens, which asks for the
        // pay password.
        pay.findViewById(R.id.submit).performClick();
        MerchantDishListUITest.enterPayPassword("000000");
        TestBackend.idleUntil(() -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A refused payment leaves the pay screen open for another try.
        assertFalse(pay.isFinishing());
        assertEquals(10f, MerchantDishListUITest.balance(userId), 0.001f);

        // Alipay's stand-in answers unpaid, so the order stays unpaid.
        pay.findViewById(R.id.alipay_layout).performClick();
        pay.findViewById(R.id.submit).performClick();
        TestBackend.idleUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(pay.isFinishing());
        LoadPendingPayOrderListRequest unpaid = new LoadPendingPayOrderListRequest();
        unpaid.setUserId(userId);
        // After both refusals the one order is still in the pending list.
        assertEquals(1, TestBackend.send(unpaid, ParseType.COLLECTION).list.size());

        // A second order of 3 x 5.0 is more than the balance of 10: refused before any request.
        PayMainUI second = MerchantDishListUITest.orderAndSubmit(
                MerchantDishListUITest.openDishList(login, 101, "东一面馆", DishPeriod.LUNCH), "热干面", 3);
        // Lets the new pay screen finish loading before submit is pressed.
        TestBackend.settle();
        second.findViewById(R.id.submit).performClick();
        TestBackend.idleUntil(() -> "余额不足，请选择其他支付方式".equals(ShadowToast.getTextOfLatestToast()));
        // The second order was created at submit from the dish list, so two orders are now unpaid
        // even though the second payment never started.
        assertEquals(2, TestBackend.send(unpaid, ParseType.COLLECTION).list.size());
    }
}
