package com.telvevex.supercanteen.module.xmpp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.module.user.ui.LoginUI;
import com.telvevex.supercanteen.module.xmpp.ui.ChatUI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecentMessagesUITest {

    private XmppPeer mPeer;

    @After
    public void tearDown() throws Exception {
        if (mPeer != null) {
            mPeer.close();
        }
        ChatSession.logoutXmpp();
    }

    @Test
    public void recentMessagesShowReceivedConversationAndOpenIt() throws Exception {
        LoginUI login = ChatSession.loginApp("13900400005");
        TestBackend.register("13900400006", "secret2");
        MainUI main = ChatSession.openChatTab(login);
        ChatSession.startChatService();
        Fragment recent = main.getSupportFragmentManager().findFragmentById(R.id.recentmessagesFragment);
        final ListView list = (ListView) recent.getView().findViewById(R.id.recent_contacts);

        mPeer = XmppPeer.login("13900400006");
        mPeer.sendText("13900400005", "你在吗");
        TestBackend.idleUntil(() -> ChatSession.shows(list, R.id.summary, "你在吗"));

        list.performItemClick(null, ChatSession.rowShowing(list, R.id.summary, "你在吗"), 0);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatUI.class.getName(), chat.getComponent().getClassName());
        assertEquals("13900400006@localhost", chat.getStringExtra("peerJID"));
    }
}
