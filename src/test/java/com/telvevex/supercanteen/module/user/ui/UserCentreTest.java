/*
 * Exercises the user centre entries of MainUI. Help and the user agreement are checked by the URL
 * their WebView loads and by fetching that URL from the stub server. Feedback is checked in the
 * store's list, the update check is driven by the store's latestVersionCode, and logoff must
 * return to LoginUI. open() taps an entry, asserts the class of the started activity and builds
 * it.
 */
package com.telvevex.supercanteen.module.user.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.application.AppMetadata;
import com.telvevex.supercanteen.common.utils.PreferencesWrapper;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.module.order.ui.CarryTaskAboutUsUI;
import com.telvevex.supercanteen.module.order.ui.CarryTaskFeedbackUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** The entries of the user centre (MainUI's left menu). */
@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {

    /** Taps an entry of the user centre and starts the activity it opens. */
    static <T extends Activity> T open(MainUI main, int entry, Class<T> type) {
        main.findViewById(entry).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The page a web view was told to load, fetched as its WebView would. */
    static String page(WebView view) throws Exception {
        // Robolectric's WebView loads nothing, so the test fetches the last loaded URL itself over
        // HTTP and reads the whole body.
        String url = shadowOf(view).getLastLoadedUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertTrue(connection.getContentType().startsWith("text/html"));
        try (InputStream in = connection.getInputStream()) {
            // The \A delimiter makes next() return the entire stream as a single token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void helpAndAgreementShowTheirPages() throws Exception {
        MainUI main = TestBackend.openMain("13944440001", "secret1");
        // The expected URLs are built from the app's base URI metadata, so the stub server must
        // serve the static pages under it.
        String base = AppMetadata.getApplicationMetaData("app_metadata_baseuri");
        WebView help = (WebView) open(main, R.id.help, HelpUI.class).findViewById(R.id.webview);
        assertEquals(base + "/static/help.html", shadowOf(help).getLastLoadedUrl());
        assertTrue(page(help).contains("使用帮助"));

        CarryTaskAboutUsUI about = open(main, R.id.about_us, CarryTaskAboutUsUI.class);
        // The licence entry starts RegisterProtocalDialog, which is built like any other activity.
        about.findViewById(R.id.license).performClick();
        RegisterProtocalDialog agreement = Robolectric.buildActivity(RegisterProtocalDialog.class,
                shadowOf(about).getNextStartedActivity()).setup().get();
        WebView view = (WebView) agreement.findViewById(R.id.webview);
        assertEquals(base + "/static/protocal.html", shadowOf(view).getLastLoadedUrl());
        assertTrue(page(view).contains("用户协议"));
    }

    @Test
    public void feedbackReachesTheBackend() throws Exception {
        MainUI main = TestBackend.openMain("13944440002", "secret1");
        CarryTaskFeedbackUI feedback = open(main, R.id.feedback_layout, CarryTaskFeedbackUI.class);
        ((EditText) feedback.findViewById(R.id.edit_user_feedback)).setText("希望增加夜宵商家");
        feedback.findViewById(R.id.submit).performClick();
        TestBackend.idleUntil(() -> feedback.isFinishing());
        // The newest feedback is the last entry in the store's list, and its USERID must match the
        // sender's id in the store.
        JsonObject sent = TestBackend.server().store.feedbacks.get(TestBackend.server().store.feedbacks.size() - 1);
        assertEquals("希望增加夜宵商家", sent.get("CONTENT").getAsString());
        assertEquals(TestBackend.server().store.userInfo(TestBackend.server().store.findByMsisdn("13944440002"))
                .get("USER_ID").getAsString(), sent.get("USERID").getAsString());
    }

    @Test
    public void updateCheckOffersTheNewerReleaseAndChecksTheDownload() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainUI main = TestBackend.openMain("13944440003", "secret1");
        CarryTaskAboutUsUI about = open(main, R.id.about_us, CarryTaskAboutUsUI.class);
        // Tapped again while MainUI's first loads still hold the screens' shared lock.
        TestBackend.idleUntil(() -> {
            about.findViewById(R.id.updata).performClick();
            return "您现在是最新版本！！".equals(ShadowToast.getTextOfLatestToast());
        });

        // Raising the backend's latest version to 2 makes the app offer an update, and the finally
        // block restores 1 so later tests see none.
        TestBackend.server().store.latestVersionCode = 2;
        try {
            TestBackend.idleUntil(() -> {
                about.findViewById(R.id.updata).performClick();
                // The update offer counts as shown once the latest dialog has a sure button.
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.sure) != null;
            });
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.sure).performClick();
            // The download is no package signed like this app, so it is refused and not installed.
            TestBackend.idleUntil(() -> "安装包校验失败...".equals(ShadowToast.getTextOfLatestToast()));
            // After the failed check, no further activity is started, so nothing is installed.
            assertEquals(null, shadowOf(about).getNextStartedActivity());
        } finally {
            TestBackend.server().store.latestVersionCode = 1;
        }
    }

    @Test
    public void logoffReturnsToLogin() throws Exception {
        MainUI main = TestBackend.openMain("13944440004", "secret1");
        main.findViewById(R.id.logoff).performClick();
        TestBackend.idleUntil(() -> main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginUI.class.getName(), next.getComponent().getClassName());
        // The signed-in screens are cleared from under the login screen.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The login flag is read with a default of true, so the assertion passes only if false was
        // actually stored.
        assertFalse(new PreferencesWrapper(main).getPreferencesBooleanValue("com.mootop.user_logined", true));
    }
}
