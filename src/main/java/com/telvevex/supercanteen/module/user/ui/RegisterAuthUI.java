/*
 * Finishes registering an account. The launching Intent supplies the username, password and school
 * id, and the user enters a phone number and verify code. VerifyCodeHelper fetches the code and
 * supplies the random string that goes into the register request. On success the user, user detail
 * and school info are saved locally and the screen forwards to the main page with RESULT_OK. The
 * title's start icon leaves with RESULT_CANCELED, and the agreement checkbox toggles whether the
 * register button is enabled.
 */
package com.telvevex.supercanteen.module.user.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.AppMetadata;
import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.application.database.DaoSession;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.ui.BaseActivity;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.school.dao.SchoolInfoDao;
import com.telvevex.supercanteen.module.school.domain.SchoolInfo;
import com.telvevex.supercanteen.module.user.domain.RegisterRequest;
import com.telvevex.supercanteen.module.user.domain.RegisterResult;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.domain.UserDetail;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.module.xmpp.vcard.VCardSyncHelper;
import com.telvevex.supercanteen.widget.CommonTitle;
import com.telvevex.supercanteen.widget.LaunchWebViewSpan;

public class RegisterAuthUI extends BaseActivity implements View.OnClickListener {

	private ProgressDialog mProgressDialog;
	private Button mObtainVerifyCodeBtn;
	private CommonTitle mTitleBar;
	private Button mRegisterBtn;
	private Handler mHandler;
	private IUserService mUserService;
	private TextView mMsisdnText;
	private TextView mVerifyCodeText;
	/**
	 * Username and password come from the launching Intent and are sent unchanged in the register
	 * request.
	 */
	private String mUsername;
	private String mPassword;
	/**
	 * Read from the "schoolId" extra, and 0 when that extra is absent.
	 */
	private long mSchoolId;
	/**
	 * Filled in the success callback and handed to the main page by registerComplete.
	 */
	private String mUserId;
	private VerifyCodeHelper mVerifyCodeHelper;
	private SchoolInfoDao mSchoolInfoDao;
	/**
	 * Set on each register attempt from the helper's latest random string.
	 */
	private String mRandom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		mUserService = new UserServiceImpl(this);
		// A new DAO session is opened each time the screen is created; it is used only to look up
		// the school record after registration.
		DaoSession daoSession = SuperCanteenApplication.getApplication().getDaoMaster().newSession();
		mSchoolInfoDao = daoSession.getSchoolInfoDao();
		setContentView(R.layout.register_auth);
		
		mMsisdnText = (TextView)findViewById(R.id.msisdn);
		mVerifyCodeText = (TextView)findViewById(R.id.verify_code);
		mRegisterBtn = (Button)findViewById(R.id.register);
		mRegisterBtn.setOnClickListener(this);
		mObtainVerifyCodeBtn = (Button)findViewById(R.id.obtain_verify_code);
		mObtainVerifyCodeBtn.setOnClickListener(this);
		// The button's original label is kept in its tag before the helper that shares this button
		// is built.
		mObtainVerifyCodeBtn.setTag(mObtainVerifyCodeBtn.getText());
		mVerifyCodeHelper = new VerifyCodeHelper(this, mObtainVerifyCodeBtn, mVerifyCodeText, mMsisdnText);
		findViewById(R.id.checkbox).setOnClickListener(this);
		mTitleBar = (CommonTitle) findViewById(R.id.title);
		mTitleBar.setStartIconOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		
		TextView userProtorcalLink = (TextView)findViewById(R.id.user_protocal_link);
        String userProtocalLinkText = userProtorcalLink.getText().toString();
		SpannableString userProtorcalLinkSpan = new SpannableString(userProtocalLinkText);
		// The span covers the whole link text, and its target is the base URI metadata joined with
		// the protocol path metadata.
		userProtorcalLinkSpan.setSpan(new LaunchWebViewSpan(AppMetadata.getApplicationMetaData("app_metadata_baseuri").concat(AppMetadata.getApplicationMetaData("app_user_protocal_uri"))), 0, userProtocalLinkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		userProtorcalLink.setText(userProtorcalLinkSpan);
		// Without LinkMovementMethod the TextView would not pass clicks to the span.
		userProtorcalLink.setMovementMethod(LinkMovementMethod.getInstance());
		
		Intent intent = getIntent();
		mUsername = intent.getStringExtra("username");
		mPassword = intent.getStringExtra("password");
		mSchoolId = intent.getLongExtra("schoolId", 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.obtain_verify_code:
			mVerifyCodeHelper.obtainVerifyCode();
			break;
		case R.id.register:
			register();
			break;
		case R.id.checkbox:
			ImageView checkbox = (ImageView)v;
			// Drawable level 0 means unchecked and 1 means checked; any other level leaves both
			// the checkbox and the button unchanged.
			int level = checkbox.getDrawable().getLevel();
			if (level == 0) {
				checkbox.getDrawable().setLevel(1);
				mRegisterBtn.setEnabled(true);
			} else if (level == 1) {
				checkbox.getDrawable().setLevel(0);
				mRegisterBtn.setEnabled(false);
			}
			break;
		default:
			break;
		}
	}
	
	public void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Must run after mUserId is set, because the bundle carries it to the main page together with
	 * the username.
	 */
	private void registerComplete() {
		Bundle bundle = new Bundle();
		bundle.putString("username", mUsername);
		bundle.putString("userId", mUserId);
		UiUtil.forward2MainPage(this, bundle);
		overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
		setResult(RESULT_OK);
		finish();
	}
	
	private void register() {
		// Both inputs are trimmed, so whitespace-only input counts as empty and shows a toast
		// instead of sending a request.
		String msisdn = mMsisdnText.getText().toString().trim();
		String verifyCode = mVerifyCodeText.getText().toString().trim();
		if(TextUtils.isEmpty(msisdn)) {
			Toast.makeText(this, R.string.please_input_msisdn, Toast.LENGTH_SHORT).show();
		}
		else if(TextUtils.isEmpty(verifyCode)){
			Toast.makeText(this, R.string.please_input_verify_code, Toast.LENGTH_SHORT).show();
		}
		else {
			// The random string that VerifyCodeHelper sent with the latest code request.
			mRandom = mVerifyCodeHelper.getRandom();
			registerImpl(mUsername, mPassword, msisdn, verifyCode, mRandom, mSchoolId);
		}
	}
	
	private void showProgressDialog() {
		// The dialog is built lazily on first use. ProgressDialog.show already displays it, so the
		// isShowing check matters only on later attempts that reuse the dismissed dialog.
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, getString(R.string.register), getString(R.string.register_in_progress));
		}
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}
	
	private void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
	
	private void registerImpl(final String username, final String password, final String msisdn, String verifyCode, String random, long schoolId) {
		showProgressDialog();
		RegisterRequest request = new RegisterRequest();
		request.setUsername(username);
		request.setPassword(password);
		request.setMsisdn(msisdn);
		request.setVerifyCode(verifyCode);
		request.setRandom(random);
		request.setSchoolId(schoolId);
		
		// The request object and its handler point at each other: the handler is attached to the
		// request before sendRequest is called.
		AbstractAsyncRequest<?, ?, RegisterResult> requestHandler = new AbstractAsyncRequest<String, String, RegisterResult>(this, request);
		requestHandler.setHttpRequestCallback(new HttpRequestCallbackAdapter<RegisterResult>() {
			
			@Override
			public void notifyError(int errorCode, String errorMessage) {
				
                Toast.makeText(RegisterAuthUI.this, TextUtils.isEmpty(errorMessage) ? getString(R.string.register_failed) : errorMessage, Toast.LENGTH_SHORT).show();
				// After a failed or timed-out attempt the verify code button is restored so the
				// user can request a new code.
				mVerifyCodeHelper.resetVerifyCodeButton();
				dismissProgressDialog();
			}
			
			@Override
			public void notifyTimeout() {
				Toast.makeText(RegisterAuthUI.this, R.string.register_timeout, Toast.LENGTH_SHORT).show();
				mVerifyCodeHelper.resetVerifyCodeButton();
				dismissProgressDialog();
			}
			
			@Override
			public void notifySingleObject(RegisterResult result) {
				// The one-argument form delegates to the two-argument form with status code 0, so
				// both success paths run the same steps.
				notifySingleObject(0, result);
			}
			
			@Override
			public void notifySingleObject(int statusCode, RegisterResult result) {
				// The user id is saved to local storage before the delayed navigation starts, so
				// registerComplete can read it.
				mUserId = result.getUserId();
				persistUserInfo(result.getUserId(), username, password, msisdn);
				Toast.makeText(RegisterAuthUI.this, R.string.register_succeeded, Toast.LENGTH_SHORT).show();
				dismissProgressDialog();
				// The screen moves to the main page one second after the success toast appears.
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						registerComplete();
					}
				}, 1000);
			}
		});
		
		// The parse type is set before sending, so the reply is parsed as a single RegisterResult.
		requestHandler.setParseType(AbstractAsyncRequest.ParseType.SINGLE_OBJECT);
		request.setRequestHandle(requestHandler);
		request.sendRequest();
	}
	
	/**
	 * Writes run in order: the user, then the active mark, then the vCard sync, then the user
	 * detail, then the school info. All steps run on the callback's thread.
	 */
	private void persistUserInfo(String useId, String username, String password, String msisdn) {
		User user = new User();
		user.setUserId(useId);
		user.setUsername(username);
		user.setPassword(password);
		user.setMsisdn(msisdn);
		mUserService.saveOrUpdateUser(user);
		//注册完成后将用户标记为活跃状态
		mUserService.markUserActive(useId);
		VCardSyncHelper.syncUserInfo(user);
		//save or update userDetail
		UserDetail userDetail = new UserDetail();
		// The user detail points to a SchoolInfo that carries only the school id. The full record
		// is attached below only if it is found locally.
		SchoolInfo schoolInfo = new SchoolInfo();
		schoolInfo.setSchoolId(mSchoolId);
		userDetail.setUserId(useId);
		userDetail.setSchool(schoolInfo);
		mUserService.saveOrUpdateUserDetail(userDetail);
		//save school info
		SchoolInfo accurateSchoolInfo = mSchoolInfoDao.loadSchoolInfoById(mSchoolId);
		if (accurateSchoolInfo != null) {
			mUserService.saveOrUpdateUserSchoolInfo(useId, accurateSchoolInfo);
		}
	}
	
}
