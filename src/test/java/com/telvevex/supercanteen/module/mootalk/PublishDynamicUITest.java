/*
 * Logs a newly registered user in through LoginUtil and opens PublishDynamicUI. It checks that the
 * WebView loaded the publish page for that user's id, fetches the page over HTTP to see it defines
 * publishDynamic, and checks that the title's end icon calls that function.
 */
package com.telvevex.supercanteen.module.mootalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.module.mootalk.ui.PublishDynamicUI;
import com.telvevex.supercanteen.module.user.service.LoginUtil;
import com.telvevex.supercanteen.widget.CommonTitle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class PublishDynamicUITest {

    @Test
    public void loadsThePublishPageOfTheActiveUserAndRunsItsPublishFunction() throws Exception {
        // The last four digits of the clock in milliseconds make the number; for example, a time
        // ending in 3456 gives 13600003456, so repeated runs usually register new numbers.
        String msisdn = "1360000" + String.format("%04d", System.currentTimeMillis() % 10000);
        String userId = TestBackend.register(msisdn, "secret1").getUserId();
        // A one-element array lets the anonymous callback set a flag that the polling lambda can
        // read.
        final boolean[] done = new boolean[1];
        LoginUtil login = new LoginUtil(RuntimeEnvironment.getApplication());
        LoginUtil.LoginCallback callback = new LoginUtil.LoginCallback() {
            public void loginSuccess() {
                done[0] = true;
            }

            public void loginFailure(int code, String message) {
            }

            public void loginTimeout() {
            }
        };
        login.setLoginCallback(callback);
        login.login(msisdn, "secret1");
        // The login must succeed before the screen opens; failure and timeout callbacks do
        // nothing, so only success ends the wait.
        TestBackend.idleUntil(() -> done[0]);

        PublishDynamicUI ui = Robolectric.buildActivity(PublishDynamicUI.class,
                new Intent(RuntimeEnvironment.getApplication(), PublishDynamicUI.class)).setup().get();
        WebView web = (WebView) ui.findViewById(R.id.webview);
        String page = shadowOf(web).getLastLoadedUrl();
        // The page URL carries the logged-in user's id as its userId query parameter.
        assertTrue(page, page.endsWith("/publish.html?userId=" + userId));
        // The page is fetched with a real connection, so the server that serves it has to be
        // reachable.
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        assertEquals(200, connection.getResponseCode());
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        byte[] buffer = new byte[4096];
        // Reading stops when read returns -1 at end of stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            html.write(buffer, 0, n);
        }
        assertTrue(html.toString("UTF-8").contains("function publishDynamic()"));

        // The title's end icon runs the page's publish function.
        ((CommonTitle) ui.findViewById(R.id.title)).getEndIcon().performClick();
        // A javascript: URL passed to loadUrl is recorded as the last loaded URL, which shows the
        // icon's click called the page function.
        assertEquals("javascript:publishDynamic()", shadowOf(web).getLastLoadedUrl());
    }
}
