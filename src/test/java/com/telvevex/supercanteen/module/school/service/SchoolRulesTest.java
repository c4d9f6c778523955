/*
 * Checks which school saves the backend accepts. Direct SaveSchoolRequest calls with an unknown
 * school id and with an unknown user must be answered with fixed error codes. A user who already
 * has 南京大学 then chooses 东南大学 on the merchant list through the shared choose and service helpers.
 * After a one-second wait, the backend must still hold the first school.
 */
package com.telvevex.supercanteen.module.school.service;

import static com.telvevex.supercanteen.module.school.service.SchoolChoiceTest.choose;
import static com.telvevex.supercanteen.module.school.service.SchoolChoiceTest.runSaveUserSchoolService;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest.ParseType;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.module.user.domain.SaveSchoolRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which school choices the backend and SaveUserSchoolService keep. */
@RunWith(RobolectricTestRunner.class)
public class SchoolRulesTest {

    /** The view under root that shows this text. */
    static View text(View root, String text) {
        // Depth-first, in pre-order: the root is checked before its children, and the first match
        // wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        // The loop condition checks for a ViewGroup, so a leaf view that does not match ends the
        // search at once with null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = text(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static int saveSchool(String userId, long schoolId) throws Exception {
        SaveSchoolRequest request = new SaveSchoolRequest();
        request.setUserId(userId);
        request.setSchoolId(schoolId);
        // Only the backend's error code is returned, so no response body is parsed.
        return TestBackend.send(request, ParseType.NONE).errorCode;
    }

    @Test
    public void onlyAKnownSchoolIsSavedAndOnlyWhenTheUserHasNone() throws Exception {
        MainUI main = TestBackend.openMain("13933330042", "secret1");
        String userId = TestBackend.userId();
        // Saving an unknown school id, 99, must be answered with 1101.
        assertEquals(1101, saveSchool(userId, 99));
        // Saving for an unknown user id must be answered with 1004.
        assertEquals(1004, saveSchool("99999", 1));

        // A user who has a school keeps it when another one is chosen on the merchant list.
        TestBackend.settle();
        // The title of the "ordering" fragment shows the current school; clicking that name opens
        // the chooser that choose() waits for.
        View title = main.getSupportFragmentManager().findFragmentByTag("ordering").getView().findViewById(R.id.title);
        text(title, "南京大学").performClick();
        choose(main, "东南大学");
        runSaveUserSchoolService();
        // There is no change to wait for, so the test idles for one real second to give a wrongful
        // overwrite time to land.
        long end = System.currentTimeMillis() + 1000;
        TestBackend.idleUntil(() -> System.currentTimeMillis() > end);
        // The user's stored school must still be 南京大学 after choosing 东南大学.
        assertEquals("南京大学", TestBackend.server().store.userInfo(TestBackend.server().store.findById(userId))
                .getAsJsonObject("DETAIL").getAsJsonObject("SCHOOL").get("SCHOOL_NAME").getAsString());
    }
}
