/*
 * Walks the add-friend flow through the screens. From the chat tab's add button, SearchRosterUI is
 * built from the intent MainUI started. A number fragment is typed, and the matching user's add
 * button is pressed. The friend must then be in both the local roster (RosterManager2) and the
 * backend's roster. It must also be listed on the contacts tab, which opens a chat carrying its
 * nickname.
 */
package com.telvevex.supercanteen.module.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest.ParseType;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.module.user.ui.LoginUI;
import com.telvevex.supercanteen.module.xmpp.bean.LoadRostersRequest;
import com.telvevex.supercanteen.module.xmpp.bean.SimpleRoster;
import com.telvevex.supercanteen.module.xmpp.service.RosterManager2;
import com.telvevex.supercanteen.module.xmpp.ui.SearchRosterUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchRosterUITest {

    @Test
    public void searchFindsUserAndAddsFriend() throws Exception {
        LoginUI login = ChatSession.loginApp("13900400007");
        TestBackend.register("13900400008", "secret2");
        MainUI main = ChatSession.openChatTab(login);
        // The chat tab is found by its fragment tag "chat", not by a view id.
        Fragment chatTab = main.getSupportFragmentManager().findFragmentByTag("chat");
        chatTab.getView().findViewById(R.id.addcontact).performClick();
        // Robolectric does not start activities itself, so the intent MainUI asked to start is
        // taken and built here.
        SearchRosterUI search = Robolectric.buildActivity(SearchRosterUI.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        ((EditText) search.findViewById(R.id.searchtext)).setText("0400008");
        // Advances the main looper 1.5 s, so delayed work posted after the text change, such as
        // the search, can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        final ListView list = (ListView) search.findViewById(R.id.userlist);
        TestBackend.idleUntil(() -> ChatSession.shows(list, R.id.nickname, "同学0008"));
        int row = ChatSession.rowShowing(list, R.id.nickname, "同学0008");
        // Asks the adapter for a new view of that row and clicks its add button, since the
        // ListView itself draws nothing to click in this test.
        list.getAdapter().getView(row, null, list).findViewById(R.id.add).performClick();

        // The button's text turns to "已添加" once the add has gone through.
        TestBackend.idleUntil(() -> ChatSession.shows(list, R.id.add, "已添加"));
        assertTrue(RosterManager2.hasUser(XmppPeer.jid("13900400008")));
        LoadRostersRequest request = new LoadRostersRequest();
        // The backend user id is taken from the refUserId of the first local roster entry, and the
        // backend roster is loaded with it.
        request.setUserId(RosterManager2.getRosterEntries().get(0).getRefUserId());
        List<SimpleRoster> rosters = TestBackend.send(request, ParseType.COLLECTION).list;
        assertEquals("13900400008", rosters.get(0).getUsername());

        // The contacts list shows the friend under the nickname, and its chat opens with it.
        chatTab.getView().findViewById(R.id.contactsTab).performClick();
        // Runs the pending fragment transaction, so the contacts fragment and its list exist
        // before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment contacts = main.getSupportFragmentManager().findFragmentById(R.id.contactsFragment);
        ListView contactList = (ListView) contacts.getView().findViewById(R.id.rosterlist);
        TestBackend.idleUntil(() -> ChatSession.shows(contactList, R.id.nickname, "同学0008"));
        contactList.performItemClick(null, ChatSession.rowShowing(contactList, R.id.nickname, "同学0008"), 0);
        // The chat intent carries the friend's nickname as the "peerNickname" extra.
        assertEquals("同学0008", shadowOf(main).getNextStartedActivity().getStringExtra("peerNickname"));
    }
}
