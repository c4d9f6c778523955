/*
 * Checks another user's profile as it is reached from the forum. One user publishes a theme
 * through a direct request; a second user signs in, opens the forum tab, finds the theme's row in
 * the feed and taps the author's avatar. The started intent is turned into a UserSettingUI whose
 * container fragment is OtherUserInfoUI. The test waits for its fields to load, then follows and
 * unfollows, checking the viewer's roster in the store. A second test opens an unknown id and
 * checks the reload state after the backend refuses.
 */
package com.telvevex.supercanteen.module.user.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest.ParseType;
import com.telvevex.supercanteen.module.forum.domain.ForumTheme;
import com.telvevex.supercanteen.module.forum.domain.PublishForumThemeRequest;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.main.ui.MainUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Another user's profile, opened from a forum author's avatar. */
@RunWith(RobolectricTestRunner.class)
public class OtherUserInfoTest {

    static void publish(String userId, String content) throws Exception {
        // Builds the theme directly for the given author, skipping the forum UI, and sends it to
        // the test backend.
        PublishForumThemeRequest request = new PublishForumThemeRequest();
        request.setUserId(userId);
        request.setSchoolId(1);
        request.setContent(content);
        request.setShowSchool(true);
        TestBackend.Reply<ForumTheme> reply = TestBackend.send(request, ParseType.SINGLE_OBJECT);
        // The backend's error message doubles as the assertion text, so a failed publish reports
        // why it failed.
        assertNull(reply.errorMessage, reply.errorMessage);
    }

    /** The feed row showing this content, once the forum tab has loaded it. */
    static View row(ListView feed, String content) throws Exception {
        // A one-element array lets the lambda hand back the row it found, since a lambda cannot
        // assign a local variable.
        View[] found = new View[1];
        TestBackend.idleUntil(() -> {
            // Measuring and laying out the list at 480 by 4000 pixels each round makes the
            // ListView create child rows for the loaded items, and the tall height leaves room for
            // many rows.
            feed.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            feed.layout(0, 0, 480, 4000);
            for (int i = 0; i < feed.getChildCount(); i++) {
                TextView text = (TextView) feed.getChildAt(i).findViewById(R.id.content);
                // Rows without a content view are skipped, and when several rows match, the last
                // one wins.
                if (text != null && content.equals(text.getText().toString())) {
                    found[0] = feed.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The page of the profile screen that intent opens. */
    static View profile(Intent intent) {
        UserSettingUI profile = Robolectric.buildActivity(UserSettingUI.class, intent).setup().get();
        // The profile screen hosts OtherUserInfoUI in its container, so the cast fails if another
        // fragment is shown there.
        OtherUserInfoUI page = (OtherUserInfoUI) profile.getSupportFragmentManager().findFragmentById(R.id.container);
        return page.getView();
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void authorsProfileLoadsAndIsFollowedAndUnfollowed() throws Exception {
        String author = TestBackend.register("13933330021", "secret1").getUserId();
        publish(author, "二食堂的麻辣烫很好吃");
        MainUI main = TestBackend.openMain("13933330022", "secret1");
        String me = TestBackend.userId();
        TestBackend.settle();
        ((ViewGroup) main.findViewById(R.id.tabindicator)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView feed = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.allschools).getView()
                .findViewById(R.id.pull_to_refresh);
        row(feed, "二食堂的麻辣烫很好吃").findViewById(R.id.avatar).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();

        View page = profile(intent);
        // The username and school fill in once the author's details arrive from the backend.
        TestBackend.idleUntil(() -> "同学0021".equals(text(page, R.id.username))
                && text(page, R.id.school_info).contains("南京大学"));
        Button follow = (Button) page.findViewById(R.id.pay_attention);
        assertEquals("关注", follow.getText().toString());
        follow.performClick();
        TestBackend.idleUntil(() -> "取消关注".equals(follow.getText().toString()));
        // The roster is fetched once and checked again after unfollowing, so the store must change
        // this same map; its keys are the followed user's phone number.
        Map<String, String> roster = TestBackend.server().store.rosters.get(me);
        assertTrue(roster.containsKey("13933330021"));

        // Opened again, the page knows from the backend that the author is followed.
        View again = profile(intent);
        Button unfollow = (Button) again.findViewById(R.id.pay_attention);
        TestBackend.idleUntil(() -> "取消关注".equals(unfollow.getText().toString()));
        TestBackend.settle();
        unfollow.performClick();
        TestBackend.idleUntil(() -> "关注".equals(unfollow.getText().toString()));
        assertFalse(roster.containsKey("13933330021"));
    }

    @Test
    public void unknownUserEndsInReloadAfterTheRetries() throws Exception {
        MainUI main = TestBackend.openMain("13933330023", "secret1");
        TestBackend.settle();
        // "99999" is an id for which the backend has no user.
        UiUtil.launchUserInfoSettingPage(main, "99999", null);
        View page = profile(shadowOf(main).getNextStartedActivity());
        TestBackend.idleUntil(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, ((View) page.findViewById(R.id.reload_text).getParent()).getVisibility());
        // Tapping follow before the user has loaded shows the still-loading toast instead of
        // sending a request.
        page.findViewById(R.id.pay_attention).performClick();
        assertEquals("正在加载用户信息", ShadowToast.getTextOfLatestToast());
    }
}
