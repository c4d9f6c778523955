/*
 * Walks the app's first start through the splash, the guide, login and the main screen's tabs and
 * sliding menu, then checks that a second start goes straight to MainUI. passSplash runs the
 * launcher activity and returns the intent it forwards to. start checks that an intent resolves to
 * the expected activity before building it, and resolve names that activity for explicit and
 * implicit intents. Screens are chained by reading each activity's next started intent.
 */
package com.telvevex.supercanteen.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.module.main.ui.GuideUI;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.module.user.ui.LoginUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Starts the launcher activity as the host does and returns the intent it forwards to after the splash. */
    static Intent passSplash() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        WelcomeUI welcome = Robolectric.buildActivity(WelcomeUI.class, launch).setup().get();
        // 3.1 s of main-looper time is run so the splash's delayed forward fires before finishing
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertTrue(welcome.isFinishing());
        return shadowOf(welcome).getNextStartedActivity();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Comparing the resolved name first makes a wrong hop fail here instead of building the
        // wrong screen.
        assertEquals(type.getName(), resolve(intent));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity an intent opens, explicit or by the manifest's filters. */
    static String resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent().getClassName();
        }
        // Implicit intents go through the manifest's filters; with no match the lookup fails with
        // an exception.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name;
    }

    @Test
    public void firstStartShowsGuideThenLoginThenMainWithItsTabs() throws Exception {
        TestBackend.server();
        GuideUI guide = start(GuideUI.class, passSplash());
        ViewPager pager = (ViewPager) guide.findViewById(R.id.pager);
        // The guide's fourth page, index 3, is the one whose click leads to the login screen.
        pager.setCurrentItem(3);
        // Idling runs the pager's pending work before the child at index 3 is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        pager.getChildAt(3).performClick();
        LoginUI login = start(LoginUI.class, shadowOf(guide).getNextStartedActivity());

        // An empty password is refused on the form.
        TestBackend.register("13900000001", "secret1");
        TestBackend.fill(login, "13900000001", "");
        login.findViewById(R.id.login).performClick();
        assertEquals(login.getString(R.string.please_input_password), ShadowToast.getTextOfLatestToast());
        // The refused form must also start no activity.
        assertEquals(null, shadowOf(login).getNextStartedActivity());

        TestBackend.fill(login, "13900000001", "secret1");
        login.findViewById(R.id.login).performClick();
        TestBackend.idleUntil(() -> login.isFinishing());
        // The finished login activity is destroyed before MainUI is built from the intent it
        // started.
        TestBackend.destroy(login);
        MainUI main = start(MainUI.class, shadowOf(login).getNextStartedActivity());

        TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        ViewGroup indicator = (ViewGroup) main.findViewById(R.id.tabindicator);
        assertEquals(5, indicator.getChildCount());
        String[] fragments = {"MerchantListUI", "CarryTaskSquare", "ForumUI", "ChatMainUI", "OrderListMainUI"};
        // Tabs are clicked from index 4 down to 0. Each click must select that index and show,
        // under the tab's tag, the fragment named for it.
        for (int i = fragments.length - 1; i >= 0; i--) {
            indicator.getChildAt(i).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, tabs.getCurrentTab());
            assertEquals(fragments[i], main.getSupportFragmentManager()
                    .findFragmentByTag(tabs.getCurrentTabTag()).getClass().getSimpleName());
        }
        main.getSlidingMenu().showMenu();
        assertTrue(main.getSlidingMenu().isMenuShowing());

        // The next start of this logged-in user goes from the splash straight to MainUI.
        assertEquals(MainUI.class.getName(), resolve(passSplash()));
    }
}
