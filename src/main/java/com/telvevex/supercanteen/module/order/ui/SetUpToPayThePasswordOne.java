/*
 * First step of setting a payment password: the user's stored phone number is shown, and a verify
 * code is requested and checked. VerifyCodeHelper holds the code button, the code field and the
 * phone view, and supplies the random value the check sends. The next-step button posts that value
 * with the typed code to the server. A RESULT_CODE of "0" opens the second step for a result, and
 * when that step returns RESULT_OK this screen finishes too. initView must run before intidata,
 * because intidata writes into the views that initView finds.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ui.BaseActivity;
import com.telvevex.supercanteen.module.order.service.UploadingUtil;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.module.user.ui.VerifyCodeHelper;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SetUpToPayThePasswordOne extends BaseActivity {
	private Button obtainVerifyCodeBtn;/*该按钮用于获取验证码*/
	private EditText  mVerifyCodeText;/*该控件用于存储用户输入的验证码*/
	/**
	 * The icon's drawable level shows field state; intidata sets it to 1 because the phone number
	 * is filled in from the stored user.
	 */
	private ImageView mMobileIndicator;
	private ImageView mVerifyCodeIndicator;
	private TextView mMsisdnText;/*该控件用于显示用户电话号码*/
	private User mCurrentUser;/*该实例用于存储本地用户信息*/
	private VerifyCodeHelper mVerifyCodeHelper;/* 获取验证码 */
	private static final String TAG="----setupPayOne";/*设置支付密码第一个activity的tag*/
	private String msisdn;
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
		setContentView(R.layout.setup_pay_password_one);
		initView();
		intidata();
	}
	
	@Override
	protected void onDestroy() {
		mHandler.removeMessages(6001);
		super.onDestroy();
	}
	
	/**
	 * 本地数据的操作流程
	 */
	private void intidata() {
		initCurrentUser();
		// Level 1 marks the phone field as filled, the same 1 or 0 scheme the verify code icon
		// follows on focus changes.
		mMobileIndicator.getDrawable().setLevel(1);
		msisdn=mCurrentUser.getMsisdn();
		mMsisdnText.setText(msisdn);
	}
	
	/**
	 * 初始化组件
	 */
	private void initView() {
		mMsisdnText = (TextView) findViewById(R.id.msisdn);
		mVerifyCodeText = (EditText) findViewById(R.id.verify_code);
		mMobileIndicator = (ImageView) findViewById(R.id.mobile_indicator);
		mVerifyCodeIndicator = (ImageView) findViewById(R.id.verify_code_indicator);
		obtainVerifyCodeBtn = (Button) findViewById(R.id.obtain_verify_code);	
		// The helper is built here, before intidata fills the phone view, and keeps these three
		// views for its own use.
		mVerifyCodeHelper = new VerifyCodeHelper(this, obtainVerifyCodeBtn,
				mVerifyCodeText, mMsisdnText);
		
		mVerifyCodeText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mVerifyCodeIndicator.getDrawable().setLevel(1);
				} else {
					mVerifyCodeIndicator.getDrawable().setLevel(0);
				}
			}
		});
		
		// A single listener serves both buttons and dispatches on the clicked view's id.
		View.OnClickListener myClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
		 			case R.id.obtain_verify_code:/* 获取验证码 */
						mVerifyCodeHelper.obtainVerifyCode();
						break;
					case R.id.next_step:
						verifyCode();
						break;
					default:
						break;
				}
			}
		};
		obtainVerifyCodeBtn.setOnClickListener(myClickListener);
		findViewById(R.id.next_step).setOnClickListener(myClickListener);
	}
	/**
	 * 设置支付密码
	 * @param password
	 */
	private void setPayPassword(String password){
		JSONObject jsonRequest = null;
		try {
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
			}
			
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
	 * 本地数据的初始化
	 */
	private void initCurrentUser() {
		UserServiceImpl mUserService = new UserServiceImpl(this);
		// The user is loaded only once; later calls keep the first result.
		if(mCurrentUser == null)
		{	
			mCurrentUser = mUserService.loadActiveUser();
		}
	}
	/**
	 * 验证码的验证
	 */
	private  void verifyCode(){
		String random= mVerifyCodeHelper.getRandom();
		// An empty or blank value means no code has been requested yet, so a hint is shown and
		// nothing is sent.
		if("".equals(random.trim()))
		{
			Toast.makeText(getApplication(), "请先获取验证码", Toast.LENGTH_SHORT).show();
		}	
		else
		{
			JSONObject jsonRequest = null;
			try {
				jsonRequest = new JSONObject()
						.put("RANDOM",random)
						.put("VERIFY_CODE", mVerifyCodeText.getText().toString().trim());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			UploadingUtil.ReturnDataListener myReturnData = new UploadingUtil.ReturnDataListener() {
				@Override
				public void onSuccess() {
					
				}
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					Log.i("--------",response.toString());					
					try {
						// Only RESULT_CODE "0" moves on; any other code shows nothing and leaves
						// the user on this step.
						if("0".equals(response.getString("RESULT_CODE")) )
						{
							Toast.makeText(getApplication(), "验证码输入正确！", Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(getApplication(),SetUpToPayThePasswordTwo.class);	
							// Started for a result so that the second step's RESULT_OK can close
							// this screen as well; request code 1 is not checked on return.
							SetUpToPayThePasswordOne.this.startActivityForResult(intent, 1);
						}					
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable,
						JSONObject errorResponse) {
					// Every failure that carries a response is reported as a server timeout,
					// whatever its status code.
					Toast.makeText(getApplication(),"连接到服务器超时！",Toast.LENGTH_SHORT).show();
				}
				@Override
				public void onFailure() {
				}
			};						
			UploadingUtil myUploadingUtil = new UploadingUtil(getApplication());
			myUploadingUtil.uploading("/withdraw/checkverifycode.action", jsonRequest.toString(), myReturnData, true);			
		}
	}
	/**
	 * 重写onActivityResult方法，支付密码设置成功后关闭当前页面
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {			
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK from any request code finishes this screen; a cancelled second step leaves it
		// open so the user can retry.
		if (RESULT_OK ==resultCode){
			finish();
		}
	}
}
