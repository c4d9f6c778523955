/*
 * Runs a registration screen that collects a phone-number username, a password, a school and a
 * gender, and hands them to the RegisterAuthHelper fragment through the callback methods it
 * implements. The username is checked locally against a phone-number pattern and then remotely by
 * a task on CommonThreadPool. Each check gets a UUID transaction id, so that only the newest check
 * can change mUsernameAvailable, and only successful checks are cached per username. The school
 * list is first filled from the local DAO, then a remote load through SchoolInfoUtil schedules a
 * delayed re-read of the local table. A register click either waits for a pending check by setting
 * mNextStepPending or goes straight to forward2NextStep, which validates lengths before calling
 * register().
 */
package com.telvevex.supercanteen.module.user.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.ui.BaseFragmentActivity;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.PatternUtils;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.school.dao.SchoolInfoDao;
import com.telvevex.supercanteen.module.school.domain.SchoolInfo;
import com.telvevex.supercanteen.module.school.service.SchoolInfoUtil;
import com.telvevex.supercanteen.module.user.domain.CheckUsernameRequest;
import com.telvevex.supercanteen.module.user.domain.Gender;
import com.telvevex.supercanteen.widget.ComboBox;
import com.telvevex.supercanteen.widget.ShowablePasswordText;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;

/**
 * Serves as the data source for RegisterAuthHelper: username(), password(), schoolId() and
 * gender() read the current widget state each time they are called.
 */
public class RegisterUI extends BaseFragmentActivity implements RegisterAuthHelper.UsernamePasswordSchoolInfoCallback {
	private EditText mUsernameText;
	private ShowablePasswordText mPasswordText;
	private Button mLookupPasswordBtn;
	private ComboBox<SchoolInfo> mSchoolList;
	private ComboBox<Gender> mGenderList;
	
	/**
	 * Id of the most recently submitted username check; callbacks compare their own id against it,
	 * so a result from a superseded check is ignored.
	 */
	private String mThreadTransactionId;
	/**
	 * Future of the latest submitted check; the register button only submits another when this is
	 * null, cancelled or done, which avoids parallel requests.
	 */
	private Future<?> mCheckUserNameTask;
	
	private SchoolInfoDao mSchoolInfoDao;
	// 用户名是否已通过远程校验
	private volatile boolean mUsernameAvailable;
	/**
	 * True while the typed username has at least 4 characters; shorter text lets a register click
	 * skip waiting for a remote check.
	 */
	private boolean mRemoteCheckRequired;
	/**
	 * Set when register is clicked before the check finishes, so that a later successful check
	 * continues straight into forward2NextStep.
	 */
	private boolean mNextStepPending;
	
	// ================调用句柄=========================
	private Handler mHandler;
	private SchoolInfoUtil mSchoolUtil;
	private RegisterAuthHelper mRegisterAuthHelper;
	
	/**
	 * Caches remote results by username; only successes are stored (always as true), so failed or
	 * timed-out names are checked again.
	 */
	private HashMap<String, Boolean> mUsernameValidityMapping = new HashMap<String, Boolean>(4);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final View rootView = View.inflate(this, R.layout.register_layout, null);
		setContentView(rootView);
		mHandler = new Handler();
		
		mRegisterAuthHelper = (RegisterAuthHelper) getSupportFragmentManager().findFragmentById(R.id.register_auth_fragment);
		mRegisterAuthHelper.setUsernamePasswordSchoolInfoCallback(this);
		mRegisterAuthHelper.initView(rootView);
		
		mSchoolInfoDao = SuperCanteenApplication.getApplication().getDaoMaster().newSession().getSchoolInfoDao();
		mUsernameText = (EditText) findViewById(R.id.username);
		mPasswordText = (ShowablePasswordText) findViewById(R.id.password);
		findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String currentText = mUsernameText.getText().toString();
				// Non-empty text that fails the phone pattern only shows a toast; valid text of 4
				// or more characters with no successful check waits for one; empty text and any
				// other case go to forward2NextStep, which reports the remaining errors.
				if (currentText.length() > 0 && !checkValidMsisdn()) {
					Toast.makeText(RegisterUI.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
				} else if (!mUsernameAvailable && mRemoteCheckRequired) {
					Toast.makeText(RegisterUI.this, "正在检测用户名", Toast.LENGTH_SHORT).show();
					mNextStepPending = true;
					if (mCheckUserNameTask == null || mCheckUserNameTask.isCancelled() || mCheckUserNameTask.isDone()) {
						submitUsernameCheckTask(currentText);
					}
				} else {
					forward2NextStep();
				}
			}
		});
		mLookupPasswordBtn = (Button) findViewById(R.id.lookup_password);
		mLookupPasswordBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!mPasswordText.isPasswordShowing()) {
					mPasswordText.showPassword();
					mLookupPasswordBtn.setText(R.string.hide_password);
				} else {
					mPasswordText.hidePassword();
					mLookupPasswordBtn.setText(R.string.lookup_password);
				}
			}
		});
		mUsernameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When the field loses focus, any running check is cancelled before a new one is
				// submitted, and the new transaction id makes late callbacks from the old one
				// inert.
				if (!hasFocus) {
					String currentText = mUsernameText.getText().toString();
					if (currentText.length() > 0) {
						if (!checkValidMsisdn()) {
							Toast.makeText(RegisterUI.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
						}  else if (!mUsernameAvailable) {
							if (mCheckUserNameTask != null) {
								mCheckUserNameTask.cancel(true);
							}
							submitUsernameCheckTask(currentText);
						}
					}
				}
			}
		});
		mUsernameText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// XXX Intentional blank
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// XXX Intentional blank
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String currentText = s.toString();
				// For example, "138" has 3 characters, so no remote check is required. Any edit
				// clears mUsernameAvailable, so a result for earlier text never applies to the new
				// text.
				if (currentText.length() >= 4) {
					mRemoteCheckRequired = true;
				} else {
					mRemoteCheckRequired = false;
				}
				mUsernameAvailable = false;
			}
		});
		
		mSchoolList = (ComboBox<SchoolInfo>) findViewById(R.id.schoolSwitch);
		mSchoolList.setDropDownHeight(-2);
		mSchoolList.setOnShowDropDownListener(new ComboBox.OnShowDropDownListener() {
			
			@Override
			public void onShowDropDown() {
				// Reloads only when the list holds just the EMPTY_SCHOOL placeholder, meaning
				// nothing real has been shown yet.
				if (mSchoolList.getItemCount() <= 1 && mSchoolList.getItem(0) == SchoolInfo.EMPTY_SCHOOL) {
					initSchoolList();
				}
			}
		});
		mSchoolList.setBeanConverter(new ComboBox.BeanConverter<SchoolInfo>() {
			
			@Override
			public String convertToString(SchoolInfo bean) {
				return bean.getSchoolName();
			}
		});
		mSchoolList.setViewBinder(new ComboBox.ViewBinder<SchoolInfo>() {
			
			@Override
			public void bindView(TextView textView, SchoolInfo schoolInfo) {
				textView.setText(schoolInfo.getSchoolName());
			}
		});
		mSchoolList.setSelection(-1);
		
		mSchoolUtil = new SchoolInfoUtil(this);
		mSchoolUtil.setLoadSchoolInfoCallback(mSchoolLoadCallback);
		mGenderList = (ComboBox<Gender>) findViewById(R.id.genderSwitch);
		mGenderList.setViewBinder(new ComboBox.ViewBinder<Gender>() {
			
			@Override
			public void bindView(TextView textView, Gender gender) {
				textView.setText(gender.getName());
				if (Gender.MALE == gender) {
					// setCompoundDrawables draws using the drawable's bounds, so the bounds are
					// set to its intrinsic size first; otherwise the icon would have no size.
					Drawable drawable = getResources().getDrawable(R.drawable.boy);
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					textView.setCompoundDrawablePadding(5);
					textView.setCompoundDrawables(drawable, null, null, null);
				} else if (Gender.FEMALE == gender) {
					Drawable drawable = getResources().getDrawable(R.drawable.girl);
					textView.setCompoundDrawablePadding(5);
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					textView.setCompoundDrawables(drawable, null, null, null);
				}
			}
		});
		mGenderList.setBeanConverter(new ComboBox.BeanConverter<Gender>() {
			
			@Override
			public String convertToString(Gender bean) {
				return bean.getName();
			}
		});
		// The gender list is fixed to these two values and starts with no selection.
		mGenderList.setItems(Arrays.asList(Gender.MALE, Gender.FEMALE));
		mGenderList.setSelection(-1);
		
		// Fills the list from local data at once and starts the remote refresh.
		initSchoolList();
		// 预隐藏输入法
		UiUtil.hideInputMethod(this);
	}
	
	private boolean checkValidMsisdn() {
		String msisdn = mUsernameText.getText().toString();
		return PatternUtils.isValidMsisdn(msisdn);
	}
	
	private void submitUsernameCheckTask(String username) {
		// Names shorter than 4 characters are ignored without any message. A cached success sets
		// mUsernameAvailable and resumes a pending register without a network call.
		if (username != null && username.length() >= 4) {
			Boolean validity = mUsernameValidityMapping.get(username);
			if (validity != null && (boolean) validity) {
				mUsernameAvailable = true;
				if (mNextStepPending) {
					forward2NextStep();
				}
			} else {
				mUsernameAvailable = false;
				// A fresh id per request marks it as the latest, so callbacks still running for an
				// older request no longer pass the id check.
				mThreadTransactionId = UUID.randomUUID().toString();
				mCheckUserNameTask = CommonThreadPool.submit(new CheckUserNameTask(this, username, mThreadTransactionId));
			}
		}
	}
	
	private void forward2NextStep() {
		// Both values are trimmed before validation: the username needs at least 4 characters and
		// the password at least 6, and register() runs only when every check passes.
		String username = mUsernameText.getText().toString().trim();
		String password = mPasswordText.getText().toString().trim();
		if (TextUtils.isEmpty(username)) {
			Toast.makeText(this, R.string.please_input_msisdn, Toast.LENGTH_SHORT).show();
		} else if (username.length() < 4) {
			Toast.makeText(this, getString(R.string.usernamne_must_match_min_length, 4), Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(password)) {
			Toast.makeText(this, R.string.please_input_password, Toast.LENGTH_SHORT).show();
		} else if (password.length() < 6) {
			Toast.makeText(this, getString(R.string.password_must_match_min_length, 6), Toast.LENGTH_SHORT).show();
		} else {
			mRegisterAuthHelper.register();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The condition amounts to resultCode == RESULT_OK; only then does the screen close.
		if (resultCode != RESULT_CANCELED && RESULT_OK == resultCode) {
			finish();
		}
	}
	
	/**
	 * 预加载学校列表
	 */
	private void initSchoolList() {
		// The local table is read first so that schools appear before the remote load started on
		// the next line completes.
		List<SchoolInfo> schools = mSchoolInfoDao.loadSchoolList();
		if (schools != null && !schools.isEmpty()) {
			mSchoolList.setItems(schools);
			mSchoolList.setSelection(-1);
		}
		mSchoolUtil.loadSchoolList();
	}
	
	@Override
	public String username() {
		return mUsernameText.getText().toString();
	}
	
	@Override
	public String password() {
		return mPasswordText.getText().toString();
	}
	
	@Override
	public long schoolId() {
		SchoolInfo selectedSchool = mSchoolList.getSelectedItem();
		// Returns 0 when no school is selected.
		return (null != selectedSchool) ? selectedSchool.getSchoolId() : 0;
	}
	
	@Override
	public Gender gender() {
		Gender selectedGender = mGenderList.getSelectedItem();
		return selectedGender;
	}
	
	/**
	 * Runs on the main thread through mHandler after the remote load ends in success, error or
	 * timeout. It re-reads the local table, and if that is still empty while only the placeholder
	 * is shown, it resets the list to the placeholder with an empty-state hint.
	 */
	private final Runnable mLocalLoadSchoolsTask = new Runnable() {
		
		@Override
		public void run() {
			List<SchoolInfo> schools = mSchoolInfoDao.loadSchoolList();
			if (schools != null && !schools.isEmpty()) {
				mSchoolList.setItems(schools);
				mSchoolList.setSelection(-1);
			} else if (mSchoolList.getItemCount() <= 1 && mSchoolList.getItem(0) == SchoolInfo.EMPTY_SCHOOL) {
				mSchoolList.clearItems();
				mSchoolList.setHint("暂无学校信息");
				mSchoolList.setItems(Arrays.asList(SchoolInfo.EMPTY_SCHOOL));
			}
		}
	};
	
	private final SchoolInfoUtil.LoadSchoolInfoCallback mSchoolLoadCallback = new SchoolInfoUtil.LoadSchoolInfoCallback() {
		
		@Override
		public void schoolListLoaded(List<SchoolInfo> schools) {
			// The delivered list is not used; the combo box is refreshed from the local table 1500
			// ms later by mLocalLoadSchoolsTask.
			mHandler.postDelayed(mLocalLoadSchoolsTask, 1500);
		}
		
		@Override
		public void schoolLoaded(String userId, SchoolInfo school) {
			// XXX Intentional nothing to do
		}
		
		@Override
		public void error(int errorCode, String errorMsg) {
			// The failure toast appears only while no real schools are displayed; the delayed
			// local re-read still follows.
			if (mSchoolList.getItemCount() <= 1 && mSchoolList.getItem(0) == SchoolInfo.EMPTY_SCHOOL) {
				Toast.makeText(RegisterUI.this, "加载学校信息失败", Toast.LENGTH_SHORT).show();
			}
			mHandler.postDelayed(mLocalLoadSchoolsTask, 1500);
		}
		
		@Override
		public void timeout() {
			if (mSchoolList.getItemCount() <= 1 && mSchoolList.getItem(0) == SchoolInfo.EMPTY_SCHOOL) {
				Toast.makeText(RegisterUI.this, "加载学校信息超时", Toast.LENGTH_SHORT).show();
			}
			mHandler.postDelayed(mLocalLoadSchoolsTask, 1500);
		}
	};
	
	/**
	 * Holds the activity through a WeakReference, so get() can return null once the activity has
	 * been collected.
	 */
	private final class CheckUserNameTask implements Runnable {
		private Reference<RegisterUI> mContextRef;
		private String mTransactionId;
		private String mUsername;
		
		private CheckUserNameTask(RegisterUI registerUI, String username, String transactionId) {
			mContextRef = new WeakReference<RegisterUI>(registerUI);
			mTransactionId = transactionId;
			mUsername = username;
		}
		
		@Override
		public void run() {
			// The pool thread only posts this runnable; building and sending the request both
			// happen on the main thread through mHandler.
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					CheckUsernameRequest request = new CheckUsernameRequest(mUsername);
					@SuppressWarnings("rawtypes")
					AbstractAsyncRequest requestHandle = new AbstractAsyncRequest(mContextRef.get(), request);
					requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<String>() {
						
						@Override
						public void notifyPrimitiveResult(String message, String result) {
							// The success is cached even when this check has been superseded, so a
							// later submit for the same name skips the network.
							mUsernameValidityMapping.put(mUsername, true);
							// Only the newest transaction may mark the name available or continue
							// a pending register.
							if (TextUtils.equals(mThreadTransactionId, mTransactionId)) {
								RegisterUI context = mContextRef.get();
								if (context != null && !context.isFinishing()) {
									context.mUsernameAvailable = true;
								}
								if (mNextStepPending) {
									context.forward2NextStep();
								}
							}
						}
						
						@Override
						public void notifyError(int code, String desc) {
							// Errors are not cached and mUsernameAvailable stays false, so the
							// next focus loss or register click starts a new check.
							if (TextUtils.equals(mThreadTransactionId, mTransactionId)) {
								RegisterUI context = mContextRef.get();
								if (UiUtil.isContextAvailable(context)) {
									Toast.makeText(context, desc, Toast.LENGTH_SHORT).show();
								}
							}
						}
						
						@Override
						public void notifyTimeout() {
							if (TextUtils.equals(mThreadTransactionId, mTransactionId)) {
								RegisterUI context = mContextRef.get();
								if (UiUtil.isContextAvailable(context)) {
									Toast.makeText(context, "检测用户名超时", Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
					// The handle, its callback and its parse type are all set before sendRequest
					// so the request is fully configured when it is sent.
					request.setRequestHandle(requestHandle);
					requestHandle.setParseType(AbstractAsyncRequest.ParseType.PRIMITIVE);
					request.sendRequest();
				}
			});
		}
	}
}
