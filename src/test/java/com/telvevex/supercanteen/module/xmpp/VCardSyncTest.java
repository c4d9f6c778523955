package com.telvevex.supercanteen.module.xmpp;

import static org.junit.Assert.assertEquals;

import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.module.xmpp.vcard.VCardSyncHelper;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VCardSyncTest {

    private XmppPeer mPeer;

    @After
    public void tearDown() throws Exception {
        if (mPeer != null) {
            mPeer.close();
        }
        ChatSession.logoutXmpp();
    }

    /** The profile saved in ModifyUserSettingUI reaches the user's vCard, which other users load. */
    @Test
    public void profileEditIsPublishedAsVCard() throws Exception {
        ChatSession.loginApp("13900400012");
        TestBackend.register("13900400013", "secret2");
        ChatSession.startChatService();

        User user = new UserServiceImpl(RuntimeEnvironment.getApplication()).loadActiveUser();
        user.setNickname("小李");
        user.setSignature("爱吃面");
        VCardSyncHelper.syncUserInfo(user);

        mPeer = XmppPeer.login("13900400013");
        final VCard card = new VCard();
        TestBackend.idleUntil(() -> "小李".equals(load(card, XmppPeer.jid("13900400012")).getNickName()));
        assertEquals("爱吃面", card.getField("SIGNATURE"));
        assertEquals("-1", card.getField("GENDER"));
    }

    private VCard load(VCard card, String jid) throws XMPPException {
        card.load(mPeer.connection, jid);
        return card;
    }
}
