/*
 * Chat tests of ChatUI over XMPP. One sends a text to a peer logged in through XmppPeer and checks
 * that each side's bubble shows. The other sends before chat is logged in and checks that a
 * rebound row keeps its progress state. The mPeer field is shared with tearDown, which closes the
 * peer and logs out chat so the next test starts without a session.
 */
package com.telvevex.supercanteen.module.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.xmpp.ui.ChatUI;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatUITest {

    /**
     * Null in tests that never log a peer in; tearDown checks for that.
     */
    private XmppPeer mPeer;

    @After
    public void tearDown() throws Exception {
        if (mPeer != null) {
            mPeer.close();
        }
        // Logging out runs whether or not a peer was used.
        ChatSession.logoutXmpp();
    }

    @Test
    public void chatUiSendsTextAndShowsPeerText() throws Exception {
        Activity login = ChatSession.loginApp("13900400003");
        TestBackend.register("13900400004", "secret2");
        // The chat service starts before the peer logs in and before ChatUI opens.
        ChatSession.startChatService();
        mPeer = XmppPeer.login("13900400004");

        UiUtil.launchChatUI(login, XmppPeer.jid("13900400004"), "小王", true);
        ChatUI chat = Robolectric.buildActivity(ChatUI.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        ((EditText) chat.findViewById(R.id.message_editor)).setText("一起吃饭吗");
        chat.findViewById(R.id.btn_send).performClick();

        Message sent = mPeer.nextText();
        assertEquals("一起吃饭吗", sent.getBody());
        // The bare address drops the resource, leaving the sender's account at the local domain.
        assertEquals("13900400003@localhost", StringUtils.parseBareAddress(sent.getFrom()));

        // Replying on the received thread keeps the reply in the same conversation.
        mPeer.sendText("13900400003", "好的", sent.getThread());
        final ListView list = (ListView) chat.findViewById(R.id.messagelist);
        // Left bubbles are the peer's, right ones the user's own.
        TestBackend.idleUntil(() -> ChatSession.shows(list, R.id.chatContentViewLeft, "好的"));
        assertTrue(ChatSession.shows(list, R.id.chatContentViewRight, "一起吃饭吗"));
    }

    @Test
    public void aMessageWaitingToBeSentKeepsItsProgressWhenItsRowIsRebound() throws Exception {
        // Not logged in to chat yet: the message waits in the sending queue.
        Activity login = ChatSession.loginApp("13900400021");
        UiUtil.launchChatUI(login, XmppPeer.jid("13900400022"), "小李", true);
        ChatUI chat = Robolectric.buildActivity(ChatUI.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        ((EditText) chat.findViewById(R.id.message_editor)).setText("在食堂等你");
        chat.findViewById(R.id.btn_send).performClick();

        ListView list = (ListView) chat.findViewById(R.id.messagelist);
        int row = ChatSession.rowShowing(list, R.id.chatContentViewRight, "在食堂等你");
        // A row bound afresh with no convertView shows whatever the adapter holds, so the progress
        // must live in the message data, not in an old view.
        View rebound = list.getAdapter().getView(row, null, list);
        assertEquals(View.VISIBLE, rebound.findViewById(R.id.progress).getVisibility());
        assertEquals(View.GONE, rebound.findViewById(R.id.warn).getVisibility());
    }
}
