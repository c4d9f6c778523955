/*
 * Breaks the app's live XMPP socket, waits for XMPPLoginUtil to report the user offline, and sends
 * a text from ChatUI while disconnected. The test then polls the peer for that text in 100 ms
 * steps for up to 30 s. Between polls it idles the main looper so the app's posted work can run.
 * Finally it checks that the user is logged in again.
 */
package com.telvevex.supercanteen.module.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.xmpp.ui.ChatUI;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class ChatReconnectionTest {

    private XmppPeer mPeer;

    @After
    public void tearDown() throws Exception {
        if (mPeer != null) {
            mPeer.close();
        }
        ChatSession.logoutXmpp();
    }

    /**
     * When the connection to the chat server breaks, TelvevexReconnectionManager logs in again
     * after its delay (5 to 15 s), and a message written in the meantime is sent then.
     */
    @Test
    public void droppedConnectionIsReopenedAndQueuedMessageSent() throws Exception {
        Activity login = ChatSession.loginApp("13900800023");
        TestBackend.register("13900800024", "secret2");
        ChatSession.startChatService();
        mPeer = XmppPeer.login("13900800024");
        UiUtil.launchChatUI(login, XmppPeer.jid("13900800024"), "小赵", true);
        ChatUI chat = Robolectric.buildActivity(ChatUI.class, shadowOf(login).getNextStartedActivity()).setup().get();

        // Closing the private socket field directly drops the connection without a clean logout.
        ReflectionHelpers.<Socket>getField(XMPPLoginUtil.activeConnection(), "socket").close();
        TestBackend.idleUntil(() -> !XMPPLoginUtil.isLogined());
        ((EditText) chat.findViewById(R.id.message_editor)).setText("刚才断线了");
        chat.findViewById(R.id.btn_send).performClick();

        // Thirty seconds covers the reconnection delay, with room left for login and delivery.
        long end = System.currentTimeMillis() + 30000;
        Message sent;
        while ((sent = mPeer.nextText(100)) == null) {
            // Fails as soon as the deadline passes, instead of looping forever.
            assertTrue("not sent after reconnection", System.currentTimeMillis() < end);
            // Idling runs whatever the app has posted to the main thread; Robolectric does not run
            // it on its own.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("刚才断线了", sent.getBody());
        assertTrue(XMPPLoginUtil.isLogined());
    }
}
