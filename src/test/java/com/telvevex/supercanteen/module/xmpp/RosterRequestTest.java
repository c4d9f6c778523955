/*
 * Tests of the roster rules the contacts screens use. The backend's add and remove requests are
 * checked for their error codes, and search and the incremental roster load are checked against
 * them. A refused friend request must become DENIED, and a contact with a digit-led nickname must
 * still be saved locally. add and remove send with ParseType.NONE and return only errorCode, where
 * 0 means success.
 */
package com.telvevex.supercanteen.module.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.common.RefreshMode;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest.ParseType;
import com.telvevex.supercanteen.module.user.domain.Gender;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.module.user.ui.LoginUI;
import com.telvevex.supercanteen.module.xmpp.bean.AddToRosterRequest;
import com.telvevex.supercanteen.module.xmpp.bean.FriendsNoticeMessageInfo;
import com.telvevex.supercanteen.module.xmpp.bean.LoadRostersRequest;
import com.telvevex.supercanteen.module.xmpp.bean.RemoveFromRosterRequest;
import com.telvevex.supercanteen.module.xmpp.bean.SearchUser;
import com.telvevex.supercanteen.module.xmpp.bean.SearchUserListRequest;
import com.telvevex.supercanteen.module.xmpp.bean.SimpleRoster;
import com.telvevex.supercanteen.module.xmpp.message.TelvevexPresence;
import com.telvevex.supercanteen.module.xmpp.service.RosterManager2;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The rules of the backend's and the local roster, and of friend-request notices, that the contacts screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RosterRequestTest {

    @Test
    public void rosterRefusesSelfDuplicatesAndStrangersAndFollowsRemovals() throws Exception {
        String me = TestBackend.register("13900400016", "secret1").getUserId();
        TestBackend.register("13900400017", "secret2");

        // Adding oneself gives 1401, an unregistered number 1004, a new friend 0, and the same
        // friend again 1402.
        assertEquals(1401, add(me, "13900400016"));
        assertEquals(1004, add(me, "13900499999"));
        assertEquals(0, add(me, "13900400017"));
        assertEquals(1402, add(me, "13900400017"));

        SearchUserListRequest search = new SearchUserListRequest();
        search.setUserId(me);
        // Both registered numbers begin with this prefix, yet one result comes back, and it is
        // marked as already in the roster.
        search.setUsername("139004000");
        List<SearchUser> found = TestBackend.send(search, ParseType.COLLECTION).list;
        assertEquals(1, found.size());
        assertTrue(found.get(0).isInRosters());

        LoadRostersRequest list = new LoadRostersRequest();
        list.setUserId(me);
        list.setRefreshMode(RefreshMode.REFRESH);
        List<SimpleRoster> rosters = TestBackend.send(list, ParseType.COLLECTION).list;
        // Asking only for rosters newer than the first one's update time returns nothing, since
        // nothing has changed since.
        list.setMostRecentTime(rosters.get(0).getUpdateTime());
        assertTrue(TestBackend.send(list, ParseType.COLLECTION).list.isEmpty());

        // The first removal gives 0, and removing again gives 1403.
        assertEquals(0, remove(me, "13900400017"));
        assertEquals(1403, remove(me, "13900400017"));
        // With no recent time the load starts from scratch, and it is empty after the removal.
        list.setMostRecentTime(null);
        assertTrue(TestBackend.send(list, ParseType.COLLECTION).list.isEmpty());
    }

    private static int add(String userId, String username) throws Exception {
        AddToRosterRequest request = new AddToRosterRequest();
        request.setUserId(userId);
        request.setUsername(username);
        return TestBackend.send(request, ParseType.NONE).errorCode;
    }

    private static int remove(String userId, String username) throws Exception {
        RemoveFromRosterRequest request = new RemoveFromRosterRequest();
        request.setUserId(userId);
        request.setUsername(username);
        return TestBackend.send(request, ParseType.NONE).errorCode;
    }

    @Test
    public void aRefusedFriendRequestIsDenied() {
        FriendsNoticeMessageInfo notice = new FriendsNoticeMessageInfo();
        // A subscribe presence is a friend request; refusing it must set its status to DENIED.
        notice.setPresence(new TelvevexPresence(Presence.Type.subscribe));
        notice.setDenied();
        assertEquals(FriendsNoticeMessageInfo.ApplyStatus.DENIED, notice.getMessageStatus());
    }

    @Test
    public void aContactWhoseNicknameHasNoPinyinIsStillSavedLocally() throws Exception {
        LoginUI login = ChatSession.loginApp("13955550011");
        SimpleRoster roster = new SimpleRoster();
        // The contact belongs to the logged-in user.
        roster.setRefUserId(new UserServiceImpl(login).loadActiveUser().getUserId());
        roster.setUserId("955550012");
        roster.setUsername("13955550012");
        // The nickname begins with a digit.
        roster.setNickname("7号窗口");
        roster.setGender(Gender.MALE);
        roster.setUpdateTime("2015-03-01 08:00:00");
        RosterManager2.asyncSaveRosters(Arrays.asList(roster));
        // Saving is asynchronous, so the test waits until the contact can be loaded by username.
        TestBackend.idleUntil(() -> RosterManager2.loadRosterByUsername("13955550012") != null);
    }
}
