/*
 * Shows the active user's profile (signature, nickname, gender, emotion status, birthday,
 * enrolment year, school and college) in an edit form and sends any changes to the server.
 * onCreate builds the two date pickers and the school-info loader before the layout is set, then
 * initView wires the views and runs initUserInfo before initSchoolInfo. A school picked in the
 * chooser comes back through onActivityResult, which reloads the college box. Saving compares the
 * form with mUser and mUserDetail and sends an edited copy under a thread lock. On success the
 * copy is written back and stored, and mFinishTask is scheduled; it fires the update event and
 * then finishes.
 */
package com.telvevex.supercanteen.module.user.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.fourmob.datetimepicker.date.DatePickerDialog.OnDateSetListener;
import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest.ParseType;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.ui.BaseFragmentActivity;
import com.telvevex.supercanteen.common.utils.DateFormatUtil;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.common.utils.reflection.BeanUtils;
import com.telvevex.supercanteen.module.order.ui.ChooseSchoolsUI;
import com.telvevex.supercanteen.module.school.domain.College;
import com.telvevex.supercanteen.module.school.domain.SchoolInfo;
import com.telvevex.supercanteen.module.school.domain.Specialty;
import com.telvevex.supercanteen.module.school.service.SchoolInfoUtil;
import com.telvevex.supercanteen.module.school.service.SchoolInfoUtil.LoadCollegeInfoCallback;
import com.telvevex.supercanteen.module.school.service.SchoolInfoUtil.LoadSchoolInfoCallback;
import com.telvevex.supercanteen.module.user.domain.EmotionStatus;
import com.telvevex.supercanteen.module.user.domain.Gender;
import com.telvevex.supercanteen.module.user.domain.UpdateUserDataRequest;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.domain.UserDetail;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.UserDataManager;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.module.xmpp.vcard.VCardSyncHelper;
import com.telvevex.supercanteen.widget.ComboBox;
import com.telvevex.supercanteen.widget.ComboBox.BeanConverter;
import com.telvevex.supercanteen.widget.ComboBox.ViewBinder;
import com.telvevex.supercanteen.widget.CommonTitle;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 编辑用户的个性签名等信息的UI界面。
 */
public class ModifyUserSettingUI extends BaseFragmentActivity implements OnClickListener {
	
	private TextView mBirthdayView;
	private EditText mSignatureView;
	private TextView mSchoolNameView;
	private TextView mOnSchoolYearView;
	private EditText mNicknameView;
	/**
	 * Both enum combo boxes are filled with every enum value in declaration order, so an ordinal
	 * is also the item's index.
	 */
	private ComboBox<Gender> mGenderBox;
	private ComboBox<EmotionStatus> mEmotionBox;
	private ComboBox<College> mCollegeBox;
	
	private CommonTitle mTitleBar;
	
	private static final String DATEPICKER_TAG = "datepicker";
	private static final String ONSCHOOLYEAR_DATEPICKER_TAG = "onschoolyear_datepicker";
	/**
	 * After recreation these are looked up again by their fragment tags instead of being rebuilt.
	 */
	private DatePickerDialog mBirthdayDayPickupHelper;
	private DatePickerDialog mOnSchoolYearPickupHelper;
	
	private Handler mHandler;
	/**
	 * Hold the stored user state loaded by initUserInfo. saveUserInfo compares the form against
	 * them, and only a successful update overwrites mUser.
	 */
	private User mUser;
	private UserDetail mUserDetail;
	private IUserService mUserService;
	/**
	 * The school shown in the form. It starts as the stored school and is replaced when the
	 * chooser returns a different one.
	 */
	private SchoolInfo mCurrentSchool;
	private SchoolInfoUtil mSchoolInfoUtil;
	/**
	 * Set only in the success callback, then read and cleared by mFinishTask, so the update event
	 * fires at most once per save.
	 */
	private boolean mFireUpdateEvent;

	/**
	 * 如有待发出的用户数据更新事件则先发出，然后退出本Activity
	 */
	private final Runnable mFinishTask = new Runnable() {

		@Override
		public void run() {
			if (mFireUpdateEvent) {
				UserDataManager.fireUserDataUpdate(mUser);
				mFireUpdateEvent = false;
			}
			finish();
		}
		
	};
	
	/**
	 * Every school callback is empty, so school loads do not change this screen.
	 */
	private final LoadSchoolInfoCallback mSchoolInfoCallback = new LoadSchoolInfoCallback() {

		@Override
		public void schoolLoaded(String requestId, SchoolInfo schoolInfo) {
		}

		@Override
		public void schoolListLoaded(List<SchoolInfo> schoolInfos) {
		}

		@Override
		public void timeout() {
		}

		@Override
		public void error(int statusCode, String message) {
		}
		
	};
	
	private final LoadCollegeInfoCallback mCollegeInfoCallback = new LoadCollegeInfoCallback() {

		@Override
		public void collegeLoaded(String requestId, College college) {
		}

		// Ignores the delivered list and rebuilds the box from mUserService.loadColleges. Passing
		// false stops it from starting another remote load, which would call back here again.
		@Override
		public void collegeListLoaded(List<College> collegeInfo) {
			initCollegeInfo(mCurrentSchool, false);
		}

		@Override
		public void timeout() {
			// Timeout and error messages appear only while mCurrentSchool is null.
			if (mCurrentSchool == null) {
				Toast.makeText(ModifyUserSettingUI.this, R.string.load_college_info_timeout, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void error(int statusCode, String message) {
			if (mCurrentSchool == null) {
				Toast.makeText(ModifyUserSettingUI.this, TextUtils.isEmpty(message) ? getString(R.string.error_loading_college_info) : message,
						Toast.LENGTH_SHORT).show();
			}
		}
		
	};

	private final OnDateSetListener mBirthdaySetListener = new OnDateSetListener() {

		@Override
		public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
			// The picker's month is zero-based, hence +1; month 11 and day 3 become "-12-03". %4d
			// pads a short year with spaces, not zeros.
			String date = String.format("%4d-%02d-%02d", Integer.valueOf(year), Integer.valueOf(month + 1), Integer.valueOf(day));
			Date appo = DateFormatUtil.parseDate("yyyy-MM-dd", date);
			// A later date is rejected with a toast and the old text stays. Today's date parses to
			// midnight, which is not after now, so it is accepted.
			if (appo.after(new Date())) {
				Toast.makeText(ModifyUserSettingUI.this, "生日不能超过当前日期", Toast.LENGTH_SHORT).show();
			} else {
				mBirthdayView.setText(date);
			}
		}
		
	};
	
	private final OnDateSetListener mOnSchoolYearDateSetListener = new OnDateSetListener() {

		@Override
		public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
			// Same formatting and future-date check as the birthday listener, applied to the
			// enrolment field.
			String date = String.format("%4d-%02d-%02d", Integer.valueOf(year), Integer.valueOf(month + 1), Integer.valueOf(day));
			Date appo = DateFormatUtil.parseDate("yyyy-MM-dd", date);
			if (appo.after(new Date())) {
				Toast.makeText(ModifyUserSettingUI.this, "入学年份不能超过当前日期", Toast.LENGTH_SHORT).show();
			} else {
				mOnSchoolYearView.setText(date);
			}
		}
		
	};
	
	@Override
	public void onClick(View v) {
		// The tags let onCreate find a dialog that was showing when the activity was recreated.
		switch (v.getId()) {
		case R.id.birthday:
			mBirthdayDayPickupHelper.show(getSupportFragmentManager(), DATEPICKER_TAG);
			break;
		case R.id.onSchoolYear:
			mOnSchoolYearPickupHelper.show(getSupportFragmentManager(), ONSCHOOLYEAR_DATEPICKER_TAG);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (RESULT_OK == resultCode) {
			// A result holding a "date" extra under request code 268435455 replaces the birthday
			// text.
			if (268435455 == requestCode && data != null) {
				String date = data.getStringExtra("date");
				mBirthdayView.setText(date);
			}
		} else if (requestCode == 20 && resultCode == 21) {
			SchoolInfo schoolInfo = (SchoolInfo) data.getSerializableExtra("schoolInfo");
			// Only a different school resets the name and reloads colleges with a remote fetch.
			// Choosing the same school again keeps the current college selection.
			if (mCurrentSchool == null || !mCurrentSchool.equals(schoolInfo)) {
				mCurrentSchool = schoolInfo;
				mSchoolNameView.setText(schoolInfo.getSchoolName());
				initCollegeInfo(schoolInfo, true);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Drops a pending finish, then clears this thread's request lock and progress dialog so
		// none outlive the activity.
		mHandler.removeCallbacks(mFinishTask);
		SemaphoreUtil.clearThreadLock();
		DialogUtil.clearThreadDialog();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		mUserService = new UserServiceImpl(this);
		// Today's date sets each picker's initial day, and its year bounds the year ranges.
		Calendar cal = Calendar.getInstance();
		int currYear = cal.get(Calendar.YEAR);
		// A restored DatePickerDialog still points at the old instance's listener fields, so it is
		// given this instance's listeners again.
		if (savedInstanceState != null) {
			mBirthdayDayPickupHelper = (DatePickerDialog) getSupportFragmentManager().findFragmentByTag(DATEPICKER_TAG);
			if (mBirthdayDayPickupHelper != null) {
				mBirthdayDayPickupHelper.setOnDateSetListener(mBirthdaySetListener);
			}
			mOnSchoolYearPickupHelper = (DatePickerDialog) getSupportFragmentManager().findFragmentByTag(ONSCHOOLYEAR_DATEPICKER_TAG);
			if (mOnSchoolYearPickupHelper != null) {
				mOnSchoolYearPickupHelper.setOnDateSetListener(mOnSchoolYearDateSetListener);
			}
		}
		if (mBirthdayDayPickupHelper == null) {
			mBirthdayDayPickupHelper = DatePickerDialog.newInstance(mBirthdaySetListener, cal.get(Calendar.YEAR), cal
					.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), true);
		}
		if (mOnSchoolYearPickupHelper == null) {
			mOnSchoolYearPickupHelper = DatePickerDialog.newInstance(mOnSchoolYearDateSetListener, cal.get(Calendar.YEAR), cal
					.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), true);
		}
		// The birthday picker spans the current year and the 30 before it (31 years); the
		// enrolment picker spans 11 years.
		mBirthdayDayPickupHelper.setYearRange(currYear - 30, currYear);
		mBirthdayDayPickupHelper.setCloseOnSingleTapDay(false);
		mOnSchoolYearPickupHelper.setYearRange(currYear - 10, currYear);
		mOnSchoolYearPickupHelper.setCloseOnSingleTapDay(false);
		
		// Created before initView, because initView ends in initSchoolInfo, which may call
		// loadCollegeList.
		mSchoolInfoUtil = new SchoolInfoUtil(this);
		mSchoolInfoUtil.setLoadSchoolInfoCallback(mSchoolInfoCallback);
		mSchoolInfoUtil.setLoadCollegeInfoCallback(mCollegeInfoCallback);
		
		// The layout must be set before initView's findViewById calls.
		setContentView(R.layout.modify_user_settings);
		initView();
	}
	
	private void initView() {
		mSignatureView = (EditText) findViewById(R.id.individual_signature);
		mNicknameView = (EditText) findViewById(R.id.nickname);
		mGenderBox = (ComboBox<Gender>) findViewById(R.id.genderBox);
		mEmotionBox = (ComboBox<EmotionStatus>) findViewById(R.id.emotion_status_box);
		mSchoolNameView = (TextView) findViewById(R.id.school_name);
		
		// Opens the school chooser with request code 20, which onActivityResult matches.
		mSchoolNameView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), ChooseSchoolsUI.class);
				startActivityForResult(intent, 20);
			}
			
		});
		
		mCollegeBox = (ComboBox<College>) findViewById(R.id.department_box);
		mBirthdayView = (TextView) findViewById(R.id.birthday);
		mBirthdayView.setOnClickListener(this);
		mOnSchoolYearView = (TextView) findViewById(R.id.onSchoolYear);
		mOnSchoolYearView.setOnClickListener(this);
		mTitleBar = (CommonTitle) findViewById(R.id.title);
		
		// The title bar's end icon is the save action.
		mTitleBar.setEndIconOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				saveUserInfo();
			}
			
		});
		
		// initUserInfo must run first, because initCollegeInfo reads mUserDetail to select the
		// stored college.
		initUserInfo();
		initSchoolInfo();
	}
	
	private void initSchoolInfo() {
		// If no school is stored, the name text is left as is and initCollegeInfo does nothing.
		mCurrentSchool = mUserService.loadUserSchoolInfo(mUserService.loadActiveUser().getUserId());
		if (mCurrentSchool != null) {
			mSchoolNameView.setText(mCurrentSchool.getSchoolName());
		}
		initCollegeInfo(mCurrentSchool, true);
	}
	
	private void initCollegeInfo(SchoolInfo schoolInfo, boolean initFromRemote) {
		// A null school leaves the college box untouched and starts no load.
		if (schoolInfo != null) {
			// 标记学院下拉框的转换器和绑定器是否已设置
			Boolean initialized = (Boolean) mCollegeBox.getTag();
			// The converter and binder are installed only once, so later calls from the load
			// callback or a school change just refresh the items.
			if (initialized == null || !initialized.booleanValue()) {
				mCollegeBox.setTag(Boolean.valueOf(true));
				mCollegeBox.setBeanConverter(new BeanConverter<College>() {

					@Override
					public String convertToString(College bean) {
						return bean.getCollegeName();
					}
					
				});
				mCollegeBox.setViewBinder(new ViewBinder<College>() {

					@Override
					public void bindView(TextView textView, College model) {
						textView.setText(model.getCollegeName());
					}
					
				});
			}
			List<College> colleges = mUserService.loadColleges(schoolInfo.getSchoolId());
			// A null or empty list clears the box and shows a hint instead of items.
			if (colleges == null || colleges.isEmpty()) {
				mCollegeBox.clearItems();
				mCollegeBox.setHint("暂无学院信息");
			} else {
				// Preselects the stored college. indexOf gives -1 when that college is not in this
				// school's list, and -1 is passed on as is.
				College college = mUserDetail.getCollege();
				mCollegeBox.setItems(colleges);
				mCollegeBox.setSelection(colleges.indexOf(college));
			}
			// Only requested loads go remote; the load callback re-enters here with false.
			if (initFromRemote) {
				mSchoolInfoUtil.loadCollegeList(schoolInfo.getSchoolId());
			}
		}
	}
	
	private void initUserInfo() {
		User user = mUserService.loadActiveUser();
		UserDetail userDetail = mUserService.loadUserDetail(user.getUserId());
		mUser = user;
		mUserDetail = userDetail;
		mSignatureView.setText(user.getSignature());
		if (user.getSignature() != null) {
			// Puts the cursor at the end of the signature, and is skipped when there is none.
			mSignatureView.setSelection(user.getSignature().length());
		}
		mBirthdayView.setText(userDetail.getBirthday());
		mOnSchoolYearView.setText(userDetail.getOnSchoolYear());
		String appo = user.getNickname();
		// The nickname field falls back to the real name, then the username. When the stored
		// nickname is empty, the shown fallback differs from it, so saveUserInfo counts the
		// nickname as changed.
		if (TextUtils.isEmpty(appo)) {
			appo = user.getRealname();
		}
		if (TextUtils.isEmpty(appo)) {
			appo = user.getUsername();
		}
		mNicknameView.setText(appo);
		initGender(user.getGender());
		initEmotionStatus(userDetail.getEmotionStatus());
	}
	
	private void initEmotionStatus(EmotionStatus emotionStatus) {
		mEmotionBox.setBeanConverter(new BeanConverter<EmotionStatus>() {

			@Override
			public String convertToString(EmotionStatus bean) {
				return bean.getName();
			}
			
		});
		mEmotionBox.setViewBinder(new ViewBinder<EmotionStatus>() {

			@Override
			public void bindView(TextView textView, EmotionStatus model) {
				textView.setText(model.getName());
			}
			
		});
		mEmotionBox.setItems(Arrays.asList(EmotionStatus.values()));
		// Works because the items are all values in declaration order, so the ordinal matches the
		// index.
		mEmotionBox.setSelection(emotionStatus.ordinal());
	}
	
	private void initGender(Gender gender) {
		mGenderBox.setBeanConverter(new BeanConverter<Gender>() {

			@Override
			public String convertToString(Gender bean) {
				return bean.getName();
			}
			
		});
		mGenderBox.setViewBinder(new ViewBinder<Gender>() {

			@Override
			public void bindView(TextView textView, Gender model) {
				textView.setText(model.getName());
			}
			
		});
		mGenderBox.setItems(Arrays.asList(Gender.values()));
		// Same ordinal-equals-index rule as for the emotion box.
		mGenderBox.setSelection(gender.ordinal());
	}

	private void saveUserInfo() {
		String signature = mSignatureView.getText().toString().trim();
		String nickname = mNicknameView.getText().toString().trim();
		Gender gender = mGenderBox.getSelectedItem();
		String birthday = mBirthdayView.getText().toString().trim();
		String onSchoolYear = mOnSchoolYearView.getText().toString().trim();
		EmotionStatus emotionStatus = mEmotionBox.getSelectedItem();
		SchoolInfo school = mCurrentSchool;
		College college = mCollegeBox.getSelectedItem();
		
		SchoolInfo origSchool = mUserDetail.getSchool();
		College origCollege = mUserDetail.getCollege();
		
		// The non-short-circuit | runs every comparison; the result is the same as with ||.
		boolean changed = false;
		changed = changed | !TextUtils.equals(mUser.getSignature(), signature);
		changed = changed | !TextUtils.equals(mUser.getNickname(), nickname);
		changed = changed | mUser.getGender() != gender;
		changed = changed | !mUserDetail.getBirthday().equals(birthday);
		changed = changed | !mUserDetail.getOnSchoolYear().equals(onSchoolYear);
		changed = changed | mUserDetail.getEmotionStatus() != emotionStatus;
		// Null-safe comparisons: a school and college that are both null before and after count as
		// unchanged.
		changed = changed | (origSchool == null ? school != null : !origSchool.equals(school));
		changed = changed | (origCollege == null ? college != null : !origCollege.equals(college));
		
		// With nothing changed, no request is sent; the success toast is shown and the screen
		// closes after 1000 ms.
		if (!changed) {
			Toast.makeText(this, R.string.modify_userinfo_success, Toast.LENGTH_SHORT).show();
			mHandler.postDelayed(mFinishTask, 1000);
		} else {
			// Edits go into copies, so mUser and mUserDetail keep the stored values until the
			// server accepts them. The copy's password is cleared, and the success callback
			// restores the local one.
			User user = new User();
			UserDetail userDetail = new UserDetail();
			BeanUtils.copyBeanInfo(mUser, user);
			BeanUtils.copyBeanInfo(mUserDetail, userDetail);
			user.setUserDetail(userDetail);
			user.setPassword(null);
			user.setSignature(signature);
			user.setNickname(nickname);
			user.setGender(gender);
			userDetail.setBirthday(birthday);
			userDetail.setOnSchoolYear(onSchoolYear);
			userDetail.setEmotionStatus(emotionStatus);
			// Null school and college are sent as the EMPTY constants, and the specialty is always
			// sent as EMPTY_SPECIALTY.
			if (school == null) {
				school = SchoolInfo.EMPTY_SCHOOL;
			}
			userDetail.setSchool(school);
			if (college == null) {
				college = College.EMPTY_COLLEGE;
			}
			userDetail.setCollege(college);
			userDetail.setSpecialty(Specialty.EMPTY_SPECIALTY);
			updateUserInfoInner(user);
		}
	}
	
	private void updateUserInfoInner(final User user) {
		// If the lock is already held, as while a request is running, the save tap is ignored.
		// Each callback dismisses the dialog and releases the lock.
		if (SemaphoreUtil.tryThreadLock()) {
			DialogUtil.showProgressDialog(this, getString(R.string.update_user_data), getString(R.string.update_userinfo_in_progress));
			UpdateUserDataRequest updateUserDataRequest = new UpdateUserDataRequest();
			updateUserDataRequest.setUser(user);
			@SuppressWarnings("rawtypes")
			AbstractAsyncRequest abstractAsyncRequest = new AbstractAsyncRequest<UpdateUserDataRequest, Object, String>(this, updateUserDataRequest);
			abstractAsyncRequest.setHttpRequestCallback(new HttpRequestCallbackAdapter<String>() {

				@Override
				public void notifyError(int code, String desc) {
					Toast.makeText(ModifyUserSettingUI.this, TextUtils.isEmpty(desc) ? getString(R.string.modify_userinfo_failed) : desc, Toast.LENGTH_SHORT).show();
					DialogUtil.dismissProgressDialog();
					SemaphoreUtil.releaseIfNecessaryForThreadLock();
				}

				@Override
				public void notifyTimeout() {
					Toast.makeText(ModifyUserSettingUI.this, R.string.modify_userinfo_timeout, Toast.LENGTH_SHORT).show();
					DialogUtil.dismissProgressDialog();
					SemaphoreUtil.releaseIfNecessaryForThreadLock();
				}

				@Override
				public void notifyPrimitiveResult(String message, String result) {
					// Copies the sent user into mUser while keeping the local password, then
					// stores user and detail, syncs the vCard, and schedules mFinishTask with the
					// event flag set.
					mFireUpdateEvent = true;
					String password = mUser.getPassword();
					BeanUtils.copyBeanInfo(user, mUser);
					mUser.setPassword(password);
					mUserService.saveOrUpdateUser(mUser);
					mUserService.saveOrUpdateUserDetail(mUser.getUserDetail());
					VCardSyncHelper.syncUserInfo(user);
					DialogUtil.dismissProgressDialog();
					SemaphoreUtil.releaseIfNecessaryForThreadLock();
					Toast.makeText(ModifyUserSettingUI.this, message, Toast.LENGTH_SHORT).show();
					mHandler.postDelayed(mFinishTask, 1000);
				}
				
			});
			// A PRIMITIVE parse delivers the reply through notifyPrimitiveResult, whose message
			// becomes the success toast.
			abstractAsyncRequest.setParseType(ParseType.PRIMITIVE);
			// The request is given its handle before sendRequest is called.
			updateUserDataRequest.setRequestHandle(abstractAsyncRequest);
			updateUserDataRequest.sendRequest();
		}
	}

}
