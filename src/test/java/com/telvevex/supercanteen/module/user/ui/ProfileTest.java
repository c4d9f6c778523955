/*
 * Edits the own profile through ModifyUserSettingUI and checks the stub store afterwards: one test
 * covers nickname, signature and gender, the other covers a school picked through
 * ChooseSchoolsUI's search. The editor is reached from the user centre's avatar via the profile's
 * edit button. Saving means tapping the title bar's end icon and then waiting for the editor to
 * finish.
 */
package com.telvevex.supercanteen.module.user.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.module.order.ui.ChooseSchoolsUI;
import com.telvevex.supercanteen.widget.CommonTitle;
import com.telvevex.supercanteen.widget.ComboBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /** Opens the own profile from the user centre's avatar and its editor from there. */
    static ModifyUserSettingUI openEditor(MainUI main) {
        main.getSupportFragmentManager().findFragmentById(R.id.id_left_menu_frame).getView()
                .findViewById(R.id.avatar).performClick();
        UserSettingUI profile = Robolectric.buildActivity(UserSettingUI.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        profile.findViewById(R.id.edit).performClick();
        return Robolectric.buildActivity(ModifyUserSettingUI.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
    }

    static JsonObject backendUser(String msisdn) throws Exception {
        // Reads the stored user JSON straight from the store by phone number, bypassing the app.
        return TestBackend.server().store.userInfo(TestBackend.server().store.findByMsisdn(msisdn));
    }

    static void save(ModifyUserSettingUI editor) throws Exception {
        ((CommonTitle) editor.findViewById(R.id.title)).getEndIcon().performClick();
        TestBackend.idleUntil(() -> {
            // Each round advances the main looper by 300 ms so that delayed work after the save
            // can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return editor.isFinishing();
        });
    }

    @Test
    public void ownProfileEditsAreKeptByTheBackend() throws Exception {
        ModifyUserSettingUI editor = openEditor(TestBackend.openMain("13955550001", "secret1"));
        ((EditText) editor.findViewById(R.id.nickname)).setText("小明");
        ((EditText) editor.findViewById(R.id.individual_signature)).setText("好好学习");
        // Position 0 of the gender box is stored as MALE, as the assertion below checks.
        RegisterTest.choose((ComboBox<?>) editor.findViewById(R.id.genderBox), 0);
        save(editor);

        JsonObject user = backendUser("13955550001");
        assertEquals("小明", user.get("NICK_NAME").getAsString());
        assertEquals("好好学习", user.get("SIGNATURE").getAsString());
        assertEquals("MALE", user.get("GENDER").getAsString());
    }

    @Test
    public void anotherSchoolIsChosenBySearchAndKept() throws Exception {
        ModifyUserSettingUI editor = openEditor(TestBackend.openMain("13955550002", "secret1"));
        editor.findViewById(R.id.school_name).performClick();
        Intent choose = shadowOf(editor).getNextStartedActivity();
        ChooseSchoolsUI chooser = Robolectric.buildActivity(ChooseSchoolsUI.class, choose).setup().get();
        android.widget.ListView list = (android.widget.ListView) chooser.findViewById(R.id.listview);
        // Unfiltered, the chooser lists two schools; typing the keyword narrows the list to one,
        // which is the row clicked.
        TestBackend.idleUntil(() -> list.getCount() == 2);
        ((EditText) chooser.findViewById(R.id.keyword)).setText("东南");
        TestBackend.idleUntil(() -> list.getCount() == 1);
        shadowOf(list).performItemClick(0);
        // The chooser's result is delivered back to the editor by hand, because the two activities
        // were built separately.
        shadowOf(editor).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        save(editor);

        JsonObject detail = backendUser("13955550002").getAsJsonObject("DETAIL");
        assertEquals("东南大学", detail.getAsJsonObject("SCHOOL").get("SCHOOL_NAME").getAsString());
        // Picking the school this way leaves no COLLEGE in the stored detail.
        assertEquals(null, detail.get("COLLEGE"));
    }
}
