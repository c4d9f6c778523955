/*
 * Checks that MucChatUI, opened with a room JID and a RoomInfo extra, enters that multi-user room
 * as the app's user. A second account on its own connection (XmppPeer) creates and configures the
 * room as owner. It then queues every occupant presence it sees, and only after that is the
 * activity built. The test waits for the join presence and checks the occupant JID and the
 * presence type.
 */
package com.telvevex.supercanteen.module.xmpp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.module.xmpp.beans.RoomInfo;
import com.telvevex.supercanteen.module.xmpp.ui.MucChatUI;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * MucChatUI joins its room under the user's nickname. (Nothing in the app opens it yet, and
 * received group messages reach no screen: Smack's ChatManager leaves groupchat messages out.)
 */
@RunWith(RobolectricTestRunner.class)
public class MucChatUITest {

    private XmppPeer mPeer;

    /**
     * Runs even when the test fails, so the peer's socket and the app's XMPP login do not carry
     * over into the next test.
     */
    @After
    public void tearDown() throws Exception {
        if (mPeer != null) {
            mPeer.close();
        }
        ChatSession.logoutXmpp();
    }

    @Test
    public void mucChatUiJoinsTheRoomUnderTheNickname() throws Exception {
        ChatSession.loginApp("13900800019");
        TestBackend.register("13900800020", "secret2");
        ChatSession.startChatService();
        mPeer = XmppPeer.login("13900800020");
        String room = "fanyou0019@conference.localhost";
        MultiUserChat owner = new MultiUserChat(mPeer.connection, room);
        owner.join("群主");
        // A newly created room stays locked until its owner submits a configuration; an empty
        // submit form accepts the defaults, so the app's user can enter.
        owner.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
        final BlockingQueue<Presence> joined = new LinkedBlockingQueue<Presence>();
        // Added after the owner has joined, so the presences queued here come from occupants who
        // enter later, such as the app's user.
        owner.addParticipantListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                joined.add((Presence) packet);
            }
        });

        RoomInfo info = new RoomInfo();
        info.setRoomjid(room);
        info.setRoomname("饭友群");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MucChatUI.class)
                .putExtra("peerJID", room).putExtra("roomInfo", info);
        MucChatUI chat = Robolectric.buildActivity(MucChatUI.class, intent).setup().get();

        // If nothing arrives within ten seconds, poll gives null and the next line ends the test
        // with a NullPointerException.
        Presence presence = joined.poll(10, TimeUnit.SECONDS);
        // The occupant JID is the room JID, a slash, and the nickname the app joined under.
        assertEquals(room + "/同学0019", presence.getFrom());
        assertEquals(Presence.Type.available, presence.getType());
    }
}
