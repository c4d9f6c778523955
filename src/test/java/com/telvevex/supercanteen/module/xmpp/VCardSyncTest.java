/*
 * Checks that a profile edited in ModifyUserSettingUI is published as the user's vCard. The test
 * goes from MainUI's left-menu avatar to UserSettingUI, then to the editor, changes the nickname
 * and signature and saves. Then a second account loads the app user's vCard until the new nickname
 * shows up, and checks the other fields.
 */
package com.telvevex.supercanteen.module.xmpp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.module.user.ui.LoginUI;
import com.telvevex.supercanteen.module.user.ui.ModifyUserSettingUI;
import com.telvevex.supercanteen.module.user.ui.UserSettingUI;
import com.telvevex.supercanteen.widget.CommonTitle;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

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
        LoginUI login = ChatSession.loginApp("13900800012");
        TestBackend.register("13900800013", "secret2");
        // MainUI is built from the intent LoginUI started after login.
        MainUI main = Robolectric.buildActivity(MainUI.class, shadowOf(login).getNextStartedActivity()).setup().get();
        ChatSession.startChatService();

        main.getSupportFragmentManager().findFragmentById(R.id.id_left_menu_frame).getView()
                .findViewById(R.id.avatar).performClick();
        UserSettingUI profile = Robolectric.buildActivity(UserSettingUI.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        profile.findViewById(R.id.edit).performClick();
        final ModifyUserSettingUI editor = Robolectric.buildActivity(ModifyUserSettingUI.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        ((EditText) editor.findViewById(R.id.nickname)).setText("小李");
        ((EditText) editor.findViewById(R.id.individual_signature)).setText("爱吃面");
        ((CommonTitle) editor.findViewById(R.id.title)).getEndIcon().performClick();
        // The editor finishes only after the save, so waiting for isFinishing (with the looper
        // moved on 300 ms per check) waits for the save.
        TestBackend.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return editor.isFinishing();
        });

        mPeer = XmppPeer.login("13900800013");
        // One VCard object is filled again on each retry, so after the wait it holds the last
        // loaded card.
        final VCard card = new VCard();
        TestBackend.idleUntil(() -> "小李".equals(load(card, XmppPeer.jid("13900800012")).getNickName()));
        assertEquals("爱吃面", card.getField("SIGNATURE"));
        // GENDER, which the test never edited, must read "-1".
        assertEquals("-1", card.getField("GENDER"));
    }

    /**
     * Loads the vCard of that JID into the given card and returns the card, so it can be used
     * inside the idleUntil condition; a failed load throws XMPPException.
     */
    private VCard load(VCard card, String jid) throws XMPPException {
        card.load(mPeer.connection, jid);
        return card;
    }
}
