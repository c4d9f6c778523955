/*
 * Tests of shaking for a dish: a shake on MainUI opens ShakeUI, and a shake there shows a dish
 * dialog. Ordering that dish runs through ShoppingCart4ShakeDishUI to PayMainUI and should leave
 * one unpaid order at the shake price. shake() feeds fake accelerometer events to the listeners of
 * Robolectric's shadow SensorManager. The sensor must be added before MainUI is built, or MainUI
 * has no accelerometer to listen to.
 */
package com.telvevex.supercanteen.module.order;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest.ParseType;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.module.order.domain.LoadPendingPayOrderListRequest;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;
import com.telvevex.supercanteen.module.order.ui.PayMainUI;
import com.telvevex.supercanteen.module.order.ui.ShakeUI;
import com.telvevex.supercanteen.module.order.ui.ShoppingCart4ShakeDishUI;
import com.telvevex.supercanteen.module.user.ui.LoginUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.List;

/** Shake the phone on the home page for a dish at the shake price, and order it. */
@RunWith(RobolectricTestRunner.class)
public class ShakeUITest {

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** Two hard jolts of the accelerometer a little more than 250 ms apart, as ShakeManager needs. */
    static void shake() throws Exception {
        // getDefaultSensor returns the accelerometer the test added, so each test adds one before
        // calling this.
        Sensor accelerometer = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (int i = 0; i < 2; i++) {
            // A 30 on the x axis is about three times gravity, enough to count as a jolt.
            shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {30f, 0f, 0f}).build());
            // Both the real clock and the main looper's clock move 300 ms, so the gap exceeds 250
            // ms whichever clock is read.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    @Test
    public void shakenDishIsOrderedAtTheShakePrice() throws Exception {
        LoginUI login = TestBackend.login("13700000401", "secret1");
        String userId = TestBackend.userId();
        // The sensor is registered before MainUI starts, so MainUI can attach its listener.
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MainUI main = Robolectric.buildActivity(MainUI.class, shadowOf(login).getNextStartedActivity()).setup().get();
        TestBackend.settle();

        shake();
        // The first shake, on the home page, should start ShakeUI.
        Intent toShake = shadowOf(main).getNextStartedActivity();
        assertEquals(ShakeUI.class.getName(), toShake.getComponent().getClassName());
        ShakeUI shakeUi = Robolectric.buildActivity(ShakeUI.class, toShake).setup().get();
        // The second shake happens inside ShakeUI and asks for a dish.
        shake();
        // The dish dialog is the one with a goto_pay button.
        TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.goto_pay) != null);
        Dialog item = ShadowDialog.getLatestDialog();
        // The seed's shake items: 牛肉面 (12.0) for 6.0, 鱼香肉丝 (10.0) for 5.0, handed out in turn.
        float shakePrice = "牛肉面".equals(((TextView) item.findViewById(R.id.dishname)).getText().toString()) ? 6f : 5f;

        // Going to pay opens the shake cart, built from the intent ShakeUI recorded.
        item.findViewById(R.id.goto_pay).performClick();
        ShoppingCart4ShakeDishUI cart = Robolectric.buildActivity(ShoppingCart4ShakeDishUI.class,
                shadowOf(shakeUi).getNextStartedActivity()).setup().get();
        cart.findViewById(R.id.submit).performClick();
        // Submitting creates the order asynchronously, so the test waits until the next activity
        // has been started.
        TestBackend.idleUntil(() -> shadowOf(cart).peekNextStartedActivity() != null);
        assertEquals(PayMainUI.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());

        // The unpaid orders are read straight from the backend, not from the screen.
        LoadPendingPayOrderListRequest unpaid = new LoadPendingPayOrderListRequest();
        unpaid.setUserId(userId);
        List<Order<ShoppingAble>> orders = TestBackend.send(unpaid, ParseType.COLLECTION).list;
        // Exactly one unpaid order means the submit was not duplicated.
        assertEquals(1, orders.size());
        assertEquals(shakePrice, orders.get(0).getAmount(), 0.001f);
    }

    @Test
    public void shakingAfterChoosingACanteenGivesThatCanteensDish() throws Exception {
        LoginUI login = TestBackend.login("13700000402", "secret1");
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MainUI main = Robolectric.buildActivity(MainUI.class, shadowOf(login).getNextStartedActivity()).setup().get();
        TestBackend.settle();
        shake();
        // The shake screen is opened first so the period and canteen can be chosen before shaking.
        ShakeUI shakeUi = Robolectric.buildActivity(ShakeUI.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // Tomorrow's lunch at 西二食堂 (after "全部" and 东一食堂): of the seed's shake items only
        // 鱼香肉丝 is sold there.
        View selection = shakeUi.findViewById(R.id.dishperiodandcanteen);
        // Tapping the canteen field opens a popup whose content is the canteen list.
        selection.findViewById(R.id.canteen_layout).performClick();
        ListView canteens = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The list is complete once it holds all three entries.
        TestBackend.idleUntil(() -> canteens.getAdapter().getCount() == 3);
        // Position 2 is the third entry, 西二食堂.
        canteens.performItemClick(canteens.getChildAt(2), 2, 2);
        selection.findViewById(R.id.dinner_time_layout).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewWithTag("4").performClick();
        // Closing the selection panel applies the choice before the next shake.
        selection.findViewById(R.id.close).performClick();

        shake();
        TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dishname) != null);
        // Only 鱼香肉丝 can come out here, so the dialog must show it.
        assertEquals("鱼香肉丝", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dishname)).getText().toString());
    }
}
