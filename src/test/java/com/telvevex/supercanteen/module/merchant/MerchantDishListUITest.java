/*
 * Robolectric tests of ordering from a merchant's dish list and paying from the account balance,
 * plus a unit check of the BeatBall animation. The public static helpers are used in order:
 * openDishList, orderAndSubmit, then enterPayPassword after the pay screen's submit, with balance
 * to read the backend's figure afterwards. Each step waits through TestBackend.idleUntil for the
 * asynchronous loads its screen starts.
 */
package com.telvevex.supercanteen.module.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest.ParseType;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.dish.domain.Dish;
import com.telvevex.supercanteen.module.merchant.domain.Merchant;
import com.telvevex.supercanteen.module.merchant.ui.MerchantDishListUI;
import com.telvevex.supercanteen.module.order.domain.DishPeriod;
import com.telvevex.supercanteen.module.order.ui.PayMainUI;
import com.telvevex.supercanteen.module.order.ui.PayedSuccessUI;
import com.telvevex.supercanteen.module.user.domain.LoadAccountBalanceRequest;
import com.telvevex.supercanteen.module.user.ui.LoginUI;
import com.telvevex.supercanteen.widget.BeatBall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MerchantDishListUITest {

    /** Opens a merchant's dish list as its row in MerchantListUI does. */
    public static MerchantDishListUI openDishList(Activity from, int merchantId, String name, DishPeriod period) throws Exception {
        Merchant merchant = new Gson().fromJson("{\"MERCHANT_ID\":" + merchantId + ",\"MERCHANT_NAME\":\"" + name
                + "\",\"UPDATE_TIME\":\"2015-03-01 08:00:00\"}", Merchant.class);
        // The launch is recorded on the caller's shadow, and the next line takes the intent from
        // there to build the activity.
        UiUtil.launchMerchantDishListUI(from, merchant, period, 0);
        Intent intent = shadowOf(from).getNextStartedActivity();
        MerchantDishListUI ui = Robolectric.buildActivity(MerchantDishListUI.class, intent).setup().get();
        ListView list = (ListView) ui.findViewById(R.id.pull_to_refresh);
        // The list counts as loaded once either seed dish shows, so menus with only one of them
        // still open.
        TestBackend.idleUntil(() -> row(list, "牛肉面") != null || row(list, "鱼香肉丝") != null);
        return ui;
    }

    /** The row view of a dish in the list, or null. */
    public static View row(ListView list, String dishName) {
        ListAdapter adapter = list.getAdapter();
        // The adapter is asked for a fresh row with no convertView, bound to the dish, so its
        // buttons can be clicked without it being on screen; an unknown dish gives null.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Dish && dishName.equals(((Dish) adapter.getItem(i)).getName())) {
                return adapter.getView(i, null, list);
            }
        }
        return null;
    }

    /** Adds dishes to the cart and submits it on PayMainUI; returns the pay screen. */
    public static PayMainUI orderAndSubmit(MerchantDishListUI ui, String dishName, int count) throws Exception {
        ListView list = (ListView) ui.findViewById(R.id.pull_to_refresh);
        View row = row(list, dishName);
        // Each click on add puts one more portion in the cart; a count of 0 adds nothing.
        for (int i = 0; i < count; i++) {
            row.findViewById(R.id.add).performClick();
        }
        // The cart bar starts PayMainUI, which is built from the intent the list screen recorded.
        ui.findViewById(R.id.chosen).performClick();
        PayMainUI pay = Robolectric.buildActivity(PayMainUI.class, shadowOf(ui).getNextStartedActivity()).setup().get();
        // Both waits are needed: the balance line and the order rows fill in from separate loads.
        TestBackend.idleUntil(() -> ((TextView) pay.findViewById(R.id.balance)).getText().toString().contains("萝卜"));
        TestBackend.idleUntil(() -> ((android.widget.LinearLayout) pay.findViewById(R.id.list)).getChildCount() > 0);
        return pay;
    }

    /** Types the pay password into BalancePayUI's dialog and confirms. */
    public static void enterPayPassword(String password) throws Exception {
        // The check waits for the latest dialog to both have a password field and be showing, so
        // an older dialog is not typed into.
        TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.password) != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.findViewById(R.id.sure).performClick();
    }

    public static float balance(String userId) throws Exception {
        LoadAccountBalanceRequest request = new LoadAccountBalanceRequest();
        request.setUserId(userId);
        // With ParseType.PRIMITIVE the reply's value comes back in the result's object field.
        return TestBackend.send(request, ParseType.PRIMITIVE).object;
    }

    @Test
    public void cartIsOrderedAndPaidFromTheBalanceWithThePayPassword() throws Exception {
        LoginUI login = TestBackend.login("13700000011", "secret1");
        String userId = TestBackend.userId();
        // After the recharge the test expects a balance of 55, and paying 24 should leave 31.
        TestBackend.recharge(userId, "R50");
        TestBackend.setPayPassword(userId, "secret1", "654321");

        MerchantDishListUI dishes = openDishList(login, 101, "东一面馆", DishPeriod.LUNCH);
        PayMainUI pay = orderAndSubmit(dishes, "牛肉面", 2);
        // Two 牛肉面 at 12.0 each give the total 24.0.
        assertEquals("合计：24.0", ((TextView) pay.findViewById(R.id.amount)).getText().toString());
        pay.findViewById(R.id.submit).performClick();
        enterPayPassword("654321");

        // PayMainUI finishes once payment succeeds, and only then is the success screen's intent
        // recorded.
        TestBackend.idleUntil(() -> pay.isFinishing());
        Intent success = shadowOf(pay).getNextStartedActivity();
        assertEquals(PayedSuccessUI.class.getName(), success.getComponent().getClassName());
        assertEquals(55f - 24f, balance(userId), 0.001f);
        PayedSuccessUI ui = Robolectric.buildActivity(PayedSuccessUI.class, success).setup().get();
        // After this order the success screen shows the meal-collection entry.
        assertEquals(View.VISIBLE, ui.findViewById(R.id.enter_info_collar_meal).getVisibility());
    }

    @Test
    public void theBallOfAnAddedDishFliesToTheCartBadgeAndStopsThere() {
        BeatBall ball = new BeatBall(RuntimeEnvironment.getApplication());
        // A view that will not draw would never get onDraw from the framework, so the flag must be
        // off.
        assertFalse(ball.willNotDraw());
        // The ball runs from x 0 to x 30 on the same row.
        ball.setFinishCoordinate(30, 0);
        ball.startRun(0, 0);
        float[] drawnAt = new float[1];
        // The canvas keeps only the x of the last circle drawn, which is where the ball ends up.
        Canvas canvas = new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                drawnAt[0] = cx;
            }
        };
        // 50 frames reach the badge; the later ones stay there.
        for (int frame = 0; frame < 60; frame++) {
            ball.onDraw(canvas);
        }
        // After 60 frames the ball should stand exactly on the badge at x 30.
        assertEquals(30f, drawnAt[0], 0.01f);
    }
}
