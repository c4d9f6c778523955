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
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.application.AppMetadata;
import com.telvevex.supercanteen.common.Constants;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.module.merchant.ui.MerchantDishListUI;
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

import java.util.HashMap;
import java.util.Map;

/** The advertising pages behind the home carousel's image without a merchant, and the show-food and treat pages. */
@RunWith(RobolectricTestRunner.class)
public class PromotionUITest {

    @Test
    public void carouselImageWithoutAMerchantOpensTheAdvertisingPages() throws Exception {
        LoginUI login = TestBackend.login("13700000701", "secret1");
        MainUI main = Robolectric.buildActivity(MainUI.class, shadowOf(login).getNextStartedActivity()).setup().get();

        // The user taps through the carousel's images until the backend's have replaced the bundled ones.
        Map<String, Intent> opened = new HashMap<String, Intent>();
        TestBackend.idleUntil(() -> {
            for (Fragment home : main.getSupportFragmentManager().getFragments()) {
                if (home == null || home.getChildFragmentManager().getFragments() == null) {
                    continue;
                }
                for (Fragment f : home.getChildFragmentManager().getFragments()) {
                    if (f instanceof RecommendedMerchantUI && f.getView() != null) {
                        f.getView().findViewById(R.id.image).performClick();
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
        assertEquals(dishes.getSerializableExtra("dishperiod"), DishPeriodProviderManager.getDishPeriodProvider().currentDishPeriod());

        AdvertisingUI ads = Robolectric.buildActivity(AdvertisingUI.class, opened.get(AdvertisingUI.class.getName()))
                .setup().get();
        View students = ads.findViewById(R.id.contentStudent);
        View merchants = ads.findViewById(R.id.contentMerchant);
        ImageView invite = (ImageView) students.findViewById(R.id.share_QR);
        assertEquals(AppMetadata.getApplicationMetaData(Constants.APP_METADATA_SERVER_BASE_URI)
                + "/share/student/tosharedload.action?oldUsername=13700000701", OrderListUITest.decode(invite));
        ads.findViewById(R.id.add_merchant).performClick();
        assertEquals(View.GONE, students.getVisibility());
        assertEquals(View.VISIBLE, merchants.getVisibility());
        ads.findViewById(R.id.add_friend).performClick();
        assertEquals(View.VISIBLE, students.getVisibility());
        ads.findViewById(R.id.back).performClick();
        assertEquals(true, ads.isFinishing());
    }

    @Test
    public void showFoodAndTreatPagesOpen() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        for (Class<? extends Activity> page : java.util.Arrays.asList(ShowFood.class, Treat.class)) {
            if (ShowFood.class == page) {
                UiUtil.launchShowFood(from);
            } else {
                UiUtil.launchTreat(from);
            }
            Intent intent = shadowOf(from).getNextStartedActivity();
            assertEquals(page.getName(), intent.getComponent().getClassName());
            assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
            Activity ui = Robolectric.buildActivity(page, intent).setup().get();
            ViewGroup content = (ViewGroup) ((ViewGroup) ui.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(ShowFood.class == page ? "晒美食" : "请客", ((TextView) content.getChildAt(0)).getText().toString());
        }
    }
}
