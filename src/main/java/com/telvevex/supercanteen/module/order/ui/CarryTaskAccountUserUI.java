/*
 * Shows the account nickname and phone number passed in the launching intent, and lets the user
 * open a password-change panel. The submit button validates the input; with the panel open it
 * checks that all three password fields are filled, 6 to 16 characters long and that the two new
 * ones match, then sends a reset request. SemaphoreUtil guards the request so repeated taps send
 * only one, and every response path dismisses the progress dialog and releases the lock. On
 * success the stored user password is updated, an XMPP password update is queued under the phone
 * number, user-data listeners are notified and the screen closes one second later.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.ui.BaseActivity;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.module.user.domain.ResetPasswordRequest;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.UserDataManager;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.module.xmpp.AccountManagerService;

//个人帐号信息
public class CarryTaskAccountUserUI extends BaseActivity {
	/**
	 * Created in onCreate. It supplies the logged-in user's id for the reset request and the
	 * stored record whose password is changed on success.
	 */
	private IUserService mUserService;
	
	/**
	 * Tracks whether the password column is open. The submit handler branches on it, so the
	 * password fields are validated only while it is true.
	 */
	private boolean isShowChangePassword = false;
	
	private String orderId;
	/**
	 * Shown in the name field and compared with the edited name when the password panel is closed.
	 */
	private String nickname;
	/**
	 * Shown as the phone number and also used as the XMPP username when the new password is pushed
	 * there.
	 */
	private String msisdn;
	
	/**
	 * Used only to post mFinishTask after a successful change.
	 */
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created without a Looper argument, so it binds to the main thread's looper and
		// mFinishTask runs on the UI thread.
		mHandler = new Handler();
		mUserService = new UserServiceImpl(this);
		setContentView(R.layout.carry_task_account_user);
		// initdata must run before initView, because initView copies nickname and msisdn into the
		// views.
		initdata();
		initView();
	}
	
	@Override
	protected void onDestroy() {
		// 重置信号量
		SemaphoreUtil.clearThreadLock();
		// Runs before super.onDestroy, together with clearing the lock, so a request still pending
		// when the screen closes does not leave its dialog or lock behind.
		DialogUtil.dropDialogs();

		super.onDestroy();
	}
	
	private void initdata() {
		Intent intent = getIntent();
		orderId = intent.getStringExtra("order_id");
		nickname = intent.getStringExtra("Nickname");
		msisdn = intent.getStringExtra("Msisdn");
	}

	private void initView() {
		final TextView mEditText_account_user = (TextView) findViewById(R.id.account_user);
		final EditText mEditText_old_password = (EditText) findViewById(R.id.old_password);
		final EditText mEditText_one_password = (EditText) findViewById(R.id.new_one_password);
		final EditText mEditText_two_password = (EditText) findViewById(R.id.new_two_password);
		
		TextView mTextView_account_phone = (TextView) findViewById(R.id.account_phone);
		
		final Button mButton_submit = (Button) findViewById(R.id.submit);
		final ImageView mImageView_submit = (ImageView) findViewById(R.id.change_password_pic);
		
		final LinearLayout mLinearLayout_change_password = (LinearLayout) findViewById(R.id.change_password);
		final LinearLayout mLinearLayout_change_password_column = (LinearLayout) findViewById(R.id.change_password_column);
		
		mEditText_account_user.setText(nickname);
		mTextView_account_phone.setText(msisdn);
		
		// Each tap on the row toggles the password column. The arrow image is made INVISIBLE
		// rather than GONE, so the row keeps its width while the column is open.
		mLinearLayout_change_password.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isShowChangePassword) {
					mLinearLayout_change_password_column.setVisibility(View.GONE);
					mImageView_submit.setVisibility(View.VISIBLE);
				} else {
					mLinearLayout_change_password_column.setVisibility(View.VISIBLE);
					mImageView_submit.setVisibility(View.INVISIBLE);
				}
				
				// The flag is flipped after the views are set, so the check above sees the state
				// from before the tap.
				isShowChangePassword = !isShowChangePassword;
			}
			
		});
		
		mButton_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Trimmed, so a name of only spaces counts as empty.
				String newUserName = mEditText_account_user.getText().toString().trim();
				
				if("".equals(newUserName)) {
					ToastUtil.toast(getApplicationContext(), "用户名不能为空！！");
					return;
				}
				
				if(isShowChangePassword) {
					String oldPassword = mEditText_old_password.getText().toString().trim();
					String newOnePassword = mEditText_one_password.getText().toString().trim();
					String newTwoPassword = mEditText_two_password.getText().toString().trim();
					
					if("".equals(oldPassword)||"".equals(newOnePassword)||"".equals(newTwoPassword)) {
						Toast.makeText(getApplicationContext(), "密码不能为空！！", Toast.LENGTH_SHORT).show();
						return;
					}
					
					// Each of the three trimmed passwords must have 6 to 16 characters. For
					// example "abc12" (5) is rejected and "abcdef" (6) passes. Empty fields were
					// already caught above, so they get their own message.
					if(! (oldPassword.length() >=6 && oldPassword.length() <=16
							&& newOnePassword.length() >=6 && newOnePassword.length() <=16
							&& newTwoPassword.length() >=6 && newTwoPassword.length() <=16)) {
						Toast.makeText(getApplicationContext(), "密码长度不对呀！！", Toast.LENGTH_SHORT).show();
						return;
					}
					
					if(! newOnePassword.equals(newTwoPassword)) {
						Toast.makeText(getApplicationContext(), "两次密码不一致！！", Toast.LENGTH_SHORT).show();
						return;
					}
					
					// The id comes from the logged-in user, not from the intent. Only msisdn from
					// the intent is used later, for the XMPP update.
					User activeUser = mUserService.loadActiveUser();
					String userId = activeUser.getUserId();
					updatePassword(userId, oldPassword, newOnePassword);
				}
				else {
					if(nickname.equals(newUserName)) {
						Toast.makeText(getApplicationContext(), "与原用户名一样，不需要修改点返回！！", Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}

		});
	}
	
	/**
	 * Sends the reset only if tryThreadLock succeeds. While a request is pending, further taps
	 * return silently without showing another dialog.
	 */
	private void updatePassword(final String userId, final String oldPassword, final String newPassword) {
		// 尝试获取信号量,防止第二次重复响应
		if (SemaphoreUtil.tryThreadLock()) {
			// 修改密码
			DialogUtil.showProgressDialog(CarryTaskAccountUserUI.this, "提示", "正在修改密码...");

			ResetPasswordRequest request = new ResetPasswordRequest();
			request.setUserId(userId);
			request.setOldPassword(oldPassword);
			request.setPassword(newPassword);
			// The request and its handle refer to each other through setRequestHandle. The
			// callback and the parse type are both set before sendRequest.
			final AbstractAsyncRequest<?, ?, String> requestHandle = new AbstractAsyncRequest<Object, Object, String>(
					CarryTaskAccountUserUI.this, request);
			requestHandle
					.setHttpRequestCallback(new HttpRequestCallbackAdapter<String>() {
						@Override
						public void notifyPrimitiveResult(String message,
								String result) {
							// The dialog and lock are released first on this path, and also on the
							// error and timeout paths, so the user can submit again after any
							// response.
							DialogUtil.dismissProgressDialog();
							SemaphoreUtil.releaseIfNecessaryForThreadLock();
							Toast.makeText(CarryTaskAccountUserUI.this, message,
									Toast.LENGTH_SHORT).show();
							// 更新数据
							User user = mUserService.loadUser(userId);
							if (user != null) {
								user.setPassword(newPassword);
								mUserService.updatePassword(userId, newPassword);
							}
							// XMPP
							AccountManagerService.UpdatePasswordRequest imUpdatePasswordRequest = new AccountManagerService.UpdatePasswordRequest();
							imUpdatePasswordRequest.setUsername(msisdn);
							imUpdatePasswordRequest.setPassword(newPassword);
							AccountManagerService.addUpdatePasswordRequest(
									imUpdatePasswordRequest, true);
							UserDataManager.fireUserDataUpdate(user);

							// Finishes the activity 1000 ms after success, while the toast shown
							// above is still up.
							mHandler.postDelayed(mFinishTask, 1000l);
						}

						@Override
						public void notifyError(int code, String desc) {
							Toast.makeText(CarryTaskAccountUserUI.this, desc,
									Toast.LENGTH_SHORT).show();
							DialogUtil.dismissProgressDialog();
							SemaphoreUtil.releaseIfNecessaryForThreadLock();
						}

						@Override
						public void notifyTimeout() {
							Toast.makeText(CarryTaskAccountUserUI.this, "修改密码超时",
									Toast.LENGTH_SHORT).show();
							DialogUtil.dismissProgressDialog();
							SemaphoreUtil.releaseIfNecessaryForThreadLock();
						}

					});
			request.setRequestHandle(requestHandle);
			requestHandle.setParseType(AbstractAsyncRequest.ParseType.PRIMITIVE);
			request.sendRequest();
		}
	}
	
	private final Runnable mFinishTask = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

}
