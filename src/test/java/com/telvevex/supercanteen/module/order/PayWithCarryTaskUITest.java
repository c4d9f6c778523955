/*
 * Checks how a carry task's reward is paid when it exceeds the stones the user holds. In the first
 * flow a dish is ordered, and a task is added on PayMainUI before paying, so one password payment
 * covers the dish and the extra stones. In the second flow a task is published for an already paid
 * order from its uncollared row, and the fee is tried with a wrong password, with Alipay answering
 * unpaid, and finally with the balance. Stones, balance and task state are read back through
 * CarryTaskUITest's static helpers.
 */
package com.telvevex.supercanteen.module.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.module.merchant.MerchantDishListUITest;
import com.telvevex.supercanteen.module.merchant.MerchantListUITest;
import com.telvevex.supercanteen.module.merchant.ui.MerchantDishListUI;
import com.telvevex.supercanteen.module.order.domain.CarryTask;
import com.telvevex.supercanteen.module.order.domain.CarryTaskStatus;
import com.telvevex.supercanteen.module.order.ui.NotCollaredOrderListUI;
import com.telvevex.supercanteen.module.order.ui.PayMainUI;
import com.telvevex.supercanteen.module.order.ui.Payed4CarryTaskSuccessUI;
import com.telvevex.supercanteen.module.order.ui.PublishCarryTaskUI;
import com.telvevex.supercanteen.module.user.domain.Gender;
import com.telvevex.supercanteen.module.user.ui.LoginUI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** A carry task's reward beyond the stones is paid with money: with the order on PayMainUI, or alone on PublishCarryTaskUI. */
@RunWith(RobolectricTestRunner.class)
public class PayWithCarryTaskUITest {

    private final CarryTaskUITest mScreens = new CarryTaskUITest();

    @After
    public void closeMain() {
        mScreens.closeMain();
    }

    static String text(android.app.Activity ui, int id) {
        return ((TextView) ui.findViewById(id)).getText().toString();
    }

    @Test
    public void taskPublishedWhilePayingIsPaidWithTheOrderAndItsRewardShown() throws Exception {
        LoginUI login = TestBackend.login("13700000811", "secret1");
        String userId = OrderListUITest.payingUser("13700000811");
        // Sent straight to the backend before any screen opens. The pay screen's stone balance is
        // then awaited at (5元).
        TestBackend.post("/student/getSystemStoneRecord.action", "{\"userId\":\"" + userId + "\"}");
        MainUI main = mScreens.tab(login, 0);
        ListView merchants = (ListView) main.findViewById(R.id.pull_to_refresh);
        // The merchant's row is clicked with its own view, position and id, as the list would
        // deliver a tap.
        int row = MerchantListUITest.position(merchants, "东一面馆");
        merchants.performItemClick(merchants.getAdapter().getView(row, null, merchants), row, row);
        // The dish list is built from the intent that the row click started from MainUI.
        MerchantDishListUI dishes = Robolectric.buildActivity(MerchantDishListUI.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TestBackend.idleUntil(() -> MerchantDishListUITest.row(
                (ListView) dishes.findViewById(R.id.pull_to_refresh), "热干面") != null);
        PayMainUI pay = MerchantDishListUITest.orderAndSubmit(dishes, "热干面", 1);

        // The swipe panel opens with the stones held and the threshold as the least reward.
        TestBackend.idleUntil(() -> text(pay, R.id.stoneBalance).equals("(5元)"));
        pay.findViewById(R.id.publish_task_layout).performClick();
        assertEquals(View.VISIBLE, pay.findViewById(R.id.swipelayout).getVisibility());
        assertEquals("支付并发布", text(pay, R.id.submit));
        assertEquals("1", text(pay, R.id.stones));
        ((EditText) pay.findViewById(R.id.address)).setText("紫菘公寓3栋");
        pay.findViewById(R.id.radio_schoolgirl).performClick();
        // Six taps raise the count from the starting 1 to 7.
        for (int i = 0; i < 6; i++) {
            pay.findViewById(R.id.add_stone_indicator).performClick();
        }
        // 7 stones: the 5 held and 2 paid with the order's 5.0.
        assertEquals("7", text(pay, R.id.stones));
        // The total 7.0 is the dish's 5.0 plus the 2 stones beyond those held.
        assertEquals("合计：7.0", text(pay, R.id.amount));

        pay.findViewById(R.id.submit).performClick();
        MerchantDishListUITest.enterPayPassword("654321");
        TestBackend.idleUntil(() -> pay.isFinishing());
        Intent success = shadowOf(pay).getNextStartedActivity();
        assertEquals(Payed4CarryTaskSuccessUI.class.getName(), success.getComponent().getClassName());
        // The success screen is built from the intent that PayMainUI started after paying.
        Payed4CarryTaskSuccessUI ui = Robolectric.buildActivity(Payed4CarryTaskSuccessUI.class, success).setup().get();
        assertEquals("7萝卜", text(ui, R.id.reward));
        assertEquals(View.GONE, ui.findViewById(R.id.enter_info_collar_meal).getVisibility());
        ui.findViewById(R.id.enter_into_historical_orders).performClick();
        // Tapping through to the historical orders closes the success screen.
        assertEquals(true, ui.isFinishing());

        // 55 − 5 for the dish − 2 for the extra stones leaves 48, and the 5 held stones are all
        // spent.
        assertEquals(55f - 5f - 2f, MerchantDishListUITest.balance(userId), 0.001f);
        assertEquals(0, CarryTaskUITest.stones(userId));
        // The task is looked up by the order id that the success screen shows.
        CarryTask task = CarryTaskUITest.task(userId, text(ui, R.id.order_id));
        assertEquals(CarryTaskStatus.WAIT_TO_DELIVER, task.getStatus());
        assertEquals("紫菘公寓3栋", task.getAddress());
        assertEquals(Gender.FEMALE, task.getRequireGender());
    }

    @Test
    public void taskFeeIsPaidOnlyWithThePayPasswordAndNotWhenAlipayAnswersUnpaid() throws Exception {
        LoginUI login = TestBackend.login("13700000812", "secret1");
        String userId = OrderListUITest.payingUser("13700000812");
        String orderId = TestBackend.addOrder(userId, 101, "LUNCH", "10102", 1);
        TestBackend.payOrder(userId, "654321", orderId);
        MainUI main = mScreens.tab(login, 4);
        // Waits until the backend reports the 5 stones, so the publish screen reads the held
        // stones at their final value.
        TestBackend.idleUntil(() -> CarryTaskUITest.stones(userId) == 5);

        ListView orders = OrderListUITest.page(main, NotCollaredOrderListUI.class, orderId);
        OrderListUITest.row(orders, orderId).findViewById(R.id.publish_carry_task).performClick();
        PublishCarryTaskUI publish = OrderListUITest.next(main, PublishCarryTaskUI.class);
        TestBackend.idleUntil(() -> "1".equals(text(publish, R.id.stones)));
        ((EditText) publish.findViewById(R.id.address)).setText("紫菘公寓3栋");
        // Seven taps raise the count from 1 to 8. With 5 stones held, that leaves a fee of 3.
        for (int i = 0; i < 7; i++) {
            publish.findViewById(R.id.add_stone_indicator).performClick();
        }

        // 8 stones: 5 held and a fee of 3, refused with a wrong pay password.
        publish.findViewById(R.id.publish).performClick();
        MerchantDishListUITest.enterPayPassword("000000");
        TestBackend.idleUntil(() -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The task already exists after the refused payment, holding the fee of 3 and still
        // unpaid.
        CarryTask task = CarryTaskUITest.task(userId, orderId);
        assertEquals(3, task.getExtraFees());
        assertEquals(CarryTaskStatus.UN_PAYED, task.getStatus());

        // Alipay's stand-in answers unpaid: the fee stays unpaid.
        publish.findViewById(R.id.alipay_layout).performClick();
        publish.findViewById(R.id.publish).performClick();
        TestBackend.idleUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(CarryTaskStatus.UN_PAYED, CarryTaskUITest.task(userId, orderId).getStatus());
        assertFalse(publish.isFinishing());

        // The pay options live in a fragment. The balance option is picked through its view, since
        // Alipay was the last one chosen.
        View payOptions = publish.getSupportFragmentManager().findFragmentById(R.id.pay_fragment).getView();
        payOptions.findViewById(R.id.balance_pay_layout).performClick();
        publish.findViewById(R.id.publish).performClick();
        MerchantDishListUITest.enterPayPassword("654321");
        // Each poll advances the clock 100 ms so delayed work can run and finish the screen.
        TestBackend.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return publish.isFinishing();
        });
        assertEquals(CarryTaskStatus.WAIT_TO_DELIVER, CarryTaskUITest.task(userId, orderId).getStatus());
        // 55 − 5 for the order − 3 for the fee leaves 47.
        assertEquals(55f - 5f - 3f, MerchantDishListUITest.balance(userId), 0.001f);
    }
}
