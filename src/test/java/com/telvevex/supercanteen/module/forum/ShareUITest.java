/*
 * Shares a theme from its detail screen and from a feed row, and checks the toast, the counter
 * label, and the forward count stored on the backend. The share helper taps the counter's parent
 * view, which opens a PopupWindow, and then taps a target inside that popup. The ShareSDK Platform
 * class is given a success result before the detail share. The feed share runs without one and is
 * expected to fail, leaving the label and count untouched.
 */
package com.telvevex.supercanteen.module.forum;

import static com.telvevex.supercanteen.module.forum.ForumTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.module.forum.domain.ForumTheme;
import com.telvevex.supercanteen.module.forum.ui.NonAnonymousDynamicDetailUI;
import com.telvevex.supercanteen.module.main.ui.MainUI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;

@RunWith(RobolectricTestRunner.class)
public class ShareUITest {

    @After
    public void tearDown() {
        destroyStarted();
    }

    /** Taps the share counter and picks a target in the popup it opens. */
    private static void share(View shareCount, int target) {
        ((View) shareCount.getParent()).performClick();
        // The popup is fetched from the application shadow as the latest one shown, so the helper
        // must be called right after the tap that opens it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(target).performClick();
    }

    @Test
    public void sharedThemeIsReportedAndCounted() throws Exception {
        String author = register(newMsisdn());
        ForumTheme theme = publish(author, "一食堂二楼新开了奶茶店", false);
        critique(theme, author, "第二杯半价");
        String reader = login(newMsisdn());
        MainUI main = openForum();
        NonAnonymousDynamicDetailUI detail = DynamicDetailUITest.openDetail(main, R.id.allschools,
                "一食堂二楼新开了奶茶店", NonAnonymousDynamicDetailUI.class);
        ListView critiques = (ListView) detail.findViewById(R.id.critiquelist);
        // Waiting for the critique ensures the detail has finished loading before the share is
        // attempted.
        TestBackend.idleUntil(() -> shownContents(critiques).contains("第二杯半价"));

        HashMap<String, Object> done = new HashMap<String, Object>();
        done.put("ret", 0);
        // A result map with "ret" 0 is queued before sharing, and that share is expected to report
        // success.
        Platform.setNextShareResult(done);
        share(detail.findViewById(R.id.share_count), R.id.share_to_wechat);
        TestBackend.idleUntil(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        // After a successful share, the counter text changes to the new count, "1", and the
        // backend's forward count matches it.
        assertEquals("1", ((TextView) detail.findViewById(R.id.share_count)).getText().toString());
        assertEquals(1, load(reader, theme.getThemeId()).getForwardCount());
    }

    @Test
    public void sharingFromTheFeedFailsWhilePlatformsAreUnavailable() throws Exception {
        String author = register(newMsisdn());
        ForumTheme theme = publish(author, "明天食堂停电", false);
        login(newMsisdn());
        MainUI main = openForum();
        ListView feed = list(feed(main, R.id.allschools).getView(), R.id.pull_to_refresh);
        TestBackend.idleUntil(() -> shownContents(feed).contains("明天食堂停电"));

        share(row(feed, "明天食堂停电").findViewById(R.id.share_count), R.id.share_to_qzone);
        TestBackend.idleUntil(() -> "分享失败".equals(ShadowToast.getTextOfLatestToast()));
        // After a failed share, the counter keeps showing the plain share label, and the stored
        // forward count stays at zero.
        assertEquals(main.getString(R.string.share),
                ((TextView) row(feed, "明天食堂停电").findViewById(R.id.share_count)).getText().toString());
        assertEquals(0, load(author, theme.getThemeId()).getForwardCount());
    }
}
