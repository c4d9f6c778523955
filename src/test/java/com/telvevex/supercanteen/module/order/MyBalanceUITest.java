/*
 * Drives the balance page of the user centre: the balance records with pull-to-refresh, a recharge
 * bought through the Alipay SDK's PayTask whose answer the test sets, and a pay password set in
 * two steps with an SMS code. openBalance starts MainUI from the login and opens MyBalance from
 * its balance item. It returns the controller so that a test can pause and resume the page to load
 * it again. Money is checked both on screen and on the backend, through
 * MerchantDishListUITest.balance.
 */
package com.telvevex.supercanteen.module.order;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.module.merchant.MerchantDishListUITest;
import com.telvevex.supercanteen.module.order.ui.MyBalance;
import com.telvevex.supercanteen.module.order.ui.MyBuy;
import com.telvevex.supercanteen.module.order.ui.SetUpToPayThePasswordOne;
import com.telvevex.supercanteen.module.order.ui.SetUpToPayThePasswordTwo;
import com.telvevex.supercanteen.module.user.ui.LoginUI;
import com.telvevex.supercanteen.widget.listview.XListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The balance page of the user centre: records, recharge through Alipay, and the pay password. */
@RunWith(RobolectricTestRunner.class)
public class MyBalanceUITest {

    /** MyBalance as the user centre's balance item opens it. */
    static ActivityController<MyBalance> openBalance(LoginUI login) throws Exception {
        MainUI main = Robolectric.buildActivity(MainUI.class, shadowOf(login).getNextStartedActivity()).setup().get();
        TestBackend.settle();
        main.findViewById(R.id.balance_layout).performClick();
        // Only the MyBalance controller is returned; MainUI serves just to open it.
        return Robolectric.buildActivity(MyBalance.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    static String text(android.app.Activity ui, int id) {
        return ((TextView) ui.findViewById(id)).getText().toString();
    }

    @Test
    public void rechargeIsCreditedOnlyWhenAlipaySaysPaid() throws Exception {
        LoginUI login = TestBackend.login("13700000301", "secret1");
        String userId = TestBackend.userId();
        ActivityController<MyBalance> controller = openBalance(login);
        MyBalance balance = controller.get();
        XListView records = (XListView) balance.findViewById(R.id.detail_listview);
        // A new user's first page of records is empty, and the list offers no more.
        TestBackend.idleUntil(() -> "0.0".equals(text(balance, R.id.balance_number))
                && !ReflectionHelpers.<Boolean>getField(records, "mHasMore"));

        // A recharge made meanwhile is listed after a pull-to-refresh.
        TestBackend.recharge(userId, "R10");
        records.performRefresh();
        // At least one row beyond the headers and footers means the refresh brought the record in.
        TestBackend.idleUntil(() -> records.getAdapter().getCount()
                > records.getHeaderViewsCount() + records.getFooterViewsCount());
        TextView record = (TextView) records.getAdapter().getView(records.getHeaderViewsCount(), null, records)
                .findViewById(R.id.info);
        assertEquals("成功购买10.0 (支付10.0元)", record.getText().toString());

        balance.findViewById(R.id.buy_layout).performClick();
        MyBuy buy = Robolectric.buildActivity(MyBuy.class, shadowOf(balance).getNextStartedActivity()).setup().get();
        TestBackend.idleUntil(() -> "10萝卜".equals(text(buy, R.id.number)));
        buy.findViewById(R.id.choiceMoney_layout).performClick();
        PopupWindow amounts = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView products = (ListView) amounts.getContentView().findViewById(R.id.listview);
        // Picking the product at position 1 sets the amount to 55.
        products.performItemClick(products.getAdapter().getView(1, null, products), 1, 1);
        assertEquals("55萝卜", text(buy, R.id.number));
        buy.findViewById(R.id.alipay_layout).performClick();

        // Alipay's stand-in answers unpaid: nothing is credited.
        buy.findViewById(R.id.submit).performClick();
        TestBackend.idleUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(10f, MerchantDishListUITest.balance(userId), 0.001f);

        // Paid, and Alipay tells the backend so: the 55 are credited and the page shows them.
        PayTask.setNextResult("resultStatus={9000};memo={};result={}");
        buy.findViewById(R.id.submit).performClick();
        TestBackend.idleUntil(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
        String paid = PayTask.lastPayInfo();
        // 14 is the length of the out_trade_no=" prefix, so start points at the trade number,
        // which ends at the next quote.
        int start = paid.indexOf("out_trade_no=\"") + 14;
        // The credit comes from this notify; pausing and resuming the page loads the balance
        // again, and 10 + 55 = 65.
        TestBackend.alipayNotify(paid.substring(start, paid.indexOf('"', start)), paid);
        controller.pause().resume();
        TestBackend.idleUntil(() -> "65.0".equals(text(balance, R.id.balance_number)));
    }

    @Test
    public void payPasswordIsSetWithTheSmsVerifyCode() throws Exception {
        LoginUI login = TestBackend.login("13700000302", "secret1");
        String userId = TestBackend.userId();
        TestBackend.recharge(userId, "R10");
        MyBalance balance = openBalance(login).get();
        balance.findViewById(R.id.set).performClick();
        SetUpToPayThePasswordOne one = Robolectric.buildActivity(SetUpToPayThePasswordOne.class,
                shadowOf(balance).getNextStartedActivity()).setup().get();
        // The first step shows the logged-in user's phone number.
        assertEquals("13700000302", text(one, R.id.msisdn));

        one.findViewById(R.id.obtain_verify_code).performClick();
        TestBackend.idleUntil(() -> TestBackend.server().store.lastVerifyCode("13700000302") != null);
        ((EditText) one.findViewById(R.id.verify_code)).setText("000000".equals(
                TestBackend.server().store.lastVerifyCode("13700000302")) ? "111111" : "000000");
        one.findViewById(R.id.next_step).performClick();
        TestBackend.idleUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) one.findViewById(R.id.verify_code)).setText(TestBackend.server().store.lastVerifyCode("13700000302"));
        one.findViewById(R.id.next_step).performClick();
        TestBackend.idleUntil(() -> shadowOf(one).peekNextStartedActivityForResult() != null);

        android.content.Intent toTwo = shadowOf(one).getNextStartedActivityForResult().intent;
        SetUpToPayThePasswordTwo two = Robolectric.buildActivity(SetUpToPayThePasswordTwo.class, toTwo).setup().get();
        ((EditText) two.findViewById(R.id.password)).setText("246810");
        ((EditText) two.findViewById(R.id.confirm_password)).setText("246811");
        two.findViewById(R.id.modify_password).performClick();
        // The mismatch is caught on the page itself, so its toast is there without idling.
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        ((EditText) two.findViewById(R.id.confirm_password)).setText("246810");
        two.findViewById(R.id.modify_password).performClick();
        TestBackend.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return two.isFinishing();
        });
        // The second step's result is handed back by hand, and with it the first step finishes
        // too.
        shadowOf(one).receiveResult(toTwo, shadowOf(two).getResultCode(), null);
        assertEquals(true, one.isFinishing());

        // The new pay password pays an order.
        String orderId = TestBackend.addOrder(userId, 101, "LUNCH", "10102", 1);
        TestBackend.payOrder(userId, "246810", orderId);
        // The 10 recharged less the order leaves the asserted 5, which holds only if the new
        // password paid the order.
        assertEquals(5f, MerchantDishListUITest.balance(userId), 0.001f);
    }
}
