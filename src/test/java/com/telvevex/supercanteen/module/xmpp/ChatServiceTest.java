/*
 * Checks the chat service on its own, with no UI. After logging in and starting
 * TelvevexChatService, a listener on its connection queues every incoming Message. The peer sends
 * one text, and the test requires it to arrive parsed as the app's own message type. The sender
 * address and the first piece's summary are then compared with what the peer sent.
 */
package com.telvevex.supercanteen.module.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.module.xmpp.message.TelvevexChatMessage;
import com.telvevex.supercanteen.module.xmpp.message.impl.TextPiece;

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

@RunWith(RobolectricTestRunner.class)
public class ChatServiceTest {

    private XmppPeer mPeer;

    @After
    public void tearDown() throws Exception {
        if (mPeer != null) {
            mPeer.close();
        }
        ChatSession.logoutXmpp();
    }

    @Test
    public void chatServiceLogsInAndReceivesPeerText() throws Exception {
        ChatSession.loginApp("13900400001");
        TestBackend.register("13900400002", "secret2");
        ChatSession.startChatService();

        final BlockingQueue<Packet> received = new LinkedBlockingQueue<Packet>();
        // Registered before the peer logs in and sends, so the one message cannot arrive unseen.
        XMPPLoginUtil.activeConnection().addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                received.add(packet);
            }
        }, new PacketTypeFilter(Message.class));
        mPeer = XmppPeer.login("13900400002");
        mPeer.sendText("13900400001", "你好");

        Packet packet = received.poll(10, TimeUnit.SECONDS);
        // The packet's string form is the failure message, so a timed-out poll shows "null" and a
        // plain Message shows what actually came.
        assertTrue(String.valueOf(packet), packet instanceof TelvevexChatMessage);
        TelvevexChatMessage message = (TelvevexChatMessage) packet;
        // The full address includes the peer's resource, so this checks the server domain and the
        // resource as well as the user.
        assertEquals("13900400002@localhost/peer", message.getFrom());
        assertEquals("你好", ((TextPiece) message.getMessagePieces().get(0)).getMessageSummary().toString());
    }
}
