/*
 * Covers notifications for incoming chat messages. The peer sends while no ChatUI is open, and the
 * test waits for exactly one notification and checks its text. It then fires the notification's
 * content intent as a tap would, and builds ChatUI from the intent that starts. Once the message
 * shows in the list, no notification may remain. A second message sent while the chat is open must
 * appear in the list without raising a notification.
 */
package com.telvevex.supercanteen.module.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.module.xmpp.ui.ChatUI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ChatNotificationTest {

    private XmppPeer mPeer;

    @After
    public void tearDown() throws Exception {
        if (mPeer != null) {
            mPeer.close();
        }
        ChatSession.logoutXmpp();
    }

    /**
     * A message that arrives while its chat is closed raises a notification; tapping it opens
     * ChatUI with the message, which clears the notification, and no other one comes while the
     * chat is open.
     */
    @Test
    public void messageOutsideTheChatIsNotifiedAndTheNotificationOpensTheChat() throws Exception {
        ChatSession.loginApp("13900800017");
        TestBackend.register("13900800018", "secret2");
        ChatSession.startChatService();
        mPeer = XmppPeer.login("13900800018");
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's notification manager shadow records each notify and cancel, so size counts
        // the notifications still showing.
        final ShadowNotificationManager notifications = shadowOf(
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        mPeer.sendText("13900800017", "晚上一起吃饭");
        TestBackend.idleUntil(() -> notifications.size() == 1);
        Notification notification = notifications.getAllNotifications().get(0);
        // The text masks the middle digits of the sender's number and counts the unread messages,
        // here 1.
        assertEquals("139****0018 给您发来 1 条消息",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Sending the PendingIntent starts the activity on the application, so the intent is read
        // from the application's shadow, not from an activity's.
        notification.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatUI.class.getName(), open.getComponent().getClassName());
        // An activity started from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ChatUI chat = Robolectric.buildActivity(ChatUI.class, open).setup().get();
        final ListView list = (ListView) chat.findViewById(R.id.messagelist);
        TestBackend.idleUntil(() -> ChatSession.shows(list, R.id.chatContentViewLeft, "晚上一起吃饭"));
        assertEquals(0, notifications.size());

        mPeer.sendText("13900800017", "好不好");
        TestBackend.idleUntil(() -> ChatSession.shows(list, R.id.chatContentViewLeft, "好不好"));
        // The pause and the main-looper idle give a late notification time to be posted before the
        // final count. Without them the check could pass too early.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
    }
}
