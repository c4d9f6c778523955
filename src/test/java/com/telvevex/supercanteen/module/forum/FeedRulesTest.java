/*
 * Covers how the forum feed pages, refreshes, caches and recovers offline, plus the date label its
 * rows use. Tests seed themes through ForumTestSupport, open MainUI on the forum tab and read the
 * named feed's adapter through themes. setOnline swaps the active network seen by
 * ConnectivityManager, and tearDown restores it so that later tests start online.
 */
package com.telvevex.supercanteen.module.forum;

import static com.telvevex.supercanteen.module.forum.ForumTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.utils.SimpleDateUtil;
import com.telvevex.supercanteen.module.forum.dao.ForumThemeDao;
import com.telvevex.supercanteen.module.forum.domain.ForumTheme;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.widget.CompoundLoadingLayout;
import com.telvevex.supercanteen.widget.listview.XListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Paging, refreshing, caching and failing of the feeds. */
@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest {

    @After
    public void tearDown() {
        setOnline(true);
        destroyStarted();
    }

    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (online) {
            shadowOf(cm).setDefaultNetworkActive(true);
            shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                    true, android.net.NetworkInfo.State.CONNECTED));
        } else {
            // With no active network info, the app sees no connection.
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }

    private static List<String> contents(ListView list, int count) {
        List<String> contents = new ArrayList<String>();
        // subList throws when the list holds fewer than count themes, so callers wait for the size
        // first.
        for (ForumTheme theme : themes(list).subList(0, count)) {
            contents.add(theme.getContent());
        }
        return contents;
    }

    /** Refreshes the list as pulling it down does. */
    private static void pullDown(XListView list) {
        list.performRefresh();
    }

    /** A theme's time shows a weekday within the last week and its full date when older. */
    @Test
    public void olderThemesShowTheirFullDate() {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms per day.
        long day = 24L * 60 * 60 * 1000;
        Date tenDaysAgo = new Date(System.currentTimeMillis() - 10 * day);
        // Ten days back is past the week, so the full date pattern is expected; three days back
        // should give the weekday form.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(tenDaysAgo),
                SimpleDateUtil.getMalformedDateString(tenDaysAgo));
        assertTrue(SimpleDateUtil.getMalformedDateString(
                new Date(System.currentTimeMillis() - 3 * day)).startsWith("星期"));
    }

    @Test
    public void loadMoreFetchesOlderThemesAndRefreshPutsANewOneOnTop() throws Exception {
        String author = register(newMsisdn());
        for (int i = 1; i <= 7; i++) {
            publish(author, "第" + i + "条", false);
        }
        login(newMsisdn());
        MainUI main = openForum();
        XListView named = (XListView) list(feed(main, R.id.allschools).getView(), R.id.pull_to_refresh);
        // Seven themes were published, but the first page brings only five, newest first.
        TestBackend.idleUntil(() -> themes(named).size() >= 5);
        assertEquals(Arrays.asList("第7条", "第6条", "第5条", "第4条", "第3条"), contents(named, 5));

        // Called only to lay the list out, so that its last child, whose click loads the next
        // page, exists.
        shownContents(named);
        named.getChildAt(named.getChildCount() - 1).performClick();
        // The second page adds the two oldest themes, giving all seven.
        TestBackend.idleUntil(() -> themes(named).size() >= 7);
        assertEquals(Arrays.asList("第7条", "第6条", "第5条", "第4条", "第3条", "第2条", "第1条"),
                contents(named, 7));

        publish(author, "第8条", false);
        pullDown(named);
        // Refresh puts the new theme first, so the first five become 8 down to 4.
        TestBackend.idleUntil(() -> "第8条".equals(themes(named).get(0).getContent()));
        assertEquals(Arrays.asList("第8条", "第7条", "第6条", "第5条", "第4条"), contents(named, 5));
    }

    @Test
    public void refreshedFeedIsCachedAndShownOffline() throws Exception {
        String author = register(newMsisdn());
        for (int i = 1; i <= 5; i++) {
            publish(author, "缓存" + i, false);
        }
        login(newMsisdn());
        MainUI main = openForum();
        XListView named = (XListView) list(feed(main, R.id.allschools).getView(), R.id.pull_to_refresh);
        TestBackend.idleUntil(() -> themes(named).size() >= 5);
        publish(author, "缓存6", false);
        pullDown(named);
        TestBackend.idleUntil(() -> "缓存6".equals(themes(named).get(0).getContent()));
        // The feed stores what it refreshed in the background.
        ForumThemeDao cache = SuperCanteenApplication.getApplication().getDaoMaster().newSession().getForumThemeDao();
        // Five rows in the cache show that the refresh was stored; the wait is needed because the
        // write happens in the background.
        TestBackend.idleUntil(() -> cache.loadForumThemes(false, null, 1, 5, false).size() == 5);
        // The online screens are destroyed so that the offline MainUI below starts fresh.
        destroyStarted();

        setOnline(false);
        MainUI offline = openForum();
        ListView cached = list(feed(offline, R.id.allschools).getView(), R.id.pull_to_refresh);
        TestBackend.idleUntil(() -> themes(cached).size() >= 5);
        // Offline, the feed shows the five cached themes newest first, including the one the
        // refresh added.
        assertEquals(Arrays.asList("缓存6", "缓存5", "缓存4", "缓存3", "缓存2"), contents(cached, 5));
    }

    @Test
    public void emptyFeedOfflineShowsTheErrorAndReloadsOnceOnline() throws Exception {
        String author = register(newMsisdn());
        publish(author, "重新加载看看", false);
        login(newMsisdn());
        setOnline(false);
        MainUI main = openForum();
        View root = feed(main, R.id.allschools).getView();
        ListView named = list(root, R.id.pull_to_refresh);
        // Offline with nothing cached, the feed opens empty.
        assertEquals(0, themes(named).size());
        CompoundLoadingLayout loading = (CompoundLoadingLayout) root.findViewById(R.id.loadinglayout);
        // Child 1 of the loading layout is the reload control, visible in the error state.
        View reload = loading.getChildAt(1);
        assertEquals(View.VISIBLE, reload.getVisibility());
        // Reloading offline tells the user, now that the tab is on screen.
        reload.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
        // The offline reload must not fill the list.
        assertEquals(0, themes(named).size());

        setOnline(true);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        reload.performClick();
        // Back online, the same reload control fetches the theme published at the start.
        TestBackend.idleUntil(() -> !themes(named).isEmpty());
        assertEquals("重新加载看看", themes(named).get(0).getContent());
    }
}
