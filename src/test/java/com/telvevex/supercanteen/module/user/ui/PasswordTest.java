/*
 * Covers the password flows against the test backend. The forgot-password path goes from LoginUI
 * to NewPasswordUI, with the verification code read straight from the store's record of sent
 * codes. The change-password column of the account screen submits the old and new passwords.
 * Success is proven by TestBackend.login with the new password, and failures by the backend's
 * toast messages while the screen stays open. Activities are built one by one from the intents the
 * shadows recorded.
 */
package com.telvevex.supercanteen.module.user.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.module.order.ui.CarryTaskAccountUserUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    /** Goes from LoginUI's "forgot password" to NewPasswordUI with the code the SMS brought. */
    static NewPasswordUI forgotPassword(String msisdn) throws Exception {
        // Called before LoginUI is built so that the stub server is up first.
        TestBackend.server();
        LoginUI login = Robolectric.buildActivity(LoginUI.class).setup().get();
        login.findViewById(R.id.forgetPassword).performClick();
        ForgetPasswordUI forget = Robolectric.buildActivity(ForgetPasswordUI.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        ((EditText) forget.findViewById(R.id.msisdn)).setText(msisdn);
        forget.findViewById(R.id.obtain_verify_code).performClick();
        // No SMS is read; the test waits until the store records a code for this number, then
        // types it.
        TestBackend.idleUntil(() -> TestBackend.server().store.lastVerifyCode(msisdn) != null);
        ((EditText) forget.findViewById(R.id.verify_code)).setText(TestBackend.server().store.lastVerifyCode(msisdn));
        forget.findViewById(R.id.next_step).performClick();
        // The next screen is read right after the click, so next_step starts NewPasswordUI without
        // waiting on a reply.
        Intent next = shadowOf(forget).getNextStartedActivity();
        assertEquals(NewPasswordUI.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(NewPasswordUI.class, next).setup().get();
    }

    /**
     * Equal values in both fields pass the local check, while differing values are refused before
     * any request is sent.
     */
    static void setNewPassword(NewPasswordUI screen, String password, String confirmation) {
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        ((EditText) screen.findViewById(R.id.confirm_password)).setText(confirmation);
        screen.findViewById(R.id.modify_password).performClick();
    }

    /**
     * Opens the account screen from the user centre and submits the change-password column (again
     * while the screen's thread lock is still held by MainUI's first loads, as a user taps again).
     */
    static CarryTaskAccountUserUI changePassword(MainUI main, String old, String password) throws Exception {
        main.findViewById(R.id.account_layout).performClick();
        CarryTaskAccountUserUI account = Robolectric.buildActivity(CarryTaskAccountUserUI.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        account.findViewById(R.id.change_password).performClick();
        ((EditText) account.findViewById(R.id.old_password)).setText(old);
        ((EditText) account.findViewById(R.id.new_one_password)).setText(password);
        ((EditText) account.findViewById(R.id.new_two_password)).setText(password);
        // The submit click sits inside the wait, so it repeats until accepted; acceptance is
        // recognised by the progress dialog's message text, not by any result.
        TestBackend.idleUntil(() -> {
            account.findViewById(R.id.submit).performClick();
            android.app.Dialog progress = ShadowDialog.getLatestDialog();
            return progress != null && progress.isShowing() && progress.findViewById(R.id.message) != null
                    && "正在修改密码...".equals(((TextView) progress.findViewById(R.id.message)).getText().toString());
        });
        return account;
    }

    @Test
    public void forgottenPasswordIsReplacedAndTheNewOneLogsIn() throws Exception {
        // The user logged in on this device before.
        TestBackend.register("13922220001", "secret1");
        TestBackend.login("13922220001", "secret1");
        NewPasswordUI screen = forgotPassword("13922220001");
        setNewPassword(screen, "secret2", "secret2");
        // Each round advances the main looper by 500 ms so that delayed main-thread tasks after
        // the reset get to run.
        TestBackend.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return screen.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // A successful login with the new password is the proof that the backend replaced the old
        // one.
        TestBackend.login("13922220001", "secret2");
    }

    @Test
    public void passwordIsChangedWithTheOldOneFromTheUserCentre() throws Exception {
        MainUI main = TestBackend.openMain("13922220002", "secret1");
        CarryTaskAccountUserUI account = changePassword(main, "secret1", "secret3");
        TestBackend.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return account.isFinishing();
        });
        TestBackend.login("13922220002", "secret3");
    }

    @Test
    public void wrongOldPasswordUnknownNumberAndMismatchedConfirmationAreRefused() throws Exception {
        MainUI main = TestBackend.openMain("13922220003", "secret1");
        // "wrong12" is not the registered "secret1", so the backend refuses the change.
        CarryTaskAccountUserUI account = changePassword(main, "wrong12", "secret3");
        TestBackend.idleUntil(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(account.isFinishing());

        // A number never registered still gets a code and reaches the new-password screen; the
        // refusal comes only at the final step.
        NewPasswordUI screen = forgotPassword("13922229999");
        setNewPassword(screen, "secret2", "secret9");
        // The mismatch toast appears at once, before any backend call.
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        setNewPassword(screen, "secret2", "secret2");
        TestBackend.idleUntil(() -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());

        // A wrong password is refused at login with the backend's message.
        LoginUI login = Robolectric.buildActivity(LoginUI.class).setup().get();
        // Fills the login form with the number and the password that was never set for it.
        TestBackend.fill(login, "13922220003", "secret3");
        login.findViewById(R.id.login).performClick();
        TestBackend.idleUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
    }
}
