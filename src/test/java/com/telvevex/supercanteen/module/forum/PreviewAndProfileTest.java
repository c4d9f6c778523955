/*
 * Runs the forum feed through Robolectric and checks two taps on a feed row: a gallery cell opens
 * the image preview at that cell, and an avatar opens the author's profile. Each test logs in a
 * fresh user, brings up the forum in MainUI, and waits on TestBackend until the feed shows the
 * theme it needs. It then reads the Intent that MainUI started and launches that activity by hand
 * to inspect what it shows. The teardown runs after every test, so each one starts from the state
 * destroyStarted leaves.
 */
package com.telvevex.supercanteen.module.forum;

import static com.telvevex.supercanteen.module.forum.ForumTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.common.ui.GalleryPreviewUI;
import com.telvevex.supercanteen.module.forum.ui.NonAnonymousPublishDynamicUI;
import com.telvevex.supercanteen.module.forum.ui.PublishDynamicUI;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.module.user.ui.OtherUserInfoUI;
import com.telvevex.supercanteen.module.user.ui.UserSettingUI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreviewAndProfileTest {

    @After
    public void tearDown() {
        destroyStarted();
    }

    @Test
    public void tappingAGalleryCellPreviewsTheThemesImages() throws Exception {
        login(newMsisdn());
        MainUI main = openForum();
        PublishDynamicUI publisher = openPublisher(main, NonAnonymousPublishDynamicUI.class);
        ((EditText) publisher.findViewById(R.id.content)).setText("两份套餐对比");
        // Two images with swapped sides give the published theme two media entries, so the gallery
        // is expected to hold exactly two cells.
        addImage(publisher, pngFile(120, 90, false));
        addImage(publisher, pngFile(90, 120, false));
        publisher.findViewById(R.id.publish).performClick();
        // Publishing completes asynchronously, so the test idles until the success toast appears
        // before it reads the feed.
        TestBackend.idleUntil(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
        ListView feed = list(feed(main, R.id.allschools).getView(), R.id.pull_to_refresh);
        TestBackend.idleUntil(() -> shownContents(feed).contains("两份套餐对比"));

        GridView gallery = (GridView) row(feed, "两份套餐对比").findViewById(R.id.gallery);
        assertEquals(2, gallery.getAdapter().getCount());
        // Position 1 is the second cell, which lets the test check that the preview opens at the
        // tapped image and not at the first one.
        gallery.performItemClick(gallery.getChildAt(1), 1, 0);
        GalleryPreviewUI preview = start(GalleryPreviewUI.class, shadowOf(main).getNextStartedActivity());
        ViewPager pager = (ViewPager) preview.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // The indicator counts from one, so pager item 1 of 2 reads "2/2".
        assertEquals("2/2", ((TextView) preview.findViewById(R.id.indicator)).getText().toString());
    }

    @Test
    public void tappingAnAvatarOpensTheAuthorsProfile() throws Exception {
        String msisdn = newMsisdn();
        String author = register(msisdn);
        // The theme is published under the registered author before the reader logs in, so the
        // avatar in its row belongs to someone other than the logged-in user.
        publish(author, "谁的饭卡掉在了二食堂", false);
        login(newMsisdn());
        MainUI main = openForum();
        ListView feed = list(feed(main, R.id.allschools).getView(), R.id.pull_to_refresh);
        TestBackend.idleUntil(() -> shownContents(feed).contains("谁的饭卡掉在了二食堂"));

        row(feed, "谁的饭卡掉在了二食堂").findViewById(R.id.avatar).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(author, intent.getStringExtra("userid"));
        // The username extra is expected to carry the phone number the author registered with.
        assertEquals(msisdn, intent.getStringExtra("username"));
        UserSettingUI profile = start(UserSettingUI.class, intent);
        // The profile screen hosts its content as a fragment in R.id.container, so the test checks
        // the fragment's type and the userid argument it received.
        Fragment shown = profile.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof OtherUserInfoUI);
        assertEquals(author, shown.getArguments().getString("userid"));
    }
}
