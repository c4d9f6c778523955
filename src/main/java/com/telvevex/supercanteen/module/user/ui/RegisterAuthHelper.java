/*
 * Runs the phone-verification and registration step for an account whose username, password,
 * school and gender come from a UsernamePasswordSchoolInfoCallback. The fragment inflates no
 * layout of its own. Before onClick, register or any request runs, initView must be given a view
 * that holds the expected widgets, and the callback must be set before register. register checks
 * the input, registerImpl sends a RegisterRequest carrying VerifyCodeHelper's random value, and on
 * success persistUserInfo stores the user, its detail and its school locally. One second later,
 * registerComplete starts the chat service and opens the main page. The service, DAO and handler
 * created in onCreate are shared by all these steps.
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
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.application.XGAppConfig;
import com.telvevex.supercanteen.application.database.DaoSession;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.ui.BaseFragment;
import com.telvevex.supercanteen.common.utils.PatternUtils;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.school.dao.SchoolInfoDao;
import com.telvevex.supercanteen.module.school.domain.SchoolInfo;
import com.telvevex.supercanteen.module.user.domain.Gender;
import com.telvevex.supercanteen.module.user.domain.RegisterRequest;
import com.telvevex.supercanteen.module.user.domain.RegisterResult;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.domain.UserDetail;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.module.xmpp.service.TelvevexChatService;
import com.telvevex.supercanteen.module.xmpp.vcard.VCardSyncHelper;
import com.telvevex.supercanteen.widget.CommonTitle;

public class RegisterAuthHelper extends BaseFragment implements View.OnClickListener {

	private ProgressDialog mProgressDialog;
	private Button mObtainVerifyCodeBtn;
	private CommonTitle mTitleBar;
	private Button mRegisterBtn;
	private Handler mHandler;
	private IUserService mUserService;
	private TextView mMsisdnText;
	private TextView mNicknameText;
	private TextView mVerifyCodeText;
	/**
	 * Set from the server result in the success callback and handed to the main page in
	 * registerComplete; it is null until a registration succeeds.
	 */
	private String mUserId;
	/**
	 * Read by register, persistUserInfo and registerComplete, so it must be non-null before
	 * register is called.
	 */
	private UsernamePasswordSchoolInfoCallback mCallback;
	/**
	 * Created in initView, so obtaining a code or registering before initView throws a
	 * NullPointerException.
	 */
	private VerifyCodeHelper mVerifyCodeHelper;
	private SchoolInfoDao mSchoolInfoDao;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-argument Handler binds to the looper of the thread running onCreate, which is the
		// main thread, so the delayed registerComplete runs there.
		mHandler = new Handler();
		mUserService = new UserServiceImpl(getActivity());
		// A new DaoSession is opened here, and only its school DAO is kept, for the lookup in
		// persistUserInfo.
		DaoSession daoSession = SuperCanteenApplication.getApplication().getDaoMaster().newSession();
		mSchoolInfoDao = daoSession.getSchoolInfoDao();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// This is only an empty placeholder view; the real widgets are bound by initView on
		// whatever view is passed to it.
		return new View(getActivity());
	}
	
	public void setUsernamePasswordSchoolInfoCallback(UsernamePasswordSchoolInfoCallback callback) {
		mCallback = callback;
	}
	
	/**
	 * The given view must contain every id looked up below; a missing one makes findViewById
	 * return null and the next call on it throw.
	 */
	void initView(View fragmentView) {
		mMsisdnText = (TextView)fragmentView.findViewById(R.id.username);
		mNicknameText = (TextView) fragmentView.findViewById(R.id.nickname);
		mVerifyCodeText = (TextView)fragmentView.findViewById(R.id.verify_code);
		mRegisterBtn = (Button)fragmentView.findViewById(R.id.register);
		mRegisterBtn.setOnClickListener(this);
		mObtainVerifyCodeBtn = (Button)fragmentView.findViewById(R.id.obtain_verify_code);
		mObtainVerifyCodeBtn.setOnClickListener(this);
		// Stores the button's initial label in its tag before VerifyCodeHelper gets the button.
		mObtainVerifyCodeBtn.setTag(mObtainVerifyCodeBtn.getText());
		
		mVerifyCodeHelper = new VerifyCodeHelper(getActivity(), mObtainVerifyCodeBtn, mVerifyCodeText, mMsisdnText);
		
		ImageView checkbox = (ImageView)fragmentView.findViewById(R.id.checkbox);
		// Level 1 means agreed. The checkbox starts checked and the register button enabled,
		// matching the toggle in onClick.
		checkbox.getDrawable().setLevel(1);
		mRegisterBtn.setEnabled(true);
		checkbox.setOnClickListener(this);
		mTitleBar = (CommonTitle) fragmentView.findViewById(R.id.title);
		mTitleBar.setStartIconOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		
		TextView userProtorcalLink = (TextView)fragmentView.findViewById(R.id.user_protocal_link);
        String userProtocalLinkText = userProtorcalLink.getText().toString();
		SpannableString userProtorcalLinkSpan = new SpannableString(userProtocalLinkText);
		// The span covers the whole text, from 0 to its length, so a tap anywhere on it opens the
		// register protocol screen.
		userProtorcalLinkSpan.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				UiUtil.launchRegisterProtocalUI(getActivity());
			}
		}, 0, userProtocalLinkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		userProtorcalLink.setText(userProtorcalLinkSpan);
		// Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
		userProtorcalLink.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.obtain_verify_code:
			// The number is checked first, so no code is requested for an empty or malformed phone
			// number.
			if (checkMsisdn()) {
			    mVerifyCodeHelper.obtainVerifyCode();
			}
			break;
		case R.id.checkbox:
			ImageView checkbox = (ImageView)v;
			int level = checkbox.getDrawable().getLevel();
			// Level 0 becomes 1 and enables registering; level 1 becomes 0 and disables it; any
			// other level changes nothing.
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
		getActivity().finish();
	}
	
	/**
	 * Trims the input, then shows a toast for the first check that fails: empty first, then the
	 * PatternUtils format. Returns false in either case.
	 */
	private boolean checkMsisdn() {
		boolean isValid = true;
		String msisdn = mMsisdnText.getText().toString().trim();
		if(TextUtils.isEmpty(msisdn)) {
			Toast.makeText(getActivity(), getString(R.string.please_input_msisdn), Toast.LENGTH_SHORT).show();
			isValid = false;
		}
		else {
			if (!PatternUtils.isValidMsisdn(msisdn)) {
			    Toast.makeText(getActivity(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
				isValid = false;
			}
		}
		
		return isValid;
	}
	
	private void registerComplete() {
		// Pending VerifyCodeHelper tasks are cleared before the host activity is finished below.
		mVerifyCodeHelper.clearTasks();
		XGAppConfig.registerAlarm(getActivity());
		Intent intent = new Intent();
        intent.setClass(getActivity(), TelvevexChatService.class);
        intent.setAction("android.intent.action.login");
        // Starts the chat service with the login action before leaving for the main page.
        getActivity().startService(intent);
		Bundle bundle = new Bundle();
		bundle.putString("username", mCallback.username());
		bundle.putString("userId", mUserId);
		UiUtil.forward2MainPage(getActivity(), bundle);
		// overridePendingTransition applies to the transition just started, so it must follow
		// forward2MainPage and come before finish.
		getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
		getActivity().finish();
	}
	
	/**
	 * Only checks that the phone and code are non-empty, with no format check here. The nickname
	 * may be empty. The random value comes from VerifyCodeHelper.
	 */
	void register() {
		String msisdn = mMsisdnText.getText().toString().trim();
		String verifyCode = mVerifyCodeText.getText().toString().trim();
		
		String nickname = mNicknameText.getText().toString().trim();
		if(TextUtils.isEmpty(msisdn)) {
			Toast.makeText(getActivity(), R.string.please_input_msisdn, Toast.LENGTH_SHORT).show();
		}
		else if(TextUtils.isEmpty(verifyCode)){
			Toast.makeText(getActivity(), R.string.please_input_verify_code, Toast.LENGTH_SHORT).show();
		}
		else {
			registerImpl(mCallback.username(), nickname, mCallback.password(), msisdn, verifyCode, mVerifyCodeHelper.getRandom(), mCallback.schoolId(), mCallback.gender());
		}
	}
	
	private void showProgressDialog() {
		// ProgressDialog.show creates and displays the dialog once. Later calls reuse it and only
		// call show again if it was dismissed.
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.register), getString(R.string.register_in_progress));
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
	
	/**
	 * On error or timeout the verify-code button is reset and the dialog dismissed, so the user
	 * can try again. On success the user is stored and registerComplete runs 1000 ms later on
	 * mHandler.
	 */
	private void registerImpl(final String username, final String nickname, final String password, 
			final String msisdn, String verifyCode, String random, long schoolId, final Gender gender) {
		
		showProgressDialog();
		RegisterRequest request = new RegisterRequest();
		request.setUsername(username);
		request.setNickname(nickname);
		request.setPassword(password);
		request.setMsisdn(msisdn);
		request.setVerifyCode(verifyCode);
		request.setRandom(random);
		request.setSchoolId(schoolId);
		request.setGender(gender);
		
		AbstractAsyncRequest<?, ?, RegisterResult> requestHandler = new AbstractAsyncRequest<String, String, RegisterResult>(getActivity(), request);
		requestHandler.setHttpRequestCallback(new HttpRequestCallbackAdapter<RegisterResult>() {
			
			@Override
			public void notifyError(int errorCode, String errorMessage) {
				
				// A null or empty server message falls back to the generic register_failed string.
				Toast.makeText(getActivity(), TextUtils.isEmpty(errorMessage) 
						? getString(R.string.register_failed) : errorMessage, Toast.LENGTH_SHORT).show();
				mVerifyCodeHelper.resetVerifyCodeButton();
				dismissProgressDialog();
			}
			
			@Override
			public void notifyTimeout() {
				Toast.makeText(getActivity(), R.string.register_timeout, Toast.LENGTH_SHORT).show();
				mVerifyCodeHelper.resetVerifyCodeButton();
				dismissProgressDialog();
			}
			
			@Override
			public void notifySingleObject(RegisterResult result) {
				// The one-argument form forwards with status 0, so both success paths share the
				// same handling.
				notifySingleObject(0, result);
			}
			
			@Override
			public void notifySingleObject(int statusCode, RegisterResult result) {
				// Must be assigned before registerComplete runs, because registerComplete puts
				// mUserId in the bundle.
				mUserId = result.getUserId();
				persistUserInfo(result.getUserId(), username, nickname, password, msisdn, gender);
				Toast.makeText(getActivity(), R.string.register_succeeded, Toast.LENGTH_SHORT).show();
				dismissProgressDialog();
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						registerComplete();
					}
				}, 1000);
			}
		});
		
		// The response is parsed as a single RegisterResult object.
		requestHandler.setParseType(AbstractAsyncRequest.ParseType.SINGLE_OBJECT);
		// The handler is attached to the request before sendRequest, so the response can reach the
		// callbacks above.
		request.setRequestHandle(requestHandler);
		request.sendRequest();
	}
	
	/**
	 * The user and a UserDetail are always written. The detail's SchoolInfo carries only the
	 * callback's school id. The full school row is saved only if the local school table has that
	 * id; otherwise only the id-only detail remains.
	 */
	private void persistUserInfo(String useId, String username, String nickname, String password, String msisdn, Gender gender) {
		User user = new User();
		user.setUserId(useId);
		user.setUsername(username);
		user.setPassword(password);
		user.setMsisdn(msisdn);
		user.setNickname(nickname);
		user.setGender(gender);
		mUserService.saveOrUpdateUser(user);
		//注册完成后将用户标记为活跃状态
		mUserService.markUserActive(useId);
		VCardSyncHelper.syncUserInfo(user);
		//save or update userDetail
		UserDetail userDetail = new UserDetail();;
		SchoolInfo schoolInfo = new SchoolInfo();
		schoolInfo.setSchoolId(mCallback.schoolId());
		userDetail.setUserId(useId);
		userDetail.setSchool(schoolInfo);
		mUserService.saveOrUpdateUserDetail(userDetail);
		//save school info
		SchoolInfo accurateSchoolInfo = mSchoolInfoDao.loadSchoolInfoById(mCallback.schoolId());
		if (accurateSchoolInfo != null) {
		    mUserService.saveOrUpdateUserSchoolInfo(useId, accurateSchoolInfo);
		}
	}
	
	/**
	 * schoolId is used twice: in the register request and for the local school lookup after
	 * success.
	 */
	public interface UsernamePasswordSchoolInfoCallback {
		
		public String username();
		public String password();
		public long schoolId();
		public Gender gender();
	}
	
}
