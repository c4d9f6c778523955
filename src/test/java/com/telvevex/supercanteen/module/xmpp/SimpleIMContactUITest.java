/*
 * Checks the contacts tab for a friendship made on the backend before the app logs in. The list
 * must show the friend under its nickname. A click must start ChatUI with the friend's JID and the
 * "locally" extra set to true. The roster is made through a direct request, so only the loading
 * and display are under test.
 */
package com.telvevex.supercanteen.module.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest.ParseType;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.module.user.domain.RegisterResult;
import com.telvevex.supercanteen.module.user.ui.LoginUI;
import com.telvevex.supercanteen.module.xmpp.bean.AddToRosterRequest;
import com.telvevex.supercanteen.module.xmpp.ui.ChatUI;

import org.junit.Test;

import java.time.Duration;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleIMContactUITest {

    @Test
    public void contactsListShowsFriendsAndOpensChat() throws Exception {
        TestBackend.register("13900400010", "secret2");
        // Registered with ChatSession.PASSWORD, so that ChatSession.login below can sign in as
        // this user.
        RegisterResult me = TestBackend.register("13900400009", ChatSession.PASSWORD);
        AddToRosterRequest add = new AddToRosterRequest();
        add.setUserId(me.getUserId());
        add.setUsername("13900400010");
        // The friendship must exist before login, so that the roster the app loads at login
        // already holds it.
        assertEquals(0, TestBackend.send(add, ParseType.NONE).errorCode);

        LoginUI login = ChatSession.login("13900400009");
        MainUI main = ChatSession.openChatTab(login);
        Fragment chatTab = main.getSupportFragmentManager().findFragmentByTag("chat");
        chatTab.getView().findViewById(R.id.contactsTab).performClick();
        // Runs the fragment switch started by the tab click, before the visibility check.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment contacts = main.getSupportFragmentManager().findFragmentById(R.id.contactsFragment);
        // The contacts fragment must be shown, not just added.
        assertFalse(contacts.isHidden());
        final ListView list = (ListView) contacts.getView().findViewById(R.id.rosterlist);
        // A nickname's pinyin is resolved in the background and the list re-sorted 5 s later.
        TestBackend.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return ChatSession.shows(list, R.id.nickname, "同学0010");
        });

        list.performItemClick(null, ChatSession.rowShowing(list, R.id.nickname, "同学0010"), 0);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatUI.class.getName(), chat.getComponent().getClassName());
        assertEquals("13900400010@localhost", chat.getStringExtra("peerJID"));
        // getBooleanExtra returns the default false when the extra is missing, so this fails
        // unless the click set it explicitly.
        assertEquals(true, chat.getBooleanExtra("locally", false));
    }
}
