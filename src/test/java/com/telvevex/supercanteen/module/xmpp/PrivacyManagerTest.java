package com.telvevex.supercanteen.module.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.module.xmpp.service.PrivacyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        XmppPeer me = XmppPeer.login("13900400014", "watch");
        try {
            assertTrue(PrivacyManager.addToPrivacyList("13900400015"));
            assertTrue(PrivacyManager.isInPrivacyList("13900400015"));

            mPeer = XmppPeer.login("13900400015");
            mPeer.sendText("13900400014", "在吗");
            assertNull(me.nextText(3000));

            assertTrue(PrivacyManager.deleteFromPrivacyList("13900400015"));
            mPeer.sendText("13900400014", "在吗");
            assertEquals("在吗", me.nextText().getBody());
        } finally {
            me.close();
        }
    }
}
