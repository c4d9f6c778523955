/*
 * Registration tests against the stub server. One fills RegisterUI's form after opening it from
 * LoginUI; the other registers through RegisterAuthUI with just a number and an SMS code. In both,
 * the verification code is read back from the server store's lastVerifyCode after the obtain
 * button is pressed. Both finish by checking the stored user and that UserServiceImpl's active
 * user has the same id.
 */
package com.telvevex.supercanteen.module.user.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.module.school.domain.SchoolInfo;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.widget.ComboBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /** Opens RegisterUI from LoginUI's register button. */
    static RegisterUI openRegister() throws Exception {
        // The call is made only for its side effect before LoginUI is built; its result is unused.
        TestBackend.server();
        LoginUI login = Robolectric.buildActivity(LoginUI.class).setup().get();
        login.findViewById(R.id.register).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterUI.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(RegisterUI.class, intent).setup().get();
    }

    /** Opens a ComboBox's drop-down and picks an item in it. */
    static void choose(ComboBox<?> box, int position) {
        // Tapping the anchor opens the drop-down, and idling lets the popup show.
        box.findViewById(R.id.anchor).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The text field is taken as the first child of the box's first child.
        AutoCompleteTextView text = (AutoCompleteTextView) ((ViewGroup) box.getChildAt(0)).getChildAt(0);
        assertTrue(text.isPopupShowing());
        // Setting the list selection and then completing picks that row as a tap would.
        text.setListSelection(position);
        text.performCompletion();
        // The box must report the picked item as its selection.
        assertEquals(box.getItem(position), box.getSelectedItem());
    }

    @Test
    public void registeringWithTheFormOpensMainWithTheChosenSchool() throws Exception {
        RegisterUI register = openRegister();
        @SuppressWarnings("unchecked")
        ComboBox<SchoolInfo> schools = (ComboBox<SchoolInfo>) register.findViewById(R.id.schoolSwitch);
        // The school list loads asynchronously, so each poll also advances the looper clock by 500
        // ms.
        TestBackend.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The list is complete at three schools.
            return schools.getItemCount() == 3;
        });
        // School index 1 is expected back as 南京师范大学, and gender index 1 as FEMALE.
        choose(schools, 1);
        choose((ComboBox<?>) register.findViewById(R.id.genderSwitch), 1);
        ((EditText) register.findViewById(R.id.username)).setText("13911110001");
        ((EditText) register.findViewById(R.id.password)).setText("secret1");
        ((TextView) register.findViewById(R.id.nickname)).setText("饭团阿杰");
        register.findViewById(R.id.obtain_verify_code).performClick();
        Store store = TestBackend.server().store;
        // Requesting a code is asynchronous, so the test waits until the store has one for this
        // number.
        TestBackend.idleUntil(() -> store.lastVerifyCode("13911110001") != null);
        ((EditText) register.findViewById(R.id.verify_code)).setText(store.lastVerifyCode("13911110001"));

        register.findViewById(R.id.register).performClick();
        // RegisterUI finishes after a successful registration; the loop advances the looper while
        // waiting.
        TestBackend.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return register.isFinishing();
        });
        Intent main = shadowOf(register).getNextStartedActivity();
        // MainUI is started by action, not by class name, so the action is checked.
        assertEquals("com.telvevex.android.intent.action.main_ui", main.getAction());

        JsonObject user = store.userInfo(store.findByMsisdn("13911110001"));
        assertEquals("南京师范大学", user.getAsJsonObject("DETAIL").getAsJsonObject("SCHOOL").get("SCHOOL_NAME").getAsString());
        assertEquals("FEMALE", user.get("GENDER").getAsString());
        assertEquals("饭团阿杰", user.get("NICK_NAME").getAsString());
        // The locally saved active user must be the one just registered.
        assertEquals(user.get("USER_ID").getAsString(), new UserServiceImpl(register).loadActiveUser().getUserId());
    }

    @Test
    public void registerAuthScreenRegistersWithTheSmsCode() throws Exception {
        Store store = TestBackend.server().store;
        // RegisterAuthUI reads the username and password from the intent, so the form only needs
        // the number and code.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterAuthUI.class)
                .putExtra("username", "13911110002").putExtra("password", "secret1");
        RegisterAuthUI auth = Robolectric.buildActivity(RegisterAuthUI.class, intent).setup().get();
        ((EditText) auth.findViewById(R.id.msisdn)).setText("13911110002");
        auth.findViewById(R.id.obtain_verify_code).performClick();
        TestBackend.idleUntil(() -> store.lastVerifyCode("13911110002") != null);
        ((EditText) auth.findViewById(R.id.verify_code)).setText(store.lastVerifyCode("13911110002"));

        auth.findViewById(R.id.register).performClick();
        TestBackend.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return auth.isFinishing();
        });
        // RegisterAuthUI reports RESULT_OK to its caller on success.
        assertEquals(RegisterAuthUI.RESULT_OK, shadowOf(auth).getResultCode());
        assertEquals(store.userInfo(store.findByMsisdn("13911110002")).get("USER_ID").getAsString(),
                new UserServiceImpl(auth).loadActiveUser().getUserId());
    }
}
