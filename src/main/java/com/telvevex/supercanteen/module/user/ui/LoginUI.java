/*
 * Login screen that checks the typed account and password, then starts an asynchronous login and
 * reacts to its callbacks. onCreate wires the views, registers with UserDataManager and prefills
 * the form from the stored active user. A tap on the login button goes through login to loginImpl,
 * which takes the SemaphoreUtil thread lock, shows a progress dialog and keeps the request handle.
 * Exactly one of loginSuccess, loginFailure or loginTimeout then releases the lock and dismisses
 * the dialog. onDestroy clears the dialog and the lock, unregisters the listener and cancels any
 * pending request.
 */
package com.telvevex.supercanteen.module.user.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.ui.BaseActivity;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.user.domain.StudentLoginResult;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.AvatarUtil;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.LoginUtil;
import com.telvevex.supercanteen.module.user.service.LoginUtil.LoginCallback;
import com.telvevex.supercanteen.module.user.service.UserDataManager;
import com.telvevex.supercanteen.module.user.service.UserDataManager.UserDataUpdateListener;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.widget.XfermodeRoundImageView;

/**
 * 登录界面
 */
public class LoginUI extends BaseActivity implements LoginCallback,
		OnClickListener, UserDataUpdateListener {

	private LoginUtil loginUtil;
	/**
	 * Set in loginImpl and kept only so that onDestroy can cancel a request that is still running.
	 */
	private AbstractAsyncRequest<?, ?, StudentLoginResult> mRequestHandle;
	private EditText mUsernameView;
	private EditText mPasswordView;
	private XfermodeRoundImageView mAvatarImage;
	private AvatarUtil mAvatarUtil;
	private Button mLoginBtn;
	private ImageView mUsernameIndicator;
	private ImageView mPasswordIndicator;
	private IUserService mUserService;// 用户service

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置状态栏颜色
		setTintColor(getResources().getColor(android.R.color.white));
		// 隐藏输入法
		UiUtil.hideInputMethod(this);
		// 注册用户数据监听
		UserDataManager.addUserDataUpdateListener(this);
		loginUtil = new LoginUtil(this);
		// Registering this activity as the callback routes the login result to loginSuccess,
		// loginFailure or loginTimeout.
		loginUtil.setLoginCallback(this);
		mAvatarUtil = new AvatarUtil(this);
		mUserService = new UserServiceImpl(this);
		setContentView(R.layout.login_layout);
		// 初始化控件
		mUsernameView = (EditText) findViewById(R.id.username);
		mPasswordView = (EditText) findViewById(R.id.password);
		mAvatarImage = (XfermodeRoundImageView) findViewById(R.id.avatar);
		mUsernameIndicator = (ImageView) findViewById(R.id.user_indicator);
		mPasswordIndicator = (ImageView) findViewById(R.id.password_indicator);
		mLoginBtn = (Button) findViewById(R.id.login);
		mLoginBtn.setOnClickListener(this);
		findViewById(R.id.forgetPassword).setOnClickListener(this);
		findViewById(R.id.register).setOnClickListener(this);

		// 监听焦点改变
		mUsernameView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// The indicator drawable is at level 1 while its field has focus and back at
					// level 0 once focus leaves.
					mUsernameIndicator.getDrawable().setLevel(1);
				} else {
					mUsernameIndicator.getDrawable().setLevel(0);
				}
			}
		});

		// 监听焦点改变
		mPasswordView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mPasswordIndicator.getDrawable().setLevel(1);
				} else {
					mPasswordIndicator.getDrawable().setLevel(0);
				}
			}
		});

		// 监听键盘上的事件
		mUsernameView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// The Next key moves focus to the password field and puts the cursor after
						// any text already there.
						if (EditorInfo.IME_ACTION_NEXT == actionId) {
							mPasswordView.requestFocus();
							mPasswordView.setSelection(mPasswordView.getText()
									.length());
						}
						// Returning false lets the default editor handling still run after the
						// focus change.
						return false;
					}
				});

		// 监听键盘上的事件
		mPasswordView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// IME_NULL covers a hardware Enter key and IME_ACTION_DONE the soft
						// keyboard's Done key, so both submit the form through the same path as a
						// button tap.
						if (actionId == EditorInfo.IME_NULL
								|| EditorInfo.IME_ACTION_DONE == actionId) {
							mLoginBtn.performClick();
						}
						// Always returning true consumes every editor action on the password
						// field, including the ones it ignores.
						return true;
					}
				});

		initLoginConfig();
	}

	@Override
	protected void onDestroy() {
		// 清楚弹出对话框，防止窗口泄露
		DialogUtil.clearThreadDialog();
		// 释放信号量
		SemaphoreUtil.clearThreadLock();
		// 反注册用户数据监听
		UserDataManager.removeUserDataUpdateListener(this);
		if (mRequestHandle != null) {
			// Cancelling stops a login still in flight from calling back into a destroyed
			// activity.
			mRequestHandle.cancel(true);
			mRequestHandle = null;
		}
		super.onDestroy();
	}

	/**
	 * 用户数据更新回调
	 */
	@Override
	public void userdataUpdated(User user) {
		// The saved password is filled in only for the account now typed, compared after trimming,
		// so a field holding " alice " matches user "alice".
		if (user != null
				&& TextUtils.equals(user.getUsername(), mUsernameView.getText()
						.toString().trim())) {
			mPasswordView.setText(user.getPassword());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login:
			login();
			break;

		case R.id.forgetPassword:
			UiUtil.launchForgetPasswordUI(this);
			break;

		case R.id.register:
			UiUtil.launchRegisterUI(this, null);
			break;
		}
	}

	/**
	 * 初始化登录配置
	 */
	private void initLoginConfig() {
		User user = mUserService.loadActiveUser();
		// With no stored active user the form stays empty and no avatar is loaded.
		if (user != null) {
			// 设置默认显示帐户
			mUsernameView.setText(user.getUsername());
			// 设置光标
			mUsernameView.setSelection(user.getUsername().length());
			// 设置默认显示密码
			mPasswordView.setText(user.getPassword());
			// 显示头像
			mAvatarUtil.displayUserAvatar(mAvatarImage);
		}
	}

	/**
	 * 登录
	 */
	private void login() {
		// Both values are trimmed first, so input made only of spaces becomes "" and is rejected
		// below with a toast.
		final String usernameOrMsisdn = mUsernameView.getText().toString()
				.trim();
		final String password = mPasswordView.getText().toString().trim();
		// 账户转空
		if (TextUtils.isEmpty(usernameOrMsisdn)) {
			ToastUtil.toast(this, R.string.please_input_username_or_msisdn);
			return;
		}
		// 密码转空
		if (TextUtils.isEmpty(password)) {
			ToastUtil.toast(this, R.string.please_input_password);
			return;
		}
		loginImpl(usernameOrMsisdn, password);
	}

	/**
	 * 正式开始登录
	 * 
	 * @param usernameOrMsisdn
	 * @param password
	 */
	private void loginImpl(String usernameOrMsisdn, String password) {
		// When tryThreadLock returns false this call does nothing: no dialog is shown and no
		// request is started.
		if (SemaphoreUtil.tryThreadLock()) {
			DialogUtil.showProgressDialog(this, getString(R.string.login),
					getString(R.string.login_in_progress));
			mRequestHandle = loginUtil.login(usernameOrMsisdn, password);
		}
	}

	/**
	 * 登录成功回调
	 */
	@Override
	public void loginSuccess() {
		// 确保XMPP先登录
		UiUtil.ensureXmppLogin(this);
		// 释放信号量
		SemaphoreUtil.releaseIfNecessaryForThreadLock();
		DialogUtil.dismissProgressDialog();
		UiUtil.forward2MainPage(this, null);
		// 过渡动画
		overridePendingTransition(R.anim.right2left_enter_anim,
				R.anim.right2left_exit_anim);
		finish();
	}

	/**
	 * 登录失败回调
	 * 
	 * @param errCode
	 * @param desc
	 */
	@Override
	public void loginFailure(int errCode, String desc) {
		// 释放信号量
		SemaphoreUtil.releaseIfNecessaryForThreadLock();
		DialogUtil.dismissProgressDialog();
		// A null or empty description falls back to the generic login failure text.
		ToastUtil.toast(this,
				TextUtils.isEmpty(desc) ? getString(R.string.login_failure)
						: desc);
	}

	/**
	 * 登录超時回調
	 */
	@Override
	public void loginTimeout() {
		// 释放信号量
		SemaphoreUtil.releaseIfNecessaryForThreadLock();
		DialogUtil.dismissProgressDialog();
		ToastUtil.toast(this, R.string.login_timeout);
	}

}
