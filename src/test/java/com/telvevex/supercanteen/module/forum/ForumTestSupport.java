/*
 * Helpers the forum tests share: they create users and content on the test backend and reach the
 * forum screens as a user would. Users come from newMsisdn, register and login, and login also
 * sets the active user and school. Themes and critiques are sent with the app's own request
 * classes through TestBackend.send. Activities built by start are kept in STARTED so that
 * destroyStarted can tear them down after each test, and the list and row helpers force a layout
 * before they read rows.
 */
package com.telvevex.supercanteen.module.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest.ParseType;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.module.forum.domain.AddCritiqueRequest;
import com.telvevex.supercanteen.module.forum.domain.ForumTheme;
import com.telvevex.supercanteen.module.forum.domain.LoadForumThemeRequest;
import com.telvevex.supercanteen.module.forum.domain.PublishForumThemeRequest;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.module.mootalk.ui.ForumUI;
import com.telvevex.supercanteen.module.forum.ui.PublishDynamicUI;
import com.telvevex.supercanteen.module.forum.ui.SchoolDynamicUI;
import com.telvevex.supercanteen.module.school.domain.SchoolInfo;
import com.telvevex.supercanteen.module.user.service.LoginUtil;
import com.telvevex.supercanteen.module.user.service.impl.SchoolProviderManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import javax.imageio.ImageIO;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/** Users, themes and the forum screens as the app reaches them, shared by the forum tests. */
final class ForumTestSupport {

    /**
     * Seeded from the clock: if the millis end in 123456, the start is 12,345,600 and the first
     * msisdn is 13712345600.
     */
    private static final AtomicLong sNextMsisdn = new AtomicLong(System.currentTimeMillis() % 1000000L * 100);
    static final String PASSWORD = "secret1";

    /** Activities started by a test, destroyed after it so no screen keeps listening. */
    static final List<ActivityController<?>> STARTED = new ArrayList<ActivityController<?>>();

    /** A fresh msisdn, so each test registers users of its own on the shared backend. */
    static String newMsisdn() {
        // The modulo keeps eight digits, so once the counter reaches 100,000,000 it gives
        // 13700000000.
        return "137" + String.format("%08d", sNextMsisdn.getAndIncrement() % 100000000L);
    }

    /** Registers a user and returns its USER_ID. */
    static String register(String msisdn) throws Exception {
        return TestBackend.register(msisdn, PASSWORD).getUserId();
    }

    /** Registers and logs a user in through LoginUtil, which stores it as the active user; returns its id. */
    static String login(String msisdn) throws Exception {
        String userId = register(msisdn);
        // A one-element array lets the callback set a flag that the wait below can read, since
        // both need a final reference.
        final boolean[] done = new boolean[1];
        LoginUtil.LoginCallback callback = new LoginUtil.LoginCallback() {
            public void loginSuccess() {
                done[0] = true;
            }

            // A failure or timeout raises AssertionError from inside the callback.
            public void loginFailure(int code, String message) {
                throw new AssertionError(message);
            }

            public void loginTimeout() {
                throw new AssertionError("login timeout");
            }
        };
        LoginUtil loginUtil = new LoginUtil(RuntimeEnvironment.getApplication());
        loginUtil.setLoginCallback(callback);
        loginUtil.login(msisdn, PASSWORD);
        // The login reply arrives asynchronously, so this waits until the success callback sets
        // the flag.
        TestBackend.idleUntil(() -> done[0]);
        // The school the merchant list picks for the user (MerchantListUI sets it the same way).
        SchoolInfo school = new SchoolInfo();
        school.setSchoolId(1);
        school.setSchoolName("示例大学");
        // Set after login; its school id 1 matches the school id that publish sends.
        SchoolProviderManager.setCurrentSchool(school);
        return userId;
    }

    /** Publishes a theme through the app's request, as the publish screens send it. */
    static ForumTheme publish(String userId, String content, boolean anonymous) throws Exception {
        PublishForumThemeRequest request = new PublishForumThemeRequest();
        request.setUserId(userId);
        request.setSchoolId(1);
        request.setContent(content);
        request.setAnonymous(anonymous);
        request.setShowSchool(true);
        if (anonymous) {
            // Anonymous themes carry a nickname made of 小 plus the content's first character, and
            // a fixed colour; empty content would make substring throw.
            request.setNickname("小" + content.substring(0, 1));
            request.setColor("#1E88E5");
        }
        TestBackend.Reply<ForumTheme> reply = TestBackend.send(request, ParseType.SINGLE_OBJECT);
        // The server's error text doubles as the assertion message, so a refused request fails
        // with its reason.
        assertNull(reply.errorMessage, reply.errorMessage);
        return reply.object;
    }

    /** Adds a critique through the app's request, as CritiqueTask sends it. */
    static void critique(ForumTheme theme, String fromUserId, String content) throws Exception {
        AddCritiqueRequest request = new AddCritiqueRequest();
        request.setThemeId(theme.getThemeId());
        request.setFromUserId(fromUserId);
        // The critique is addressed to the theme's author, and its anonymity follows the theme's.
        request.setToUserId(theme.getUser().getUserId());
        request.setContent(content);
        request.setAnonymous(theme.isAnonymous());
        if (theme.isAnonymous()) {
            request.setNickname("路人");
            request.setColor("#43A047");
        }
        TestBackend.Reply<Void> reply = TestBackend.send(request, ParseType.NONE);
        assertNull(reply.errorMessage, reply.errorMessage);
    }

    /** The theme as the backend now gives it to this user. */
    static ForumTheme load(String userId, String themeId) throws Exception {
        LoadForumThemeRequest request = new LoadForumThemeRequest();
        request.setUserId(userId);
        request.setThemeId(themeId);
        // Loaded as the given user, so per-user fields such as isAlreadyLaud reflect that user.
        TestBackend.Reply<ForumTheme> reply = TestBackend.send(request, ParseType.SINGLE_OBJECT);
        assertNull(reply.errorMessage, reply.errorMessage);
        return reply.object;
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // A null intent means the tap started nothing.
        assertNotNull("no activity started", intent);
        // Only explicit intents pass; an implicit one has no component and fails here.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Registered so that destroyStarted can tear it down even if the test fails later.
        STARTED.add(controller);
        return controller.get();
    }

    static void destroyStarted() {
        // Walks newest first, so screens started later are destroyed before the ones that started
        // them; a controller that throws is skipped.
        for (int i = STARTED.size() - 1; i >= 0; i--) {
            try {
                STARTED.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        STARTED.clear();
    }

    /**
     * MainUI of the logged-in user, on its "after_meal" tab (ForumUI). It returns once the merchant
     * tab's first load has its reply: until then that load holds the UI thread's submit lock
     * (SemaphoreUtil), and a tap on publish would be dropped, as on a device.
     */
    static MainUI openForum() throws Exception {
        MainUI main = start(MainUI.class, new Intent(RuntimeEnvironment.getApplication(), MainUI.class));
        TestBackend.idleUntil(() -> {
            // The lock is free only once the merchant tab's first load has its reply. Taking it
            // proves that, and it is released at once so the app can take it again.
            if (!SemaphoreUtil.tryThreadLock()) {
                return false;
            }
            SemaphoreUtil.releaseIfNecessaryForThreadLock();
            return true;
        });
        ViewGroup indicator = (ViewGroup) main.findViewById(R.id.tabindicator);
        // Child 2 of the tab indicator is the forum tab; idling lets ForumUI attach before callers
        // look it up.
        indicator.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static ForumUI forumUI(MainUI main) {
        return (ForumUI) main.getSupportFragmentManager().findFragmentByTag("after_meal");
    }

    /** The feed fragment: R.id.allschools (named) or R.id.thisschool (anonymous). */
    static SchoolDynamicUI feed(MainUI main, int id) {
        return (SchoolDynamicUI) main.getSupportFragmentManager().findFragmentById(id);
    }

    static ListView list(View root, int id) {
        return (ListView) root.findViewById(id);
    }

    /** The themes the list holds, in its order (header and footer rows left out). */
    static List<ForumTheme> themes(ListView list) {
        List<ForumTheme> themes = new ArrayList<ForumTheme>();
        // getItemAtPosition also counts header and footer rows, so the instanceof test keeps only
        // themes.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof ForumTheme) {
                themes.add((ForumTheme) item);
            }
        }
        return themes;
    }

    /** The contents shown by the theme rows the list has laid out. */
    static List<String> shownContents(ListView list) {
        // Measured and laid out at 480 x 4000 px so that the list creates child views for its rows
        // without a window; only rows that fit get children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> contents = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView content = (TextView) list.getChildAt(i).findViewById(R.id.content);
            // Rows without a content view, such as headers and footers, are skipped.
            if (content != null) {
                contents.add(content.getText().toString());
            }
        }
        return contents;
    }

    /** The row the list lays out for this theme. */
    static View row(ListView list, String content) {
        // Called for its layout, so that getChildAt below sees the current rows.
        shownContents(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.content);
            if (text != null && content.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + content);
    }

    /** A PNG of this size; noisy pixels make it large, so the app scales its thumbnail down. */
    static File pngFile(int width, int height, boolean noisy) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Seeded from the size, for example 100 x 50 gives 3150, so the same size always gives the
        // same pixels.
        Random random = new Random(width * 31 + height);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Noisy images get random colours, which compress poorly, while flat ones use a
                // single colour.
                image.setRGB(x, y, noisy ? random.nextInt(0xFFFFFF) : 0xE53935);
            }
        }
        // The file goes into the app's cache directory, and addImage returns it to the app as a
        // file Uri.
        File file = File.createTempFile("album", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        ImageIO.write(image, "png", file);
        return file;
    }

    /** The publisher ForumUI's publish button opens from the tab shown now. */
    static PublishDynamicUI openPublisher(MainUI main, Class<? extends PublishDynamicUI> type) {
        // The device has an SD card, where the app keeps its image cache.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        forumUI(main).getView().findViewById(R.id.publish).performClick();
        // The publisher class depends on the tab shown, so callers pass the class they expect and
        // start checks it.
        return start(type, shadowOf(main).getNextStartedActivity());
    }

    /** Picks an image from the album as the add button's popup offers it. */
    static void addImage(PublishDynamicUI publisher, File file) {
        GridView gallery = (GridView) publisher.findViewById(R.id.gallery);
        shadowOf(Looper.getMainLooper()).idle();
        // The grid's last cell is the add button; idling first lets the grid lay out its cells.
        gallery.getChildAt(gallery.getChildCount() - 1).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.from_album).performClick();
        // The album choice starts a GET_CONTENT request for a result, and the picked file comes
        // back as its data Uri with RESULT_OK, as a gallery would return it.
        Intent pick = shadowOf(publisher).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(publisher).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Idling lets the publisher handle the result before the test reads its gallery.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ForumTestSupport() {
    }
}
