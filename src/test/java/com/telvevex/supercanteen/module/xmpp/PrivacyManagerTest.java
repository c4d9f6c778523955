package com.telvevex.supercanteen.module.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.module.xmpp.service.PrivacyManager;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The blacklist options of IMChatMenuDialog (OtherUserInfoUI's PrivacyTask calls PrivacyManager). */
@RunWith(RobolectricTestRunner.class)
public class PrivacyManagerTest {

    private XmppPeer mPeer;

    @After
    public void tearDown() throws Exception {
        if (mPeer != null) {
            mPeer.close();
        }
        ChatSession.logoutXmpp();
    }

    @Test
    public void blacklistedUserCannotReachMeUntilRemoved() throws Exception {
        ChatSession.loginApp("13900400014");
        TestBackend.register("13900400015", "secret2");
        ChatSession.startChatService();
        final BlockingQueue<Packet> received = new LinkedBlockingQueue<Packet>();
        XMPPLoginUtil.activeConnection().addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                received.add(packet);
            }
        }, new PacketTypeFilter(Message.class));

        assertTrue(PrivacyManager.addToPrivacyList("13900400015"));
        assertTrue(PrivacyManager.isInPrivacyList("13900400015"));
        mPeer = XmppPeer.login("13900400015");
        mPeer.sendText("13900400014", "在吗");
        assertNull(received.poll(3, TimeUnit.SECONDS));

        assertTrue(PrivacyManager.deleteFromPrivacyList("13900400015"));
        mPeer.sendText("13900400014", "在吗");
        assertEquals("在吗", ((Message) received.poll(10, TimeUnit.SECONDS)).getBody());
    }
}
