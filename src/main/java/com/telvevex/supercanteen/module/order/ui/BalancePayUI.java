/*
 * Runs a balance payment in two network steps. It first asks the server whether the active user
 * has a pay password. A result of 1 opens the password dialog; a result of 0 shows a toast and
 * opens the set-password screen a second later. Once a password of at least six characters is
 * entered, the subclass's request gets the password and user id and is sent. Success, error or
 * timeout then reaches the weakly held callback. setContext must come before launchPay. A lock and
 * a progress dialog, both tagged with this fragment, guard the payment, and onDestroy releases
 * them.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.ui.BaseFragment;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.order.domain.BalancePayRequest;
import com.telvevex.supercanteen.module.order.domain.CheckPayPasswordRequest;
import com.telvevex.supercanteen.module.order.service.impl.AlipayPayService;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * UI的含义为 User Interface 而不是ui-module一般的含义 <br>
 * 余额支付界面：发送余额支付请求，并通过回调通知支付结果
 * 
 */
public abstract class BalancePayUI extends BaseFragment {

    /**
     * Used for dialogs, toasts, the user service and requests instead of the fragment's activity,
     * so it must be set before launchPay.
     */
    private Context mContext;
    /**
     * A weak reference does not keep the caller reachable; if it is collected or never set, every
     * result is dropped silently.
     */
    private Reference<AlipayPayService.PayCallback> mPayCallbackRef;
    /**
     * Created lazily from mContext by whichever step runs first.
     */
    private IUserService mUserService;

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Each call replaces the previous callback.
     */
    public void setBalancePayCallback(AlipayPayService.PayCallback callback) {
        mPayCallbackRef = new WeakReference<AlipayPayService.PayCallback>(callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Blank placeholder view, since all user interaction happens in dialogs and toasts.
        return new View(inflater.getContext());
    }

    @Override
    public void onDestroy() {

        // 在对话框显示的过程中，BalancePayUI是有可能被销毁的，所以在这个地方，进行最后一次封底
        SemaphoreUtil.releaseIfNecessaryForTag(this);
        // Drops a pending set-password jump, which would otherwise call startActivity on a
        // fragment that is no longer attached.
        UiUtil.COMMON_HANDLER.removeCallbacks(mSetPayPasswordTask);
        DialogUtil.clearDialogForTag(this);
        DialogUtil.clearThreadDialog();
        SemaphoreUtil.clearLockForTag(this);
        super.onDestroy();
    }

    /**
     * Posted one second after the "no password" toast so the toast is seen before the screen
     * changes.
     */
    private final Runnable mSetPayPasswordTask = new Runnable() {

        @Override
        public void run() {
            Intent intent = new Intent(SuperCanteenApplication.getApplication(), SetUpToPayThePasswordOne.class);
            startActivity(intent);
        }
    };

    private void showDialog() {
        // One-element array lets the click listeners, built before the dialog exists, reach it
        // through a final captured variable.
        final Dialog[] alertDialogs = new Dialog[1];
        View view = View.inflate(mContext, R.layout.balancepay_password_dialog, null);
        final EditText passwordText = (EditText) view.findViewById(R.id.password);
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Cancel reports code 0 with a cancel message, so the caller can tell it
                        // apart from a server error only by that code.
                        alertDialogs[0].dismiss();
                        AlipayPayService.PayCallback callback = mPayCallbackRef != null ? mPayCallbackRef.get() : null;
                        if (callback != null) {
                            callback.error(0, "支付已取消");
                        }
                    }
                });
        view.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Trimmed first: " 123456 " passes as six characters, while "12345" gets a
                        // toast and the dialog stays open for another try.
                        String password = passwordText.getText().toString().trim();
                        if(TextUtils.isEmpty(password)){
                        	ToastUtil.toast(mContext, "密码不能为空");
                        	return;
                        }
                        if (password.length() < 6) {
                            ToastUtil.toast(mContext, String.format("密码至少为%d位", 6));
                            return;
                        }
                        // Each showDialog builds a new dialog, so this one is closed rather than
                        // kept for later.
                        alertDialogs[0].dismiss();
                        launchPayInner(password);// 发起支付
                    }
                });
        alertDialogs[0] = new Dialog(mContext, R.style.AlertDialogStyle);
        // Not cancelable, so the back key cannot close it; the cancel button is the only way out
        // that tells the callback.
        alertDialogs[0].setCancelable(false);
        alertDialogs[0].setContentView(view);
        alertDialogs[0].show();
    }

    /**
     * 入口
     */
    public void launchPay() {
        // Checks that a pay password is set, then asks for it in the dialog before paying.
        checkPayPassword();
    }

    /**
     * 检验支付密码
     */
    private void checkPayPassword() {
        if (mUserService == null) {
            mUserService = new UserServiceImpl(mContext);
        }
        // Untagged progress dialog, closed in each of the three callbacks below.
        DialogUtil.showProgressDialog(mContext, "", "正在检测支付密码...");
        CheckPayPasswordRequest request = new CheckPayPasswordRequest();
        request.setUserId(mUserService.loadActiveUser().getUserId());
        AbstractAsyncRequest<?, ?, Integer> requestHandle = new AbstractAsyncRequest<>(mContext, request);
        requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<Integer>() {

            @Override
            public void notifyPrimitiveResult(String message, Integer result) {
                DialogUtil.dismissProgressDialog();
                // 1 means a password exists and 0 means none is set. Any other value just closes
                // the progress dialog, and the callback never hears of it.
                if (result == 1) {
                    // 弹出支付密码输入对话框
                    showDialog();
                } else if (result == 0) {// 0: 用户没有设置初试支付密码
                    Toast.makeText(mContext, "你还没有设置初始支付密码，系统即将带你去设置", Toast.LENGTH_SHORT).show();
                    // 直接跳转到要设置密码的界面
                    UiUtil.COMMON_HANDLER.postDelayed(mSetPayPasswordTask, 1000l);
                }
            }

            @Override
            public void notifyError(int code, String desc) {
                DialogUtil.dismissProgressDialog();
                // Check failures only show a toast, and only while resumed; the pay callback is
                // not told.
                if (isResumed()) {
                    ToastUtil.toast(getActivity(), desc == null ? "检测支付密码失败" : desc);
                }
            }

            @Override
            public void notifyTimeout() {
                DialogUtil.dismissProgressDialog();
                if (isResumed()) {
                    ToastUtil.toast(getActivity(), "检测支付密码超时");
                }
            }
        });

        // Request and handle are linked both ways before sending.
        request.setRequestHandle(requestHandle);
        requestHandle.setParseType(AbstractAsyncRequest.ParseType.PRIMITIVE);
        request.sendRequest();
    }

    /**
     * 发送支付请求
     * 
     * @param password 支付密码
     */
    private void launchPayInner(String password) {
        // If a payment tagged with this fragment is already in flight, a second confirm is ignored
        // silently. Each outcome below releases the lock, and onDestroy does as well.
        if (SemaphoreUtil.tryLockForTag(this)) {
            DialogUtil.showProgressDialogForTag(this, mContext, "提示", "正在发送支付请求...");

            if (mUserService == null) {
                mUserService = new UserServiceImpl(mContext);
            }
            // The subclass supplies the request with its target id, and this method adds the
            // password and the active user's id.
            BalancePayRequest request = getBalancePayRequest();
            request.setPayPassword(password);
            request.setUserId(mUserService.loadActiveUser().getUserId());

            AbstractAsyncRequest<?, ?, String> requestHandle = new AbstractAsyncRequest<>(mContext, request);
            requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<String>() {

                @Override
                public void notifyPrimitiveResult(String message, String result) {

                    Log.i("--------message", message + ":::" + result);

                    // The lock is released and the progress dialog closed before the callback
                    // runs, so the callback can start another payment straight away.
                    SemaphoreUtil.releaseIfNecessaryForTag(BalancePayUI.this);
                    DialogUtil.dismissProgressDialogForTag(BalancePayUI.this);
                    AlipayPayService.PayCallback callback = mPayCallbackRef != null ? mPayCallbackRef.get() : null;
                    if (callback != null) {
                        // The result string is not inspected; any primitive result counts as
                        // success.
                        callback.success();
                    }

                }

                @Override
                public void notifyError(int code, String desc) {
                    isResumed();

                    SemaphoreUtil.releaseIfNecessaryForTag(BalancePayUI.this);
                    DialogUtil.dismissProgressDialogForTag(BalancePayUI.this);
                    AlipayPayService.PayCallback callback = mPayCallbackRef != null ? mPayCallbackRef.get() : null;
                    if (callback != null) {
                        // The server's code and description pass to the callback unchanged.
                        callback.error(code, desc);
                    }
                }

                @Override
                public void notifyTimeout() {
                    // The toast shows only while resumed, but the callback still gets timeout
                    // either way.
                    if (isResumed()) {
                        ToastUtil.toast(mContext, "支付请求超时");
                    }

                    SemaphoreUtil.releaseIfNecessaryForTag(BalancePayUI.this);
                    DialogUtil.dismissProgressDialogForTag(BalancePayUI.this);

                    AlipayPayService.PayCallback callback = mPayCallbackRef != null ? mPayCallbackRef.get() : null;
                    if (callback != null) {
                        callback.timeout();
                    }
                }
            });

            request.setRequestHandle(requestHandle);
            requestHandle.setParseType(AbstractAsyncRequest.ParseType.PRIMITIVE);
            request.sendRequest();
        }
    }

    /**
     * Called once per confirmed password; each call should build a new request, since password and
     * user id are then set on it.
     */
    protected abstract BalancePayRequest getBalancePayRequest();

}
