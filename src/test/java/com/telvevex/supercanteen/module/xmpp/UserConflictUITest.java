/*
 * Checks what the app does when the same account logs in from a second device. The app must drop
 * its XMPP login and start UserConflictUI. That screen's re-login button starts
 * TelvevexChatService again. When the service is run, the session comes back to the app and the
 * second device is disconnected.
 */
package com.telvevex.supercanteen.module.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.module.xmpp.service.TelvevexChatService;
import com.telvevex.supercanteen.module.xmpp.ui.UserConflictUI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserConflictUITest {

    private XmppPeer mSecondDevice;

    @After
    public void tearDown() throws Exception {
        if (mSecondDevice != null) {
            mSecondDevice.close();
        }
        ChatSession.logoutXmpp();
    }

    @Test
    public void secondLoginShowsConflictScreenAndReLoginTakesSessionBack() throws Exception {
        ChatSession.loginApp("13900400011");
        ChatSession.startChatService();

        // Same account, on a separate connection with its own resource, "android".
        mSecondDevice = XmppPeer.login("13900400011", "android");
        Intent shown = ChatSession.awaitStartedActivity(UserConflictUI.class);
        // The app must count itself as logged out once the conflict screen is started.
        assertFalse(XMPPLoginUtil.isLogined());

        UserConflictUI conflict = Robolectric.buildActivity(UserConflictUI.class, shown).setup().get();
        conflict.findViewById(R.id.re_login).performClick();
        // Robolectric does not run started services, so the intent is taken here and handed to
        // ChatSession to run.
        Intent service = shadowOf(conflict).getNextStartedService();
        assertEquals(TelvevexChatService.class.getName(), service.getComponent().getClassName());
        ChatSession.startChatService(service);
        // The app's new login must push the second device off the server.
        TestBackend.idleUntil(() -> !mSecondDevice.connection.isConnected());
    }
}
