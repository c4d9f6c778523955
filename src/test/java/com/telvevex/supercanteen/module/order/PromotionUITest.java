/*
 * Checks the pages reached from the home carousel and from two launcher helpers. The first two
 * tests repeatedly tap every shown RecommendedMerchantUI image inside the main screen's child
 * fragments and record the intents the taps start. The first test checks that a merchant image
 * opens its dish list for the current meal period and that a non-merchant image opens
 * AdvertisingUI. It then checks the invite QR code and the student/merchant tab toggle on that
 * page. The second test opens a carousel merchant, submits a two-item order and reads it back from
 * the backend as unpaid. The third test starts ShowFood and Treat through UiUtil and checks that
 * each one resolves and shows its title.
 */
package com.telvevex.supercanteen.module.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.application.AppMetadata;
import com.telvevex.supercanteen.common.Constants;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest.ParseType;
import com.telvevex.supercanteen.module.merchant.MerchantDishListUITest;
import com.telvevex.supercanteen.module.merchant.ui.MerchantDishListUI;
import com.telvevex.supercanteen.module.order.domain.LoadPendingPayOrderListRequest;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;
import com.telvevex.supercanteen.module.order.ui.PayMainUI;
import com.telvevex.supercanteen.module.merchant.ui.RecommendedMerchantUI;
import com.telvevex.supercanteen.module.order.ui.AdvertisingUI;
import com.telvevex.supercanteen.module.order.ui.ShowFood;
import com.telvevex.supercanteen.module.order.ui.Treat;
import com.telvevex.supercanteen.module.user.service.impl.DishPeriodProviderManager;
import com.telvevex.supercanteen.module.user.ui.LoginUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The advertising pages behind the home carousel's image without a merchant, and the show-food and treat pages. */
@RunWith(RobolectricTestRunner.class)
public class PromotionUITest {

    @Test
    public void carouselImageWithoutAMerchantOpensTheAdvertisingPages() throws Exception {
        LoginUI login = TestBackend.login("13700000701", "secret1");
        // The login screen's next started activity is the intent for the main screen.
        MainUI main = Robolectric.buildActivity(MainUI.class, shadowOf(login).getNextStartedActivity()).setup().get();

        // The user taps through the carousel's images until the backend's have replaced the bundled ones.
        Map<String, Intent> opened = new HashMap<String, Intent>();
        // The condition runs again on every idle step, so each pass taps all carousel pages that
        // are currently shown and stops once both kinds of page have been started.
        TestBackend.idleUntil(() -> {
            for (Fragment home : main.getSupportFragmentManager().getFragments()) {
                // Fragment lists can hold null entries, and a fragment's child list can be null
                // before it has children; both are skipped.
                if (home == null || home.getChildFragmentManager().getFragments() == null) {
                    continue;
                }
                for (Fragment f : home.getChildFragmentManager().getFragments()) {
                    // A carousel page whose view has not been created yet cannot be tapped, so it
                    // waits for a later pass.
                    if (f instanceof RecommendedMerchantUI && f.getView() != null) {
                        f.getView().findViewById(R.id.image).performClick();
                        // Taking the intent here removes it from the queue, so the next tap's
                        // intent is the next one read.
                        Intent intent = shadowOf(main).getNextStartedActivity();
                        opened.put(intent.getComponent().getClassName(), intent);
                    }
                }
            }
            return opened.containsKey(MerchantDishListUI.class.getName()) && opened.containsKey(AdvertisingUI.class.getName());
        });

        // A merchant's image opens its dishes for the meal period the home page shows.
        Intent dishes = opened.get(MerchantDishListUI.class.getName());
        assertNotNull(dishes.getSerializableExtra("dishperiod"));
        // The period extra must equal the provider's current period, not just be present.
        assertEquals(dishes.getSerializableExtra("dishperiod"), DishPeriodProviderManager.getDishPeriodProvider().currentDishPeriod());

        AdvertisingUI ads = Robolectric.buildActivity(AdvertisingUI.class, opened.get(AdvertisingUI.class.getName()))
                .setup().get();
        View students = ads.findViewById(R.id.contentStudent);
        View merchants = ads.findViewById(R.id.contentMerchant);
        ImageView invite = (ImageView) students.findViewById(R.id.share_QR);
        assertEquals(AppMetadata.getApplicationMetaData(Constants.APP_METADATA_SERVER_BASE_URI)
                + "/share/student/tosharedload.action?oldUsername=13700000701", OrderListUITest.decode(invite));
        // add_merchant hides the student content and shows the merchant content; add_friend
        // switches back.
        ads.findViewById(R.id.add_merchant).performClick();
        assertEquals(View.GONE, students.getVisibility());
        assertEquals(View.VISIBLE, merchants.getVisibility());
        ads.findViewById(R.id.add_friend).performClick();
        assertEquals(View.VISIBLE, students.getVisibility());
        ads.findViewById(R.id.back).performClick();
        // The back button finishes the page.
        assertEquals(true, ads.isFinishing());
    }

    @Test
    public void cartOpenedFromACarouselMerchantSubmitsItsOrder() throws Exception {
        LoginUI login = TestBackend.login("13700000702", "secret1");
        // The user id is captured right after login so the unpaid orders can be queried for this
        // user later.
        String userId = TestBackend.userId();
        ActivityController<MainUI> controller = Robolectric.buildActivity(MainUI.class,
                shadowOf(login).getNextStartedActivity()).setup();
        MainUI main = controller.get();
        // A one-element array lets the lambda store the intent, because a captured local variable
        // must be effectively final.
        Intent[] opened = new Intent[1];
        TestBackend.idleUntil(() -> {
            for (Fragment home : main.getSupportFragmentManager().getFragments()) {
                if (home == null || home.getChildFragmentManager().getFragments() == null) {
                    continue;
                }
                for (Fragment f : home.getChildFragmentManager().getFragments()) {
                    // Once a merchant intent is stored, tapping stops; intents for advertising
                    // pages are read and dropped.
                    if (f instanceof RecommendedMerchantUI && f.getView() != null && opened[0] == null) {
                        f.getView().findViewById(R.id.image).performClick();
                        Intent intent = shadowOf(main).getNextStartedActivity();
                        // Only taps that open MerchantDishListUI are kept.
                        if (MerchantDishListUI.class.getName().equals(intent.getComponent().getClassName())) {
                            opened[0] = intent;
                        }
                    }
                }
            }
            return opened[0] != null;
        });
        TestBackend.settle();

        MerchantDishListUI dishes = Robolectric.buildActivity(MerchantDishListUI.class, opened[0]).setup().get();
        ListView list = (ListView) dishes.findViewById(R.id.pull_to_refresh);
        // The opened merchant may sell 小笼包 or 热干面, so the test waits until either dish row
        // appears.
        TestBackend.idleUntil(() -> MerchantDishListUITest.row(list, "小笼包") != null
                || MerchantDishListUITest.row(list, "热干面") != null);
        // Whichever dish is present is the one ordered and checked against the backend later.
        String dish = MerchantDishListUITest.row(list, "小笼包") != null ? "小笼包" : "热干面";
        // The helper orders two of the dish and returns the pay page it reaches.
        PayMainUI pay = MerchantDishListUITest.orderAndSubmit(dishes, dish, 2);
        pay.findViewById(R.id.submit).performClick();

        // Submitted, the order waits to be paid (the new user's balance can't pay it).
        TestBackend.idleUntil(() -> "余额不足，请选择其他支付方式".equals(ShadowToast.getTextOfLatestToast()));
        LoadPendingPayOrderListRequest unpaid = new LoadPendingPayOrderListRequest();
        unpaid.setUserId(userId);
        List<Order<ShoppingAble>> orders = TestBackend.send(unpaid, ParseType.COLLECTION).list;
        // Exactly one unpaid order must exist: the one just submitted, holding two of the chosen
        // dish.
        assertEquals(1, orders.size());
        assertEquals(2, orders.get(0).getDetailList().get(0).getCount());
        assertEquals(dish, orders.get(0).getDetailList().get(0).getCommodity().getName());
        controller.pause().stop().destroy();
    }

    @Test
    public void showFoodAndTreatPagesOpen() {
        // A plain Activity is the launcher, so the only intents it starts come from UiUtil.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        for (Class<? extends Activity> page : java.util.Arrays.asList(ShowFood.class, Treat.class)) {
            if (ShowFood.class == page) {
                UiUtil.launchShowFood(from);
            } else {
                UiUtil.launchTreat(from);
            }
            Intent intent = shadowOf(from).getNextStartedActivity();
            assertEquals(page.getName(), intent.getComponent().getClassName());
            // A resolved intent shows that the page is declared for the app, not just named in the
            // intent.
            assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
            Activity ui = Robolectric.buildActivity(page, intent).setup().get();
            // The first child of the content frame is the page's inflated layout; its first child
            // holds the title checked below.
            ViewGroup content = (ViewGroup) ((ViewGroup) ui.findViewById(android.R.id.content)).getChildAt(0);
            // Expected titles: 晒美食 for ShowFood and 请客 for Treat.
            assertEquals(ShowFood.class == page ? "晒美食" : "请客", ((TextView) content.getChildAt(0)).getText().toString());
        }
    }
}
