/*
 * Checks that chat messages sent to a user who is not connected to XMPP are delivered once the
 * app's chat service logs in. They show up as a single notification that counts both messages. The
 * peer sends before the service starts, so the server has to store the messages.
 */
package com.telvevex.supercanteen.module.xmpp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.telvevex.supercanteen.TestBackend;

import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Messages sent while the user was not logged in to chat reach the app when it logs in. (Prosody
 * has no XEP-0013, so OfflineMessageResolver finds none and the server sends them after the
 * available presence, through the live pipeline.)
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineMessageTest {

    private XmppPeer mPeer;

    @After
    public void tearDown() throws Exception {
        if (mPeer != null) {
            mPeer.close();
        }
        ChatSession.logoutXmpp();
    }

    @Test
    public void messagesSentWhileOfflineArriveAtLogin() throws Exception {
        // Logs the app in without starting the chat service, so the user is still offline for XMPP
        // while the peer sends.
        ChatSession.loginApp("13900800021");
        TestBackend.register("13900800022", "secret2");
        mPeer = XmppPeer.login("13900800022");
        mPeer.sendText("13900800021", "你在吗");
        mPeer.sendText("13900800021", "明天见");
        // The server handles a stream's stanzas in order: once it answers this query, it has stored both.
        ServiceDiscoveryManager.getInstanceFor(mPeer.connection).discoverInfo(XmppPeer.DOMAIN);

        // Starting the service is what logs the app in to XMPP and lets the stored messages come
        // in.
        ChatSession.startChatService();
        final ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // Polls until exactly one notification exists whose text names the masked sender and a
        // count of 2, so the two messages are merged rather than notified separately.
        TestBackend.idleUntil(() -> notifications.size() == 1 && "139****0022 给您发来 2 条消息".equals(
                notifications.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
    }
}
