/*
 * Checks what the publish and critique forms refuse, and covers a publish that fails while offline
 * and is sent again once the network returns. Connectivity is faked through Robolectric's
 * ConnectivityManager shadow: setOnline installs a connected Wi-Fi NetworkInfo or clears the
 * active network. Tests publish and read through the ForumTestSupport helpers and TestBackend.
 * They judge each outcome by the latest toast, by whether the activity is finishing, and by what
 * the backend stores. Teardown restores connectivity before destroying activities, so one test
 * left offline does not leave the network down for the next.
 */
package com.telvevex.supercanteen.module.forum;

import static com.telvevex.supercanteen.module.forum.ForumTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.module.forum.domain.ForumTheme;
import com.telvevex.supercanteen.module.forum.ui.AnonymousDynamicDetailUI;
import com.telvevex.supercanteen.module.forum.ui.AnonymousPublishDynamicUI;
import com.telvevex.supercanteen.module.forum.ui.NonAnonymousPublishDynamicUI;
import com.telvevex.supercanteen.module.forum.ui.PublishDynamicUI;
import com.telvevex.supercanteen.module.main.ui.MainUI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** What the publish and critique forms refuse, and a publish that fails and is sent again. */
@RunWith(RobolectricTestRunner.class)
public class PublishAndCritiqueRulesTest {

    @After
    public void tearDown() {
        // Going back online comes first, so a test that fails midway while offline does not leave
        // later tests without a network.
        setOnline(true);
        destroyStarted();
    }

    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Passing null as the active network is how the offline state is modelled. Any non-null
        // value is a connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void publishFormsRefuseAnEmptyThemeAndAnAnonymousOneWithoutNickname() throws Exception {
        login(newMsisdn());
        MainUI main = openForum();
        PublishDynamicUI named = openPublisher(main, NonAnonymousPublishDynamicUI.class);
        // With no content entered, the named form must refuse and show the "say something" toast.
        named.findViewById(R.id.publish).performClick();
        assertEquals("说点什么吧", ShadowToast.getTextOfLatestToast());

        // The anonymous publisher opens from the this-school tab, so that tab is selected first.
        forumUI(main).getView().findViewById(R.id.thisschoolTab).performClick();
        PublishDynamicUI anonymous = openPublisher(main, AnonymousPublishDynamicUI.class);
        ((EditText) anonymous.findViewById(R.id.content)).setText("没有昵称的帖子");
        ((EditText) anonymous.findViewById(R.id.anonymous_nickname)).setText("   ");
        // A nickname of only spaces must count as empty, so the refusal shows that the nickname is
        // checked after trimming whitespace.
        anonymous.findViewById(R.id.publish).performClick();
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        // Advancing the clock two seconds makes sure neither form closes later on a delayed step
        // after refusing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(named.isFinishing());
        assertFalse(anonymous.isFinishing());
    }

    @Test
    public void publishThatFailsOfflineStaysOpenAndGoesThroughWithItsImageLater() throws Exception {
        String userId = login(newMsisdn());
        MainUI main = openForum();
        PublishDynamicUI publisher = openPublisher(main, NonAnonymousPublishDynamicUI.class);
        ((EditText) publisher.findViewById(R.id.content)).setText("断网时发的帖子");
        addImage(publisher, pngFile(80, 60, false));
        // Connectivity drops after the image is attached, so the first publish fails on the
        // network check and not on the form.
        setOnline(false);
        publisher.findViewById(R.id.publish).performClick();
        TestBackend.idleUntil(() -> publisher.getString(R.string.network_unavailable)
                .equals(ShadowToast.getTextOfLatestToast()));
        // A publish that fails must leave the form open with its content and image, so it can be
        // sent again.
        assertFalse(publisher.isFinishing());

        setOnline(true);
        // Settling lets the backend absorb the change back to online before the second tap.
        TestBackend.settle();
        publisher.findViewById(R.id.publish).performClick();
        TestBackend.idleUntil(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
        ListView feed = list(feed(main, R.id.allschools).getView(), R.id.pull_to_refresh);
        TestBackend.idleUntil(() -> shownContents(feed).contains("断网时发的帖子"));
        ForumTheme theme = load(userId, themes(feed).get(0).getThemeId());
        assertEquals(1, theme.getMediaList().size());
        // The stored thumbnail name carries the 80x60 size of the image attached before the
        // failure, which shows the retry kept it.
        assertTrue(theme.getMediaList().get(0).getThumbnail().endsWith("_80x60.action"));
    }

    @Test
    public void anonymousCritiqueNeedsTextAndANicknameAndBackClosesTheColourPanelFirst() throws Exception {
        String author = register(newMsisdn());
        // The theme is published with the anonymous flag set, so it appears under the this-school
        // feed that the detail is opened from.
        ForumTheme theme = publish(author, "图书馆旁边的食堂几点开门", true);
        String reader = login(newMsisdn());
        MainUI main = openForum();
        forumUI(main).getView().findViewById(R.id.thisschoolTab).performClick();
        AnonymousDynamicDetailUI detail = DynamicDetailUITest.openDetail(main, R.id.thisschool,
                "图书馆旁边的食堂几点开门", AnonymousDynamicDetailUI.class);
        ListView critiques = (ListView) detail.findViewById(R.id.critiquelist);

        ((TextView) detail.findViewById(R.id.anonymous_nickname)).setText("早起的鸟");
        // The first tap on the critique button is expected to open the editor, so text can be
        // entered before the real attempt.
        detail.findViewById(R.id.btn_critique).performClick();
        ((EditText) detail.findViewById(R.id.critique_editor)).setText("七点");
        ((TextView) detail.findViewById(R.id.anonymous_nickname)).setText("");
        detail.findViewById(R.id.btn_critique).performClick();
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        // The list still holds only the theme's own row, so the refused critique was never added.
        assertEquals(Arrays.asList("图书馆旁边的食堂几点开门"), shownContents(critiques));

        detail.findViewById(R.id.color_panel).performClick();
        View panel = detail.findViewById(R.id.color_panel_layout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Back is expected to close the open colour panel first and leave the activity running. A
        // second back would be needed to leave.
        detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(detail.isFinishing());
        // The server-side count stays at zero, which confirms nothing was posted by either tap.
        assertEquals(0, load(reader, theme.getThemeId()).getCritiqueCount());
    }
}
