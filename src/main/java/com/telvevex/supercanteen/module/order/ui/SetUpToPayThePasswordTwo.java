/*
 * Second step of setting a payment password: the user types a new password twice, and it is
 * checked locally before it is sent. The request carries the user's id, the new password and the
 * stored login password. When the server reports success, RESULT_OK is stored, and after 1 second
 * mFinishTask returns that result and closes the screen, so the first step closes as well. Backing
 * out or a failed request leaves the default RESULT_CANCELED.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ui.BaseActivity;
import com.telvevex.supercanteen.module.order.service.UploadingUtil;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置支付密码第二个activity
 *
 */
public class SetUpToPayThePasswordTwo extends BaseActivity {
	private TextView mPassword;/*该控件用于存储用户输入的密码*/
	private TextView mConfirmPassword;/*该控件用于存储用户再次输入的确认密码*/
	private ImageView mPasswordIndicator;
	private ImageView mConfirmPasswordIndicator;
	private User mCurrentUser;/*该实例用于存储本地用户信息*/
	private static final String TAG="----setupPayTwo";/*设置支付密码第二个activity的tag*/
	/**
	 * mFinishTask reads this field when it runs, so it returns whatever is set at that moment; it
	 * starts as cancel so only a confirmed save reports RESULT_OK.
	 */
	private int mResultCode = RESULT_CANCELED;
	private final Runnable mFinishTask = new Runnable() {
		@Override
		public void run() {
			// 返回结果并结束当前Activity
			SetUpToPayThePasswordTwo.this.setResult(mResultCode);
			SetUpToPayThePasswordTwo.this.finish();
		}
	};
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			
			default:break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_pay_password_two);
		initView();
		intidata();
	}
	
	@Override
	protected void onDestroy() {
		mHandler.removeMessages(6001);
		super.onDestroy();
	}

	/**
	 * 本地数据的初始化
	 */
	private void intidata() {
		initCurrentUser();
	}
	
	/**
	 * 初始化组件
	 */
	private void initView() {
		
		mPassword = (TextView) findViewById(R.id.password);
		mConfirmPassword = (TextView) findViewById(R.id.confirm_password);
		mPasswordIndicator = (ImageView) findViewById(R.id.password_indicator);
		mConfirmPasswordIndicator = (ImageView) findViewById(R.id.confirm_password_indicator);
		// The indicator shows level 1 while its field has focus and level 0 otherwise; the confirm
		// field below follows the same rule.
		mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mPasswordIndicator.getDrawable().setLevel(1);
				} else {
					mPasswordIndicator.getDrawable().setLevel(0);
				}
			}
		});

		mConfirmPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mConfirmPasswordIndicator.getDrawable().setLevel(1);
				} else {
					mConfirmPasswordIndicator.getDrawable().setLevel(0);
				}
			}
		});
		findViewById(R.id.modify_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields are trimmed, so spaces at either end never count toward the length
				// or the match.
				String password = mPassword.getText().toString().trim();
				String confirmPassword = mConfirmPassword.getText().toString().trim();
				// Checks run in order and stop at the first failure. For example, "abc" fails the
				// 6-character minimum, "abcdef" with confirm "abcdeg" fails the match, and
				// "abcdef" typed twice is sent.
				if (TextUtils.isEmpty(password)) {
					Toast.makeText(getApplication(), getString(R.string.please_input_password),
							Toast.LENGTH_SHORT).show();
				} else if (password.length() < 6) {
					Toast.makeText(getApplication(),
							String.format("密码至少 %d个字符",
									6), Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(confirmPassword)) {
					Toast.makeText(getApplication(), "请输入确认密码",
							Toast.LENGTH_SHORT).show();
				} else if (!TextUtils.equals(password, confirmPassword)) {
					Toast.makeText(getApplication(), "两次输入的密码不一致",
							Toast.LENGTH_SHORT).show();
				} else {
					setPayPassword(password);				
				}
			}
		});
	}
/**
 * 设置支付密码
 */
	private void setPayPassword(String password){
		JSONObject jsonRequest = null;
		try {
			// Sends the user's id, the new pay password and the login password taken from the
			// loaded user.
			jsonRequest = new JSONObject()
					.put("USER_ID",mCurrentUser.getUserId())
					.put("PAY_PWD", password)
					.put("PASSWORD", mCurrentUser.getPassword());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		UploadingUtil.ReturnDataListener myReturnData = new UploadingUtil.ReturnDataListener() {
			
			@Override
			public void onSuccess() {
				
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i("--------", response.toString());
				Toast.makeText(getApplication(), "设置支付密码成功！", Toast.LENGTH_SHORT).show();	
				// Set before the task is posted so that mFinishTask returns RESULT_OK; the 1000 ms
				// delay keeps the toast visible before the screen closes.
				mResultCode = RESULT_OK;
				mHandler.postDelayed(mFinishTask, 1000);
			}
			
			// On failure nothing is shown, and the screen stays open with the result still cancel.
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,JSONObject errorResponse) {
				
			}
			
			@Override
			public void onFailure() {
				
			}
		};
		UploadingUtil myUploadingUtil = new UploadingUtil(getApplication());
		myUploadingUtil.uploading("/student/setpaypwd.action",jsonRequest.toString(), myReturnData, true);
	}
	/**
	 * 本地数据初始化，用于获取当前USER
	 */
	private void initCurrentUser() {
		UserServiceImpl mUserService = new UserServiceImpl(this);
		// The user is loaded only once; later calls keep the first result.
		if(mCurrentUser == null)
		{	
			mCurrentUser = mUserService.loadActiveUser();
		}
	}
}
