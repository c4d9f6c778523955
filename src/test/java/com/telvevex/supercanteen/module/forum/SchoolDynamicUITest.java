/*
 * Checks that the named feed (allschools) and the anonymous feed (thisschool) list themes
 * published through the backend. One author publishes two named themes and one anonymous theme
 * before a different user logs in and opens the forum. Both lists are polled together until they
 * are filled, and then their order and placement are compared.
 */
package com.telvevex.supercanteen.module.forum;

import static com.telvevex.supercanteen.module.forum.ForumTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.module.main.ui.MainUI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SchoolDynamicUITest {

    @After
    public void tearDown() {
        destroyStarted();
    }

    @Test
    public void bothFeedsListThemesPublishedByUsers() throws Exception {
        String author = register(newMsisdn());
        publish(author, "食堂的红烧肉今天很好吃", false);
        publish(author, "二食堂新开了面馆", false);
        publish(author, "有人一起去吃火锅吗", true);
        login(newMsisdn());

        MainUI main = openForum();
        ListView named = list(feed(main, R.id.allschools).getView(), R.id.pull_to_refresh);
        ListView anonymous = list(feed(main, R.id.thisschool).getView(), R.id.pull_to_refresh);
        // The counts use ">=" and the order check uses only the first two rows, so the test still
        // holds if the feeds carry more themes than these three.
        TestBackend.idleUntil(() -> themes(named).size() >= 2 && themes(anonymous).size() >= 1);

        // The theme published later comes first, so the named feed is newest-first.
        assertEquals(Arrays.asList("二食堂新开了面馆", "食堂的红烧肉今天很好吃"), shownContents(named).subList(0, 2));
        assertFalse(shownContents(named).contains("有人一起去吃火锅吗"));
        assertEquals("有人一起去吃火锅吗", shownContents(anonymous).get(0));
        TextView nickname = (TextView) row(anonymous, "有人一起去吃火锅吗").findViewById(R.id.nickname);
        // The anonymous row is expected to show the nickname "小有" for a theme published through
        // the helper with the anonymous flag.
        assertEquals("小有", nickname.getText().toString());
    }
}
