package com.telvevex.supercanteen.module.forum;

import static com.telvevex.supercanteen.module.forum.ForumTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.module.forum.domain.ForumTheme;
import com.telvevex.supercanteen.module.forum.ui.NonAnonymousPublishDynamicUI;
import com.telvevex.supercanteen.module.forum.ui.PublishDynamicUI;
import com.telvevex.supercanteen.module.main.ui.MainUI;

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
        ((android.widget.EditText) publisher.findViewById(R.id.content)).setText("今天的糖醋排骨");
        addImage(publisher, pngFile(120, 90, false));
        publisher.findViewById(R.id.publish).performClick();
        TestBackend.idleUntil(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(publisher.isFinishing());

        ListView named = list(feed(main, R.id.allschools).getView(), R.id.pull_to_refresh);
        TestBackend.idleUntil(() -> !themes(named).isEmpty() && "今天的糖醋排骨".equals(themes(named).get(0).getContent()));
        ForumTheme theme = themes(named).get(0);
        assertEquals(1, theme.getMediaList().size());
        assertTrue(theme.getMediaList().get(0).getThumbnail().endsWith("_120x90.action"));
        ImageView image = (ImageView) row(named, "今天的糖醋排骨").findViewById(R.id.image);
        assertEquals(View.VISIBLE, image.getVisibility());
        TestBackend.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(120, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }
}
