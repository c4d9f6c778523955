/*
 * Publishes themes through the named and anonymous publisher screens and follows each into the
 * forum feeds and the backend store. Each test logs in a fresh user, opens the forum, fills in the
 * publisher, and waits for the success toast. It then polls the feed ListView until the new theme
 * is its first row, and inspects both the row views and the ForumTheme and ThemeMedia data. Image
 * uploads are asynchronous, so the stored media, the drawable in the row, and the original's URI
 * are each awaited separately.
 */
package com.telvevex.supercanteen.module.forum;

import static com.telvevex.supercanteen.module.forum.ForumTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ListView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.module.forum.domain.ForumTheme;
import com.telvevex.supercanteen.module.forum.domain.ThemeMedia;
import com.telvevex.supercanteen.module.forum.ui.AnonymousPublishDynamicUI;
import com.telvevex.supercanteen.module.forum.ui.NonAnonymousPublishDynamicUI;
import com.telvevex.supercanteen.module.forum.ui.PublishDynamicUI;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.widget.CycleIndicatorView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PublishDynamicUITest {

    @After
    public void tearDown() {
        destroyStarted();
    }

    @Test
    public void namedThemeWithAnImageIsUploadedAndShownInTheFeed() throws Exception {
        login(newMsisdn());
        MainUI main = openForum();
        PublishDynamicUI publisher = openPublisher(main, NonAnonymousPublishDynamicUI.class);
        ((EditText) publisher.findViewById(R.id.content)).setText("今天的糖醋排骨");
        addImage(publisher, pngFile(120, 90, false));
        publisher.findViewById(R.id.publish).performClick();
        TestBackend.idleUntil(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
        // The publisher is expected to finish only after a short delay following the toast, so the
        // clock is advanced one second before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(publisher.isFinishing());

        ListView named = list(feed(main, R.id.allschools).getView(), R.id.pull_to_refresh);
        // The check waits for the new theme to be at the top of the named feed, because older
        // themes may be listed before the refresh lands.
        TestBackend.idleUntil(() -> !themes(named).isEmpty() && "今天的糖醋排骨".equals(themes(named).get(0).getContent()));
        ForumTheme theme = themes(named).get(0);
        assertEquals(1, theme.getMediaList().size());
        // A 120x90 image keeps its own size in the thumbnail name.
        assertTrue(theme.getMediaList().get(0).getThumbnail().endsWith("_120x90.action"));
        ImageView image = (ImageView) row(named, "今天的糖醋排骨").findViewById(R.id.image);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The row's image loads asynchronously, so the test waits until a real bitmap replaces any
        // placeholder. The width then confirms it is the uploaded 120-pixel image.
        TestBackend.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(120, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void anonymousThemeGoesToTheAnonymousFeedWithItsNicknameAndColour() throws Exception {
        login(newMsisdn());
        MainUI main = openForum();
        // The anonymous publisher is opened from the this-school tab, which is the anonymous feed.
        forumUI(main).getView().findViewById(R.id.thisschoolTab).performClick();
        PublishDynamicUI publisher = openPublisher(main, AnonymousPublishDynamicUI.class);
        ((EditText) publisher.findViewById(R.id.content)).setText("谁知道三食堂几点关门");
        ((EditText) publisher.findViewById(R.id.anonymous_nickname)).setText("夜猫子");
        // The colour choices are views tagged "colorIndicator_N" inside the container. The tag
        // with N = 3 is expected to produce the colour string checked on the row below.
        publisher.findViewById(R.id.container).findViewWithTag("colorIndicator_3").performClick();
        publisher.findViewById(R.id.publish).performClick();
        TestBackend.idleUntil(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));

        ListView anonymous = list(feed(main, R.id.thisschool).getView(), R.id.pull_to_refresh);
        TestBackend.idleUntil(() -> !themes(anonymous).isEmpty()
                && "谁知道三食堂几点关门".equals(themes(anonymous).get(0).getContent()));
        View row = row(anonymous, "谁知道三食堂几点关门");
        assertEquals("夜猫子", ((TextView) row.findViewById(R.id.nickname)).getText().toString());
        CycleIndicatorView indicator = (CycleIndicatorView) row.findViewById(R.id.cycle_indicator);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertEquals("#5E35B1", indicator.getBackgroundColorString());
        // Anonymous rows show the nickname and colour indicator in place of the avatar, which is
        // hidden.
        assertEquals(View.GONE, row.findViewById(R.id.avatar).getVisibility());
        ListView named = list(feed(main, R.id.allschools).getView(), R.id.pull_to_refresh);
        // An anonymous theme must not also appear in the named feed.
        assertFalse(shownContents(named).contains("谁知道三食堂几点关门"));
    }

    @Test
    public void mediaSyncUploadsTheOriginalAfterTheThumbnail() throws Exception {
        String userId = login(newMsisdn());
        MainUI main = openForum();
        PublishDynamicUI publisher = openPublisher(main, NonAnonymousPublishDynamicUI.class);
        ((EditText) publisher.findViewById(R.id.content)).setText("高清菜单");
        // With this 200x150 image, the stored thumbnail is expected to be 100x75, half of each
        // side, while the original keeps its full size.
        addImage(publisher, pngFile(200, 150, true));
        publisher.findViewById(R.id.publish).performClick();
        TestBackend.idleUntil(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));

        ListView named = list(feed(main, R.id.allschools).getView(), R.id.pull_to_refresh);
        TestBackend.idleUntil(() -> shownContents(named).contains("高清菜单"));
        String themeId = themes(named).get(0).getThemeId();
        // The original is uploaded after the thumbnail, so its URI stays null for a while after
        // the theme is shown. The test polls the stored theme until the URI is set.
        TestBackend.idleUntil(() -> load(userId, themeId).getMediaList().get(0).getUri() != null);
        ThemeMedia media = load(userId, themeId).getMediaList().get(0);
        // The URI and thumbnail are passed as assertion messages, so a failure prints the actual
        // names.
        assertTrue(media.getUri(), media.getUri().endsWith("_200x150.action"));
        assertTrue(media.getThumbnail(), media.getThumbnail().endsWith("_100x75.action"));
    }
}
