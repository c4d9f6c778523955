/*
 * Exercises the forum's theme detail screens against the test backend. Each test seeds a theme and
 * its critiques through ForumTestSupport as one user, then logs another user in and opens MainUI
 * on the forum tab. It taps the theme's feed row through openDetail and checks both the screen and
 * what the backend then returns for the theme. Activities started along the way are destroyed
 * after each test.
 */
package com.telvevex.supercanteen.module.forum;

import static com.telvevex.supercanteen.module.forum.ForumTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.module.forum.domain.ForumTheme;
import com.telvevex.supercanteen.module.forum.domain.ThemeCritique;
import com.telvevex.supercanteen.module.forum.ui.AnonymousDynamicDetailUI;
import com.telvevex.supercanteen.module.forum.ui.NonAnonymousDynamicDetailUI;
import com.telvevex.supercanteen.module.forum.ui.SchoolDynamicDetailUI;
import com.telvevex.supercanteen.module.main.ui.MainUI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DynamicDetailUITest {

    @After
    public void tearDown() {
        // Runs even after a failed assertion, so the next test starts with no screens left from
        // this one.
        destroyStarted();
    }

    /** Taps the feed row of the theme and starts the detail screen it opens. */
    static <T extends SchoolDynamicDetailUI> T openDetail(MainUI main, int feedId, String content, Class<T> type)
            throws Exception {
        ListView feed = list(feed(main, feedId).getView(), R.id.pull_to_refresh);
        // The feed fills asynchronously, so the row must be shown before row() can find it.
        TestBackend.idleUntil(() -> shownContents(feed).contains(content));
        row(feed, content).performClick();
        // start checks that the tap opened exactly the expected detail class.
        return start(type, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void namedThemeDetailShowsItsCritiquesAndTakesANewOne() throws Exception {
        String author = register(newMsisdn());
        // false publishes a named theme, which opens NonAnonymousDynamicDetailUI.
        ForumTheme theme = publish(author, "新来的食堂阿姨打菜手不抖", false);
        critique(theme, author, "确实，分量很足");
        String reader = login(newMsisdn());
        MainUI main = openForum();

        NonAnonymousDynamicDetailUI detail = openDetail(main, R.id.allschools, "新来的食堂阿姨打菜手不抖",
                NonAnonymousDynamicDetailUI.class);
        ListView critiques = (ListView) detail.findViewById(R.id.critiquelist);
        // The critique list shows the theme itself in its first row, followed by its critiques, as
        // the list compared below shows.
        TestBackend.idleUntil(() -> shownContents(critiques).contains("确实，分量很足"));
        assertEquals("1", ((TextView) detail.findViewById(R.id.comment_count)).getText().toString());

        ((EditText) detail.findViewById(R.id.critique_editor)).setText("明天去试试");
        detail.findViewById(R.id.btn_critique).performClick();
        // Checked without idling, so the new critique and the count of 2 appear before the backend
        // has the critique; the wait below covers the upload.
        assertEquals(Arrays.asList("新来的食堂阿姨打菜手不抖", "确实，分量很足", "明天去试试"), shownContents(critiques));
        assertEquals("2", ((TextView) detail.findViewById(R.id.comment_count)).getText().toString());
        TestBackend.idleUntil(() -> load(reader, theme.getThemeId()).getCritiqueList().size() == 2);
        // Index 1 is the new critique, after the author's own, and it goes from the reader to the
        // theme's author.
        ThemeCritique sent = load(reader, theme.getThemeId()).getCritiqueList().get(1);
        assertEquals("明天去试试", sent.getContent());
        assertEquals(reader, sent.getFromUser().getUserId());
        assertEquals(author, sent.getToUser().getUserId());
    }

    @Test
    public void anonymousThemeDetailTakesACritiqueWithNicknameAndColour() throws Exception {
        String author = register(newMsisdn());
        ForumTheme theme = publish(author, "食堂的WiFi密码是多少", true);
        String reader = login(newMsisdn());
        MainUI main = openForum();
        // The anonymous theme is looked for in the this-school feed, so that tab is selected
        // first.
        forumUI(main).getView().findViewById(R.id.thisschoolTab).performClick();

        AnonymousDynamicDetailUI detail = openDetail(main, R.id.thisschool, "食堂的WiFi密码是多少",
                AnonymousDynamicDetailUI.class);
        ((EditText) detail.findViewById(R.id.critique_editor)).setText("问前台");
        ((TextView) detail.findViewById(R.id.anonymous_nickname)).setText("知情人");
        detail.findViewById(R.id.color_panel).performClick();
        // The colour panel is opened, then the indicator tagged colorIndicator_3 is picked; the
        // backend is expected to receive #5E35B1 for it.
        detail.findViewById(R.id.color_panel_layout).findViewWithTag("colorIndicator_3").performClick();
        detail.findViewById(R.id.btn_critique).performClick();

        ListView critiques = (ListView) detail.findViewById(R.id.critiquelist);
        // The seeded theme has no critiques, so the new one is the only one and sits at index 0 on
        // the backend.
        assertEquals(Arrays.asList("食堂的WiFi密码是多少", "问前台"), shownContents(critiques));
        TestBackend.idleUntil(() -> load(reader, theme.getThemeId()).getCritiqueList().size() == 1);
        ThemeCritique sent = load(reader, theme.getThemeId()).getCritiqueList().get(0);
        assertEquals("知情人", sent.getNickname());
        assertEquals("#5E35B1", sent.getColor());
        assertEquals(true, sent.isAnonymous());
    }

    @Test
    public void laudInTheFeedAndCancelItInTheDetail() throws Exception {
        String author = register(newMsisdn());
        ForumTheme theme = publish(author, "今天免费加汤", false);
        critique(theme, author, "限前一百份");
        String reader = login(newMsisdn());
        MainUI main = openForum();
        ListView feed = list(feed(main, R.id.allschools).getView(), R.id.pull_to_refresh);
        TestBackend.idleUntil(() -> shownContents(feed).contains("今天免费加汤"));

        // The click goes to the count's parent, the row's laud control.
        TextView laud = (TextView) row(feed, "今天免费加汤").findViewById(R.id.laud_count);
        ((View) laud.getParent()).performClick();
        // The row is looked up again after the click, since the list may lay out a new view for
        // it.
        TextView shown = (TextView) row(feed, "今天免费加汤").findViewById(R.id.laud_count);
        assertEquals("1", shown.getText().toString());
        // Drawable level 1 marks the row as lauded; level 0 below marks it as not lauded.
        assertEquals(1, shown.getCompoundDrawables()[0].getLevel());
        TestBackend.idleUntil(() -> load(reader, theme.getThemeId()).isAlreadyLaud());
        // The author also sees the reader's laud in the count.
        assertEquals(1, load(author, theme.getThemeId()).getLaudCount());

        NonAnonymousDynamicDetailUI detail = openDetail(main, R.id.allschools, "今天免费加汤",
                NonAnonymousDynamicDetailUI.class);
        ListView critiques = (ListView) detail.findViewById(R.id.critiquelist);
        TestBackend.idleUntil(() -> shownContents(critiques).contains("限前一百份"));
        TextView detailLaud = (TextView) detail.findViewById(R.id.laud_count);
        assertEquals("1", detailLaud.getText().toString());
        ((View) detailLaud.getParent()).performClick();
        // With the count back at zero, the label shows the laud string instead of a number.
        assertEquals(detail.getString(R.string.laud), detailLaud.getText().toString());
        assertEquals(0, detailLaud.getCompoundDrawables()[0].getLevel());
        TestBackend.idleUntil(() -> load(reader, theme.getThemeId()).getLaudCount() == 0);
        assertFalse(load(reader, theme.getThemeId()).isAlreadyLaud());
        // The feed row shows the change made on the detail screen.
        assertEquals(detail.getString(R.string.laud),
                ((TextView) row(feed, "今天免费加汤").findViewById(R.id.laud_count)).getText().toString());
    }
}
