/*
 * Shared helpers for the chat tests. They log in through LoginUI, start the chat service from the
 * intent LoginUI queued, log out of XMPP in tearDown, and read rows of a chat ListView. Login must
 * come before startChatService, because the service intent only appears in the application's
 * started-service queue after LoginUI has run. The row helpers build each row afresh from the
 * adapter rather than reading visible children, so they work even when the list has not been laid
 * out.
 */
package com.telvevex.supercanteen.module.xmpp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.module.user.ui.LoginUI;
import com.telvevex.supercanteen.module.xmpp.service.TelvevexChatService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The chat tests' user: registered, logged in through LoginUI, and into XMPP by the service it starts. */
final class ChatSession {

    /**
     * Every user logged in through these helpers shares this password; peers registered directly
     * in the tests use their own.
     */
    static final String PASSWORD = "secret1";

    /** Registers the user (the backend creates the XMPP account) and logs in through LoginUI, which it returns. */
    static LoginUI loginApp(String msisdn) throws Exception {
        TestBackend.register(msisdn, PASSWORD);
        return login(msisdn);
    }

    /** Logs a registered user in through LoginUI, which it returns. */
    static LoginUI login(String msisdn) throws Exception {
        final LoginUI login = Robolectric.buildActivity(LoginUI.class).setup().get();
        TestBackend.fill(login, msisdn, PASSWORD);
        login.findViewById(R.id.login).performClick();
        // LoginUI finishing is taken as the app login having succeeded.
        TestBackend.idleUntil(login::isFinishing);
        return login;
    }

    /** Starts TelvevexChatService with the intent LoginUI sent, and waits for the XMPP login. */
    static TelvevexChatService startChatService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Skips started services until it finds the chat service's intent; the assertion fails the
        // test if the queue runs out first. Skipped intents are consumed and lost.
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull("TelvevexChatService not started", intent);
        } while (intent.getComponent() == null
                || !TelvevexChatService.class.getName().equals(intent.getComponent().getClassName()));
        return startChatService(intent);
    }

    /** Starts TelvevexChatService with that intent and waits until XMPPLoginUtil reports the user online. */
    static TelvevexChatService startChatService(Intent intent) throws Exception {
        // A one-element array lets the anonymous listener set a flag that the wait reads.
        final boolean[] online = new boolean[1];
        XMPPLoginUtil.OnlineStateListener listener = new XMPPLoginUtil.OnlineStateListener() {
            public void online() {
                online[0] = true;
            }

            public void offline(String reason) {
            }

            public void progress(String reason, int seconds) {
            }
        };
        // Added before the service is created, so an online event fired during start is not
        // missed.
        XMPPLoginUtil.addOnlineStateListener(listener);
        TelvevexChatService service = Robolectric.buildService(TelvevexChatService.class, intent).create()
                .startCommand(0, 1).get();
        TestBackend.idleUntil(() -> online[0]);
        // Removed once online, so later state changes don't reach this listener. If the wait
        // throws, the listener stays registered.
        XMPPLoginUtil.removeOnlineStateListener(listener);
        return service;
    }

    /** Logs out of XMPP, as the app does when the user logs off; the connection is static. */
    static void logoutXmpp() throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        XMPPLoginUtil.logout(latch::countDown, true);
        // The result of the await is ignored, so a logout that takes more than ten seconds is not
        // reported.
        latch.await(10, TimeUnit.SECONDS);
    }

    /** Waits until the app starts an activity of that class from its own context, and returns the intent. */
    static Intent awaitStartedActivity(final Class<?> activity) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] found = new Intent[1];
        TestBackend.idleUntil(() -> {
            // The loop stops at the first match, so later intents stay queued, while earlier
            // intents for other classes are consumed.
            for (Intent i = shadowOf(app).getNextStartedActivity(); i != null && found[0] == null;
                    i = shadowOf(app).getNextStartedActivity()) {
                if (i.getComponent() != null && activity.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Opens MainUI as LoginUI asked, on its chat tab (ChatMainUI), once the merchant tab's first
     * loads have released the main thread's lock that the chat lists take too.
     */
    static MainUI openChatTab(LoginUI login) throws Exception {
        // Builds MainUI from the next activity LoginUI started, so the login passed in must be the
        // one that just finished.
        MainUI main = Robolectric.buildActivity(MainUI.class, shadowOf(login).getNextStartedActivity()).setup().get();
        TestBackend.settle();
        ((ViewGroup) main.findViewById(R.id.tabindicator)).getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Whether a row of the list shows the text in the view with that id. */
    static boolean shows(ListView list, int viewId, String text) {
        return rowShowing(list, viewId, text) >= 0;
    }

    /** The list position (headers counted) of the first row showing the text, or -1. */
    static int rowShowing(ListView list, int viewId, String text) {
        // Positions run over the whole adapter, so a match may be at a header position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (shows(list, i, viewId, text)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the row at that adapter position shows the text in the view with that id. */
    static boolean shows(ListView list, int position, int viewId, String text) {
        ListAdapter adapter = list.getAdapter();
        // Passing null as the recycled view makes the adapter inflate a new row on each call, so
        // the result never depends on view recycling.
        View content = adapter.getView(position, null, list).findViewById(viewId);
        // A view with that id that is not a TextView counts as not showing the text.
        return content instanceof TextView && text.equals(((TextView) content).getText().toString());
    }

    /**
     * Not instantiable; every member is static.
     */
    private ChatSession() {
    }
}
