/*
 * Activity for setting a new password after verification. It reads the msisdn, verification code
 * and random value from the launching intent's extras. It checks the two typed passwords, then
 * sends an update request. On success it updates the locally stored user's password, queues an IM
 * server password change, notifies user-data listeners and closes after one second with RESULT_OK.
 * On error or timeout it only shows a toast and stays open, and every callback path releases
 * SemaphoreUtil's lock.
 */
package com.telvevex.supercanteen.module.user.ui;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.ui.BaseActivity;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.module.user.domain.UpdatePasswordRequest;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.UserDataManager;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.module.xmpp.AccountManagerService;

/**
 * 设置新密码UI
 */
public class NewPasswordUI extends BaseActivity {

    /*---------- Private Variable ----------*/

    private Handler mHandler;
    private IUserService mUserService;
    /**
     * Taken from the intent extras in onCreate and sent unchanged with the request; mMsisdn also
     * serves as the username for the local user lookup and the IM account.
     */
    private String mMsisdn;
    private String mVerifyCode;
    private String mRandom;

    private TextView mPassword;
    private TextView mConfirmPassword;

    private ImageView mPasswordIndicator;
    private ImageView mConfirmPasswordIndicator;

    /**
     * Starts as RESULT_CANCELED, so closing without a successful update reports cancellation; only
     * the success callback switches it to RESULT_OK.
     */
    private int mResultCode = RESULT_CANCELED;

    /*---------- Inner Class ----------*/

    private final Runnable mFinishTask = new Runnable() {

        // Posted by the success callback through mHandler with a 1000 ms delay, so the screen
        // closes one second after success.
        @Override
        public void run() {
            finish();
        }
    };

    /*---------- Override Method ----------*/

    @Override
    public void finish() {
        // Setting the result inside finish() means every way of closing, including the delayed
        // task and the back key, reports the current mResultCode.
        setResult(mResultCode);
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize
        mHandler = new Handler();
        mUserService = new UserServiceImpl(this);
        // getExtras() is used without a null check, so this activity must be started with an
        // intent that carries extras.
        Bundle bundle = getIntent().getExtras();
        mMsisdn = bundle.getString("msisdn");
        mVerifyCode = bundle.getString("verifyCode");
        mRandom = bundle.getString("random");

        // set content view
        setContentView(R.layout.new_password);

        // find views
        mPassword = (TextView)findViewById(R.id.password);
        mConfirmPassword = (TextView)findViewById(R.id.confirm_password);
        mPasswordIndicator = (ImageView)findViewById(R.id.password_indicator);
        mConfirmPasswordIndicator = (ImageView)findViewById(R.id.confirm_password_indicator);

        mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // The indicator drawable's level is 1 while its field has focus and 0
                    // otherwise.
                    mPasswordIndicator.getDrawable().setLevel(1);
                } else {
                    mPasswordIndicator.getDrawable().setLevel(0);
                }
            }

        });
        mConfirmPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    mConfirmPasswordIndicator.getDrawable().setLevel(1);
                } else {
                    mConfirmPasswordIndicator.getDrawable().setLevel(0);
                }
            }

        });
        findViewById(R.id.modify_password).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Both values are trimmed, so leading or trailing spaces neither count toward the
                // length check nor get sent.
                String password = mPassword.getText().toString().trim();
                String confirmPassword = mConfirmPassword.getText().toString().trim();
                // Checks run in order and stop at the first failure: empty password, fewer than 6
                // characters (for example "abc12" has 5 and is rejected), empty confirmation, then
                // mismatch; only input that passes all four reaches updatePassword.
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(NewPasswordUI.this, getString(R.string.please_input_password), Toast.LENGTH_SHORT).show();
                } else if (password.length() < 6) {
                    String messageFormat = "密码至少 %d个字符";
                    Toast.makeText(NewPasswordUI.this, String.format(messageFormat, 6),
                            Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(confirmPassword)) {
                    Toast.makeText(NewPasswordUI.this, "请输入确认密码", Toast.LENGTH_SHORT).show();
                } else if (!TextUtils.equals(password, confirmPassword)) {
                    Toast.makeText(NewPasswordUI.this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
                } else {
                    updatePassword();
                }
            }

        });

    }

    /*---------- Private Method ----------*/

    /**
     * 更新密码
     */
    private void updatePassword() {
        UpdatePasswordRequest request = new UpdatePasswordRequest();
        request.setMsisdn(mMsisdn);
        // The field is read again here instead of being passed in, trimmed the same way as in the
        // check.
        request.setPassword(mPassword.getText().toString().trim());
        request.setVerifyCode(mVerifyCode);
        request.setRandom(mRandom);
        // The handle is built around the request; the callbacks set on it report the outcome.
        AbstractAsyncRequest<?, ?, String> requestHandle = new AbstractAsyncRequest<>(this, request);
        requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<String>() {

            @Override
            public void notifyPrimitiveResult(String message, String result) {
                Toast.makeText(NewPasswordUI.this, message, Toast.LENGTH_SHORT).show();
                mResultCode = RESULT_OK;
                // 更新数据库数据
                User user = mUserService.loadUserByUsername(mMsisdn);
                if (user != null) {
                    user.setPassword(mPassword.getText().toString().trim());
                    mUserService.updatePassword(user.getUserId(), mPassword.getText().toString().trim());
                }
                // 请求更新IM服务器密码
                AccountManagerService.UpdatePasswordRequest imUpdatePasswordRequest = new AccountManagerService.UpdatePasswordRequest();
                imUpdatePasswordRequest.setUsername(mMsisdn);
                imUpdatePasswordRequest.setPassword(mPassword.getText().toString().trim());
                // Queues the IM server password change for the same msisdn with the new password.
                AccountManagerService.addUpdatePasswordRequest(imUpdatePasswordRequest, true);
                UserDataManager.fireUserDataUpdate(user);
                // mResultCode is already RESULT_OK at this point, so the delayed finish() reports
                // success.
                mHandler.postDelayed(mFinishTask, 1000);
                // The lock is released on success, error and timeout alike, so every outcome frees
                // it.
                SemaphoreUtil.releaseIfNecessaryForThreadLock();
            }

            @Override
            public void notifyError(int errorCode, String errorMessage) {
                // On failure the screen stays open and mResultCode is unchanged, so the user can
                // try again.
                Toast.makeText(NewPasswordUI.this, errorMessage, Toast.LENGTH_SHORT).show();
                SemaphoreUtil.releaseIfNecessaryForThreadLock();
            }

            @Override
            public void notifyTimeout() {
                Toast.makeText(NewPasswordUI.this, "设置密码超时", Toast.LENGTH_SHORT).show();
                SemaphoreUtil.releaseIfNecessaryForThreadLock();
            }

        });
        // The handle is linked back to the request and PRIMITIVE parsing is set before
        // sendRequest, so both are in place when the request is sent.
        request.setRequestHandle(requestHandle);

        requestHandle.setParseType(AbstractAsyncRequest.ParseType.PRIMITIVE);
        request.sendRequest();
    }

}
