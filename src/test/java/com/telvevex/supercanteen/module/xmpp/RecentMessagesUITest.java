/*
 * Tests of the recent-messages list on MainUI's chat tab. Offline messages must count once,
 * refreshes must leave load-more on, and a tap must open ChatUI. Private state is read through
 * ReflectionHelpers: the list's mHasMore and mRefreshing, and the fragment's mSignal semaphore.
 * refresh uses that semaphore so that a pull starts only when no load is running.
 */
package com.telvevex.supercanteen.module.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.module.user.ui.LoginUI;
import com.telvevex.supercanteen.module.xmpp.ui.ChatUI;
import com.telvevex.supercanteen.widget.listview.XListView;

import org.jivesoftware.smackx.ServiceDiscoveryManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class RecentMessagesUITest {

    /**
     * Closed in tearDown if a test logged one in.
     */
    private XmppPeer mPeer;

    @After
    public void tearDown() throws Exception {
        if (mPeer != null) {
            mPeer.close();
        }
        ChatSession.logoutXmpp();
    }

    @Test
    public void recentMessagesCountOfflineMessagesOnceAndOpenTheConversation() throws Exception {
        LoginUI login = ChatSession.loginApp("13900400005");
        TestBackend.register("13900400006", "secret2");
        mPeer = XmppPeer.login("13900400006");
        // The user's chat service is not running yet, so these three messages are sent while the
        // user is offline.
        mPeer.sendText("13900400005", "一");
        mPeer.sendText("13900400005", "二");
        mPeer.sendText("13900400005", "三");
        // A service-discovery round trip with the server completes after the three sends.
        ServiceDiscoveryManager.getInstanceFor(mPeer.connection).discoverInfo(XmppPeer.DOMAIN);
        MainUI main = ChatSession.openChatTab(login);
        Fragment recent = main.getSupportFragmentManager().findFragmentById(R.id.recentmessagesFragment);
        final XListView list = (XListView) recent.getView().findViewById(R.id.recent_contacts);

        // The messages sent while offline arrive (stored at once, published one by one) while the
        // list reloads: each counts once, and the last one is the summary.
        ChatSession.startChatService();
        // The refresh is started right after the service, so the offline messages arrive while the
        // list is reloading.
        list.performRefresh();
        TestBackend.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return ChatSession.shows(list, R.id.summary, "三");
        });
        // Two more seconds let any late arrival land before the count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int row = ChatSession.rowShowing(list, R.id.summary, "三");
        assertNotEquals(-1, row);
        // Three messages give an unread count of 3, one each.
        assertEquals(true, ChatSession.shows(list, row, R.id.unread, "3"));

        // With the first page loaded, refreshes that find nothing newer leave load-more on.
        refresh(recent, list);
        // The second refresh finds nothing newer than the first.
        refresh(recent, list);
        assertTrue((Boolean) ReflectionHelpers.getField(list, "mHasMore"));

        mPeer.sendText("13900400005", "你在吗");
        TestBackend.idleUntil(() -> ChatSession.shows(list, R.id.summary, "你在吗"));
        // The click goes by the row's position; the view argument is null.
        list.performItemClick(null, ChatSession.rowShowing(list, R.id.summary, "你在吗"), 0);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatUI.class.getName(), chat.getComponent().getClassName());
        // The chat is opened with the peer's bare JID.
        assertEquals("13900400006@localhost", chat.getStringExtra("peerJID"));
    }

    /** Pulls the list to refresh once no load is running, and waits until the refresh header is put away. */
    private static void refresh(Fragment recent, XListView list) throws Exception {
        // A free permit means no load holds the fragment's semaphore.
        Semaphore loading = ReflectionHelpers.getField(recent, "mSignal");
        TestBackend.idleUntil(() -> loading.availablePermits() > 0);
        list.performRefresh();
        TestBackend.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The refresh is over once the list's mRefreshing flag falls.
            return !(Boolean) ReflectionHelpers.getField(list, "mRefreshing");
        });
    }
}
