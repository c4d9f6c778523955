/*
 * Robolectric tests of the dialogs MainUI raises on its own after opening against the stub
 * backend: the stone gift, the update prompt, and a stone push that also reaches the carry square.
 * They also check that MainUI takes a status bar tint. The helpers work as a chain: text searches
 * a view tree, owner finds the activity behind a dialog, and dialogWith polls through
 * TestBackend.idleUntil until a showing dialog of one MainUI holds the text. The tests share the
 * server store's latestVersionName; each test that raises it relies on tearDown to put it back to
 * "1.0".
 */
package com.telvevex.supercanteen.module.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.module.main.service.UpdateAPKService;
import com.telvevex.supercanteen.module.order.ui.CarryTaskSquare;
import com.telvevex.supercanteen.widget.dialog.GetTransportCost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What MainUI shows by itself after its first loads. */
@RunWith(RobolectricTestRunner.class)
public class MainUITest {

    @After
    public void tearDown() {
        // The server store outlives a single test, so a raised version would otherwise make later
        // tests meet an update prompt.
        TestBackend.server().store.latestVersionName = "1.0";
    }

    /** The view of the dialog's content that shows this text, or null. */
    static TextView text(View view, String text) {
        // The match is by contains, so a fragment such as "发现新版:2.0" finds the whole prompt line.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        // The search is depth-first in child order, so the first matching view in layout order is
        // returned.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = text(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The activity a dialog was made for (earlier tests' dialogs stay in the list). */
    static Context owner(Dialog dialog) {
        Context context = dialog.getContext();
        // A dialog's context can be a wrapper around its activity, so wrappers are peeled until an
        // Activity appears; if none does, the innermost non-wrapper context is returned and will
        // not equal any MainUI.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    /** The shown dialog of this MainUI with this text, once there is one. */
    static Dialog dialogWith(MainUI main, String text) throws Exception {
        // The result goes in a one-slot array because the lambda can only capture effectively
        // final locals.
        Dialog[] found = new Dialog[1];
        TestBackend.idleUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // A dialog must belong to this MainUI, still be showing and contain the text; a
                // later match overwrites an earlier one, so the last such dialog in the list wins.
                if (owner(dialog) == main && dialog.isShowing()
                        && text(dialog.getWindow().getDecorView(), text) != null) {
                    found[0] = dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void newUserGetsTheStoneGiftThenTheUpdatePrompt() throws Exception {
        // The installed version shows as 1.0 in the prompt, so 1.1 differs only in the second
        // part.
        TestBackend.server().store.latestVersionName = "1.1";
        MainUI main = TestBackend.openMain("13933330061", "secret1");

        Dialog gift = dialogWith(main, "恭喜您获得系统赠送的5颗石头");
        assertEquals(GetTransportCost.class, gift.getClass());
        // The gift has to be dismissed before the update prompt is looked for, as the test name
        // says it comes after.
        text(gift.getWindow().getDecorView(), "我知道了").performClick();

        // The second part of the version differs: the update can't be put off.
        Dialog update = dialogWith(main, "当前版本:1.0, 发现新版:1.1, 需要更新");
        assertEquals(View.GONE, update.findViewById(R.id.cancel).getVisibility());
        assertFalse(shadowOf(update).isCancelable());
        update.findViewById(R.id.sure).performClick();
        Intent service;
        // Other services may have been started first, so the queue is drained until
        // UpdateAPKService turns up; the assert fails if the queue runs dry before that.
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("update not started", service);
        } while (service.getComponent() == null
                || !UpdateAPKService.class.getName().equals(service.getComponent().getClassName()));
        // Confirming the forced update also closes the prompt.
        assertFalse(update.isShowing());
    }

    @Test
    public void returningUserGetsNoGiftAndMustDownloadAMajorRelease() throws Exception {
        // The user's first visit gets the gift, which makes the second visit a returning one.
        MainUI first = TestBackend.openMain("13933330062", "secret1");
        dialogWith(first, "恭喜您获得系统赠送的5颗石头");
        // The number of dialogs already shown marks where the second visit's dialogs begin in
        // ShadowDialog's list.
        int shown = ShadowDialog.getShownDialogs().size();

        TestBackend.server().store.latestVersionName = "2.0";
        // The same account logs in again, and MainUI is built from the intent LoginUI started.
        MainUI main = Robolectric.buildActivity(MainUI.class,
                shadowOf(TestBackend.login("13933330062", "secret1")).getNextStartedActivity()).setup().get();
        Dialog update = dialogWith(main, "发现新版:2.0");
        // Only dialogs shown after the mark are checked, so the first visit's gift does not count.
        for (Dialog dialog : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
            assertFalse(dialog instanceof GetTransportCost);
        }
        update.findViewById(R.id.sure).performClick();
        Dialog downloading = dialogWith(main, "正在下载更新");
        // Going from 1.0 to 2.0 changes the first part, so the download dialog cannot be
        // dismissed.
        assertFalse(shadowOf(downloading).isCancelable());
    }

    @Test
    public void registerStonePushShowsOnTheSquareAndInTheStoneDialog() throws Exception {
        MainUI main = TestBackend.openMain("13933330063", "secret1");
        dialogWith(main, "恭喜您获得系统赠送的5颗石头");
        ((ViewGroup) main.findViewById(R.id.tabindicator)).getChildAt(MainUI.TAB_CARRY).performClick();
        // The title view is found from inside the lambda, so it is kept in a one-slot array.
        TextView[] title = new TextView[1];
        TestBackend.idleUntil(() -> {
            for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof CarryTaskSquare && f.getView() != null) {
                    title[0] = (TextView) f.getView().findViewById(R.id.title);
                }
            }
            // The wait ends only when the square's fragment has a view and its title shows 5,
            // matching the 5 gifted stones.
            return title[0] != null && "捎带金:5元".equals(title[0].getText().toString());
        });

        // A NOTICE push of 7 stones acquired at registration (StoneAcquireType 1).
        TestBackend.push("{\"TYPE\":\"NOTICE\",\"ACTION_TYPE\":\"STONE_ARRIVE\",\"STONES\":7,\"ACQUIRE_TYPE\":1}");
        // After the push of 7 stones, the square's title follows from 5 to 7.
        TestBackend.idleUntil(() -> "捎带金:7元".equals(title[0].getText().toString()));
        assertEquals(StoneArriveDialog.class, dialogWith(main, "x7").getClass());
    }

    @Test
    public void theSlidingMainScreenTakesAStatusBarTint() throws Exception {
        MainUI main = TestBackend.openMain("13933330064", "secret1");
        // The assertion is that the call does not throw.
        main.setTintColor(main.getResources().getColor(android.R.color.white));
    }
}
