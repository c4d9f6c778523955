/*
 * Tests the home merchant list: narrowing it by meal period and canteen through popup pickers,
 * then opening a merchant's dish list. main builds MainUI from the intent that the login screen
 * started. merchantNames and position walk only adapter rows between the header and footer views.
 * latestPopup returns the most recent popup shown anywhere in the app, and each picker is read
 * through it right after its layout is clicked.
 */
package com.telvevex.supercanteen.module.merchant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.module.merchant.domain.Merchant;
import com.telvevex.supercanteen.module.merchant.ui.MerchantDishListUI;
import com.telvevex.supercanteen.module.order.domain.DishPeriod;
import com.telvevex.supercanteen.module.user.ui.LoginUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MerchantListUITest {

    static MainUI main(LoginUI login) {
        return Robolectric.buildActivity(MainUI.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    static List<String> merchantNames(ListView list) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        // Adapter positions include header rows, so the loop starts after the headers and stops
        // before the footers; a list with only headers and footers gives an empty result.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            // While the list is empty its one row is a placeholder without a name.
            String name = ((Merchant) adapter.getItem(i)).getMerchantName();
            if (name != null) {
                names.add(name);
            }
        }
        return names;
    }

    /** The position of a merchant's row in the home list, or -1. */
    public static int position(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            // The index returned is an adapter position that counts the headers, so it can go
            // straight to performItemClick; name.equals on a null placeholder name is simply
            // false.
            if (name.equals(((Merchant) adapter.getItem(i)).getMerchantName())) {
                return i;
            }
        }
        return -1;
    }

    static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void browsesTheSchoolsMerchantsByMealPeriodAndCanteenAndOpensOne() throws Exception {
        MainUI main = main(TestBackend.login("13700000001", "secret1"));
        ListView list = (ListView) main.findViewById(R.id.pull_to_refresh);
        // The first load must show at least one merchant before a filter is picked; otherwise the
        // later waits could pass on stale data.
        TestBackend.idleUntil(() -> merchantNames(list).size() > 0);


        // Tomorrow's breakfast: the two merchants that serve it.
        main.findViewById(R.id.dinner_time_layout).performClick();
        PopupWindow periods = latestPopup();
        // The period option is found by its view tag, not by its position in the popup.
        periods.getContentView().findViewWithTag("3").performClick();
        TestBackend.idleUntil(() -> merchantNames(list).size() == 2
                && merchantNames(list).containsAll(java.util.Arrays.asList("东一面馆", "西二小炒")));

        // The canteen picker lists the school's canteens after "全部"; 西二食堂 keeps its merchant.
        main.findViewById(R.id.canteen_layout).performClick();
        ListView canteens = (ListView) latestPopup().getContentView();
        // Three rows means 全部 plus the school's two canteens have loaded.
        TestBackend.idleUntil(() -> canteens.getAdapter().getCount() == 3);
        // getChildAt(2) gives the view at visible index 2, which matches adapter position 2 only
        // while the first row is on screen.
        canteens.performItemClick(canteens.getChildAt(2), 2, 2);

        TestBackend.idleUntil(() -> merchantNames(list).size() == 1);
        assertEquals("西二小炒", merchantNames(list).get(0));

        // The first merchant row sits directly after the header views.
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent dishes = shadowOf(main).getNextStartedActivity();
        assertEquals(MerchantDishListUI.class.getName(), dishes.getComponent().getClassName());
        // The period and day chosen in the picker travel to the dish list as the dishperiod and
        // today_or_tomorrow extras.
        assertEquals(DishPeriod.BREAKFIRST, dishes.getSerializableExtra("dishperiod"));
        assertEquals(1, dishes.getIntExtra("today_or_tomorrow", 0));
    }
}
