/*
 * Runs the blacklist round trip against the test backend. The app user logs in through LoginUI,
 * the chat service connects over XMPP, and a second account acts as the peer through XmppPeer. A
 * packet listener on the app's own connection puts every incoming Message into a queue. The test
 * can then check whether the server still delivers the peer's text after each menu choice.
 * tearDown closes the peer first and then logs the app out of XMPP, so the next test starts
 * offline.
 */
package com.telvevex.supercanteen.module.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.user.ui.UserSettingUI;
import com.telvevex.supercanteen.module.xmpp.ui.ChatUI;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The blacklist option of OtherUserInfoUI's menu (IMChatMenuDialog), reached from a chat partner's avatar. */
@RunWith(RobolectricTestRunner.class)
public class BlacklistUITest {

    /**
     * The peer's own connection; it stays null until XmppPeer.login returns, which is why tearDown
     * checks it.
     */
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
        Activity login = ChatSession.loginApp("13900800014");
        TestBackend.register("13900800015", "secret2");
        ChatSession.startChatService();
        final BlockingQueue<Packet> received = new LinkedBlockingQueue<Packet>();
        // Listens on the connection the service opened. It must be registered before the peer
        // sends anything, or an early message could go unseen.
        XMPPLoginUtil.activeConnection().addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                received.add(packet);
            }
        }, new PacketTypeFilter(Message.class));
        mPeer = XmppPeer.login("13900800015");

        // A chat with the peer, whose avatar opens the peer's page.
        UiUtil.launchChatUI(login, XmppPeer.jid("13900800015"), null, true);
        final ChatUI chat = Robolectric.buildActivity(ChatUI.class, shadowOf(login).getNextStartedActivity()).setup().get();
        ((EditText) chat.findViewById(R.id.message_editor)).setText("你好");
        chat.findViewById(R.id.btn_send).performClick();
        // The reply reuses the thread of the message the peer just received, so it lands in the
        // open chat.
        mPeer.sendText("13900800014", "你好呀", mPeer.nextText().getThread());
        final ListView list = (ListView) chat.findViewById(R.id.messagelist);
        // The peer's nickname in a left-hand row shows the reply has been listed. Only then is
        // there a row whose avatar can be tapped.
        TestBackend.idleUntil(() -> ChatSession.shows(list, R.id.nicknameViewLeft, "同学0015"));
        // Drops the reply and anything else received so far, so the later polls see only messages
        // sent after the blacklist change.
        received.clear();
        // The row is built fresh from the adapter at the reply's position, and its avatar view
        // carries the click that opens the peer's page.
        View row = list.getAdapter().getView(ChatSession.rowShowing(list, R.id.chatContentViewLeft, "你好呀"), null, list);
        row.findViewById(R.id.userAvatarViewLeft).performClick();
        UserSettingUI page = Robolectric.buildActivity(UserSettingUI.class, shadowOf(chat).getNextStartedActivity())
                .setup().get();
        final View menu = page.findViewById(R.id.menu);
        // Tapping the menu before it is visible would not open the dialog, so the test waits for
        // the page to show it.
        TestBackend.idleUntil(() -> menu.getVisibility() == View.VISIBLE);

        TextView option = chooseBlacklistOption(menu, "加入黑名单");
        // The label flips only after the change has taken effect; sending before that could race
        // the block.
        TestBackend.idleUntil(() -> "移出黑名单".equals(option.getText().toString()));
        mPeer.sendText("13900800014", "在吗");
        // Three seconds with nothing in the queue is taken as the message being blocked.
        assertNull(received.poll(3, TimeUnit.SECONDS));

        chooseBlacklistOption(menu, "移出黑名单");
        TestBackend.idleUntil(() -> "加入黑名单".equals(option.getText().toString()));
        mPeer.sendText("13900800014", "在吗");
        // With the block lifted, the same text must arrive; the longer timeout allows for normal
        // delivery.
        assertEquals("在吗", ((Message) received.poll(10, TimeUnit.SECONDS)).getBody());
    }

    /** Opens the menu, checks the blacklist option's label and taps it; returns the option. */
    private static TextView chooseBlacklistOption(View menu, String label) {
        // Each call opens a new dialog, so getLatestDialog returns the one from this tap, not the
        // first call's.
        menu.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView option = (TextView) dialog.findViewById(R.id.blacklist_option);
        assertEquals(label, option.getText().toString());
        option.performClick();
        return option;
    }
}
