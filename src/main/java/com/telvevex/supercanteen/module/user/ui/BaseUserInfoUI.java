/*
 * Shows a user's profile card: avatar, name, gender, signature, personal, school and specialty
 * info over a scaled-down background image. onCreate loads the user and the default avatar from
 * IUserService, and onActivityCreated fills the views from that local data. Later updates arrive
 * through userdataUpdated from UserDataManager and through a local avatar-update broadcast sent by
 * AvatarSettingUI. School and college info load asynchronously through SchoolInfoUtil; a
 * single-thread executor and a semaphore hold back the school text until the college lookup
 * succeeds, fails or times out. The inflated view is cached in mCacheView and reused across
 * onCreateView calls until state is saved.
 */
package com.telvevex.supercanteen.module.user.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ui.BaseFragment;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.PreferencesWrapper;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.school.domain.College;
import com.telvevex.supercanteen.module.school.domain.SchoolInfo;
import com.telvevex.supercanteen.module.school.domain.Specialty;
import com.telvevex.supercanteen.module.school.service.SchoolInfoUtil;
import com.telvevex.supercanteen.module.user.domain.Avatar;
import com.telvevex.supercanteen.module.user.domain.Gender;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.domain.UserDetail;
import com.telvevex.supercanteen.module.user.service.AvatarUtil;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.UserDataManager;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.widget.EditableTextView;
import com.telvevex.supercanteen.widget.XfermodeRoundImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class BaseUserInfoUI extends BaseFragment implements UserDataManager.UserDataUpdateListener {
	private static final String TAG = "BaseUserInfoUI";
	
	private AvatarUtil mAvatarUtil;
	protected IUserService mUserService;
	protected SchoolInfoUtil mSchoolInfoUtil;
	private XfermodeRoundImageView mAvatarView;
	private ImageView mGenderImageView;
	private TextView mUsernameView;
	private EditableTextView mSignatureView;
	private EditableTextView mPersonalInfoView;
	private TextView mLeisureTalkView;
	private EditableTextView mSchoolInfoView;
	private EditableTextView mSpecialtyView;
	
	/**
	 * Inflated layout reused by onCreateView; it is cleared in onSaveInstanceState so the next
	 * onCreateView inflates a fresh one.
	 */
	protected View mCacheView;
	protected String mUserJid;
	protected String mUsername;
	protected String mUserId;
	private PreferencesWrapper mPreferences;
	protected User mCurrentUser;
	private Avatar mCurrentAvatar;
	private College mCollegeInfo;
	
	private DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.default_dish_icon).cacheInMemory(true).cacheOnDisc(true).build();
	/**
	 * Filled by initUI with the four editable fields; protected so subclasses can reach them.
	 */
	protected ArrayList<EditableTextView> mEditableTextViews = new ArrayList<EditableTextView>();
	
	/**
	 * One worker thread, so queued school-refresh tasks run one at a time, each waiting on
	 * mSemaphore.
	 */
	private ExecutorService mExexutor = Executors.newSingleThreadExecutor();
	/**
	 * Starts with zero permits, so a waiting task blocks until a college callback or onDestroy
	 * releases one.
	 */
	private Semaphore mSemaphore = new Semaphore(0);
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mEditableTextViews.clear();
		// Releases a permit so a task blocked in acquire can finish; shutdownNow then interrupts
		// anything still waiting.
		mSemaphore.release();
		mSchoolInfoUtil.setLoadCollegeInfoCallback(null);
		mSchoolInfoUtil.setLoadSchoolInfoCallback(null);
		mExexutor.shutdownNow();
		UserDataManager.removeUserDataUpdateListener(this);
		DialogUtil.clearThreadDialog();
		
		// Pairs with the registration in onCreate.
		lbm.unregisterReceiver(mAvatarReciever);
		
		// Frees the bitmap decoded by setBackground once the fragment is gone.
		BitmapDrawable backgroundDrawable = (BitmapDrawable) mBgContainer.getBackground();
		if (null != backgroundDrawable) {
			Bitmap bitmap = backgroundDrawable.getBitmap();
			if (null != bitmap) {
				bitmap.recycle();
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// On recreation, this saved id replaces the one from the arguments.
		outState.putString("userid", mUserId);
		mCacheView = null;
	}
	
	private LocalBroadcastManager lbm;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must carry "userid"; after recreation the saved id overrides it.
		mUserId = getArguments().getString("userid");
		if(null != savedInstanceState) {
			mUserId = savedInstanceState.getString("userid");
		}
		
		UserDataManager.addUserDataUpdateListener(	this);
		mPreferences = new PreferencesWrapper(getActivity());
		mAvatarUtil = new AvatarUtil(getActivity());
		mUserService = new UserServiceImpl(getActivity());
		mSchoolInfoUtil = new SchoolInfoUtil(getActivity());
		mSchoolInfoUtil.setLoadSchoolInfoCallback(mLoadSchoolInfoCallback);
		mSchoolInfoUtil.setLoadCollegeInfoCallback(mLoadCollegeInfoCallback);
		
		lbm = LocalBroadcastManager.getInstance(getActivity());
		lbm.registerReceiver(mAvatarReciever, new IntentFilter("com.telvevex.android.intent.avatar.update"));
		
		// With no user id, mCurrentUser stays null and onActivityCreated shows nothing from local
		// data.
		if (mUserId != null) {
			mCurrentUser = mUserService.loadUser(mUserId);

			// 加载激活默认头像.本地视图立即展示
			Avatar defaultAvatar = mUserService.loadUserDefaultAvatar(mUserId);
			mCurrentAvatar = defaultAvatar;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate only once; later calls return the same view tree.
		if(null == mCacheView) {			
			mCacheView = inflater.inflate(R.layout.user_info, null);
			initUI(mCacheView);
		}
		
		// A view can have only one parent, so a cached view still attached to an old container is
		// detached before it is returned; adding it to the new container would otherwise throw.
		final View parent = (View) mCacheView.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(mCacheView);
        }
		
		return mCacheView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Local data is shown only for the user's own profile; isSelf returns true in this class.
		if (mCurrentUser != null && isSelf()) {
			localInitUserInfo(mCurrentUser);
		} 
	}

	@Override
	public void userdataUpdated(User user) {
		if (null != user) {
			initUserInfo(user);
			
			UserDetail userDetail = user.getUserDetail();
			if (null != userDetail) {
				SchoolInfo schoolInfo = userDetail.getSchool();
				College college = userDetail.getCollege();
				initUserSchoolInfo(schoolInfo, college);
				
				Specialty specialty = userDetail.getSpecialty();
				mSpecialtyView.setText(getString(R.string.compound_specialty_info,
						userDetail.getClassName(), specialty != null ? specialty.getSpecialtyName() : ""));
			}
			
			mAvatarUtil.displayUserAvatar(user, mAvatarView);
		}
	}
	
	/**
	 * 装配Avatar
	 */
	protected void setupUserAvatar(List<Avatar> avatars) {
		// Uses the first avatar that is default and has a thumbnail; if none qualifies,
		// mCurrentAvatar and the view stay unchanged.
		for (Avatar avatar : avatars) {
			if (avatar.isDefaultAvatar()
					&& !TextUtils.isEmpty(avatar.getThumbnail())) {
				mCurrentAvatar = avatar;
				ImageLoader.getInstance().displayImage(
						UriUtil.formatUri(avatar.getThumbnail()),
						mAvatarView, mDisplayImageOptions);
				break;
			}
		}
	}
	
	/**
	 * 本地用户
	 */
	protected boolean isSelf() {
		// Returns true here; it is protected so a subclass can report another user's profile,
		// which through isEditEnabled also turns off editing.
		return true;
	}
	
	/**
	 * 个人信息可编辑
	 */
	protected boolean isEditEnabled() {
		return isSelf();
	}
	
	protected void localInitUserInfo(User user) {
		mAvatarUtil.displayUserAvatar(user, mAvatarView);
		
		// The detail is loaded separately and attached to the user, because initUserInfo fills its
		// views only when getUserDetail is non-null.
		UserDetail userDetail = mUserService.loadUserDetail(user.getUserId());
		user.setUserDetail(userDetail);
		initUserInfo(user);
		
		SchoolInfo schoolInfo = mUserService.loadUserSchoolInfo(user.getUserId());
		initUserSchoolInfo(schoolInfo, userDetail != null ? userDetail.getCollege() : null);
	}
	
	protected void initUserInfo(User user) {
		// Data may arrive after the fragment has left its activity; the views and getString are
		// then left alone.
		if (!UiUtil.isContextAvailable(getActivity())) {
			Log.d(TAG, "not attached to activity");
			return;
		}
		
		UserDetail userDetail = user.getUserDetail();
		Specialty specialty = null;
		// Without a detail, no view is updated, not even the name.
		if (userDetail != null) {
			specialty = userDetail.getSpecialty();
			mSignatureView.setText(user.getSignature());
			String displayedUsername;
			// Name choice: nickname, else real name, else the username with digits 4 to 7 masked
			// when it begins with at least seven digits, e.g. "12345678901" becomes "123****8901";
			// any other username is shown unchanged.
			if (!TextUtils.isEmpty(user.getNickname())) {
				displayedUsername = user.getNickname();
			} else {
				displayedUsername = user.getRealname();
				if (TextUtils.isEmpty(displayedUsername)) {
					displayedUsername = user.getUsername().replaceFirst("(?<=^\\d{3})\\d{4}", "****");
				}
			}
			mUsernameView.setText(displayedUsername);
			
			Gender gender = user.getGender();
			// The gender type is used as the drawable level to pick the indicator image; initUI
			// starts it at Gender.UNKNOWN.
			mGenderImageView.getDrawable().setLevel(gender.getType());
			mPersonalInfoView.setText(getString(R.string.compound_personal_info, gender.getName(),
					userDetail.getAge(), userDetail.getEmotionStatus().getName()));
			mSpecialtyView.setText(getString(R.string.compound_specialty_info,
					userDetail.getClassName(), specialty != null ? specialty.getSpecialtyName() : ""));
		}
	}
	
	protected void initUserSchoolInfo(SchoolInfo schoolInfo, College college) {
		// Without a school the text keeps its old value; a missing college gives an empty college
		// part.
		if (schoolInfo != null) {
			mSchoolInfoView.setText(getString(R.string.compound_school_info,
					schoolInfo.getSchoolName(), college != null ? college.getCollegeName() : ""));
		}
	}
	
	private final SchoolInfoUtil.LoadSchoolInfoCallback mLoadSchoolInfoCallback = new SchoolInfoUtil.LoadSchoolInfoCallback() {
		@Override
		public void schoolListLoaded(List<SchoolInfo> schoolList) {
		}
		
		@Override
		public void schoolLoaded(final String userId, final SchoolInfo school) {
			if (school != null) {
				// 等待学院信息加载后再刷新
				mExexutor.submit(new Runnable() {
					@Override
					public void run() {
						try {
							// Blocks the worker thread, not the UI thread, until a college
							// callback or onDestroy releases a permit.
							mSemaphore.acquire();
						} catch (InterruptedException e) {
							e.printStackTrace();
							return ;
						}
						// Views may only be touched on the UI thread, and isContextAvailable
						// checks that the fragment is still attached after the wait.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (UiUtil.isContextAvailable(getActivity())) {
									// mCollegeInfo is set by collegeLoaded; after an error or
									// timeout it keeps whatever value it had before, possibly
									// null.
									initUserSchoolInfo(school, mCollegeInfo);
								}
							}
						});
					}
				});
				
				mSchoolInfoUtil.loadUserCollegeInfo(userId, school.getSchoolId());
			}
		}

		@Override
		public void error(int errorCode, String message) {
			
		}

		@Override
		public void timeout() {
			
		}
	};
	
	private final SchoolInfoUtil.LoadCollegeInfoCallback mLoadCollegeInfoCallback = new SchoolInfoUtil.LoadCollegeInfoCallback() {
		@Override
		public void collegeListLoaded(List<College> collegeList) {
		}
		
		@Override
		public void collegeLoaded(String userId, College college) {
			// Releases only when no permit is available, so repeated callbacks do not pile up
			// permits for later waits.
			if (mSemaphore.availablePermits() <= 0) {
				mSemaphore.release();
			}
			mCollegeInfo = college;
		}

		@Override
		public void error(int errorCode, String message) {
			// Errors also release the permit, so the waiting task still shows the school, with the
			// college part taken from mCollegeInfo.
			if (mSemaphore.availablePermits() <= 0) {
				mSemaphore.release();
			}
		}

		@Override
		public void timeout() {
			// A timeout unblocks the waiting task the same way.
			if (mSemaphore.availablePermits() <= 0) {
				mSemaphore.release();
			}
		}
	};

	
	private View mBgContainer;
	private void setBackground() {
		// Decodes the background at inSampleSize 2, then 4, then 8, stopping at the first decode
		// that fits in memory; if all three throw OutOfMemoryError, no background is set.
		int level = 2;
		for (int i = 0; i < 3; i++, level *= 2) {
			try {
				BitmapFactory.Options bfOptions=new BitmapFactory.Options();  
				bfOptions.inSampleSize = level;
				Bitmap backgroundBitmap = BitmapFactory.decodeResource(getResources(), 
						R.drawable.usercenter_bg, bfOptions);
				try {
					// setBackground(Drawable) only exists from API 16; on older platforms the call
					// throws NoSuchMethodError and the older setBackgroundDrawable is used.
					mBgContainer.setBackground(new BitmapDrawable(backgroundBitmap));
				} catch(NoSuchMethodError e) {
					mBgContainer.setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));
				}
				break;
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "OutOfMemoryError");
			}
		}
	}
	
	protected void initUI(View parent) {
		mBgContainer = parent.findViewById(R.id.bg_container);
		 mAvatarView = (XfermodeRoundImageView) parent.findViewById(R.id.avatar);
		 mGenderImageView = (ImageView) parent.findViewById(R.id.gender_indicator);
		 // The indicator starts at the unknown-gender level until user data arrives.
		 mGenderImageView.getDrawable().setLevel(Gender.UNKNOWN.getType());
		 mUsernameView = (TextView) parent.findViewById(R.id.username);
		 mSignatureView = (EditableTextView) parent.findViewById(R.id.individual_signature);
		 mPersonalInfoView = (EditableTextView) parent.findViewById(R.id.personal_infomation);
		 mLeisureTalkView = (TextView) parent.findViewById(R.id.after_meal_text);
		 mSchoolInfoView = (EditableTextView) parent.findViewById(R.id.school_info);
		 mSpecialtyView = (EditableTextView) parent.findViewById(R.id.specialty);
		 mEditableTextViews.add(mSignatureView);
		 mEditableTextViews.add(mPersonalInfoView);
		 mEditableTextViews.add(mSchoolInfoView);
		 mEditableTextViews.add(mSpecialtyView);
		 
		 // Opens AvatarSettingUI with this user's id, whether it is the local user, and the
		 // current avatar; a changed avatar reaches this fragment through mAvatarReciever.
		 mAvatarView.setOnClickListener(new View.OnClickListener() {
			 
			 @Override
			 public void onClick(View v) {
				 Intent i = new Intent();
				 i.setClass(getActivity(), AvatarSettingUI.class);
				 i.putExtra("userId", mUserId);
				 i.putExtra("is_local_user", isSelf());
				 i.putExtra("avatar", mCurrentAvatar);
				 startActivityForResult(i,0);
			 }
		 });
		 
		// The edit button is wired and made visible only when editing is enabled.
		if (isEditEnabled()) {
			parent.findViewById(R.id.edit).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							UiUtil.forward2ModifyUserInfoSettingPage(getActivity(), null);
						}
					});
			parent.findViewById(R.id.edit).setVisibility(View.VISIBLE);
		}

		parent.findViewById(R.id.arrow_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getActivity().finish();
					}
				});

		setBackground();
	}

	/**
	 * Handles the avatar-update broadcast from AvatarSettingUI; that avatar was marked default, so
	 * setupUserAvatar accepts it as long as it has a thumbnail.
	 */
	private final BroadcastReceiver mAvatarReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// 对头像修改action处理
				if ("com.telvevex.android.intent.avatar.update".equals(intent.getAction())) {
					Avatar avatar = (Avatar) intent.getSerializableExtra("avatar");
					if(null != avatar) {
						setupUserAvatar(Arrays.asList(avatar));
					}
				}
			}
		}
	};
}
