/*
 * Shows another user's profile as a fragment: it loads the user by id or by username through
 * UserUtil, retrying on failure, saves the result locally, and then enables follow, message and
 * blacklist-menu actions. Follow and unfollow run through RosterManager2 in UserAttentionTask,
 * guarded by a SemaphoreUtil lock tagged with the fragment. Blacklisting runs through
 * PrivacyManager in PrivacyTask. XMPP online state shows or hides the menu and can re-run the
 * privacy lookup, whose result sets the menu dialog's in-privacy flag. The call order is: onCreate
 * reads the username, onCreateView builds or reuses the cached view, and onActivityCreated
 * registers the listener and starts the load.
 */
package com.telvevex.supercanteen.module.user.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.user.domain.Avatar;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.UserUtil;
import com.telvevex.supercanteen.module.xmpp.XMPPLoginUtil;
import com.telvevex.supercanteen.module.xmpp.service.PrivacyManager;
import com.telvevex.supercanteen.module.xmpp.service.RosterManager2;
import com.telvevex.supercanteen.widget.CompoundLoadingLayout;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;

import org.jivesoftware.smack.XMPPException;

public class OtherUserInfoUI extends BaseUserInfoUI implements View.OnClickListener {

	/**
	 * Holds the latest UserAttentionTask, so a new follow or unfollow request cancels the previous
	 * one.
	 */
	private AsyncTask<Void, Void, Boolean> mUserAttentionTask;
	/**
	 * Holds the latest privacy-list lookup; each privacyCheck call cancels and replaces it, and
	 * onDestroy cancels it.
	 */
	private AsyncTask<Void, Void, Boolean> mPrivacyCheckTask;
	/**
	 * Holds the latest blacklist add or remove task; starting another one or destroying the
	 * fragment cancels it.
	 */
	private PrivacyTask mAddToPrivacyTask;
	private IMChatMenuDialog mImMenuDialog;

	private CompoundLoadingLayout mLoadingLayout;
	private View mImOptions;
	private View mMenu;
	private Button mPayAttentionBtn;
	/**
	 * True when the shown user is in the roster. onClick uses it to choose unfollow over follow,
	 * and a successful UserAttentionTask flips it.
	 */
	private boolean mAttentionState;

	/**
	 * Counts retries across both the error and the timeout callbacks; nothing in this class resets
	 * it.
	 */
	private int mTryLoadCount;
	/**
	 * With the post-increment test, the first load plus up to three retries run. On the fourth
	 * failure the count is 3, 3 < 3 fails, and the failure is shown.
	 */
	private static final int MAX_TRY_LOAD_COUNT = 3;

	private String mUsername;
	/**
	 * Only a false value lets userLoaded start a privacy check; going offline sets it back to
	 * false.
	 */
	private boolean mPrivacyChecked;
	private UserUtil mUserUtil;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that onCreate restores this username after recreation, in place of the value
		// from the arguments.
		outState.putString("username", mUsername);
		// Clears the cached view so the next onCreateView inflates and initialises a new one.
		mCacheView = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mAddToPrivacyTask != null) {
			mAddToPrivacyTask.cancel(true);
		}
		if (mPrivacyCheckTask != null) {
			mPrivacyCheckTask.cancel(true);
		}
		// Drops any follow or unfollow lock held under this fragment as tag.
		SemaphoreUtil.clearLockForTag(this);
		// Removes the listener added in onActivityCreated, so XMPP state changes stop touching
		// this fragment's views.
		XMPPLoginUtil.removeOnlineStateListener(mOnlineStateListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Expects arguments to be set; a null getArguments() would throw here.
		mUsername = this.getArguments().getString("username");
		if (savedInstanceState != null) {
			mUsername = savedInstanceState.getString("username");
		}
		mUserUtil = new UserUtil(getActivity());
		mUserUtil.setUserLoadCallback(mUserLoadCallback);
		// When mUserJid is already set, it is recomputed: from mUserId through the stored jid,
		// else from mUsername, else set to null.
		if (!TextUtils.isEmpty(mUserJid)) { // 优先加载user对象或username对应的xmpp格式的用户名称
			final String userJid;
			if (!TextUtils.isEmpty(mUserId)) {
				userJid = mUserService.loadUserJid(mUserId);
			} else if (!TextUtils.isEmpty(mUsername)) {
				userJid = mUserService.resolveUserJid(mUsername);
			} else {
				userJid = null;
			}
			mUserJid = userJid;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated once and kept in mCacheView, so repeated onCreateView calls return
		// the same tree with its state.
		if (mCacheView == null) {
			mCacheView = inflater.inflate(R.layout.other_user_info, null);
			initUI(mCacheView);
		}
		// A View can have only one parent, so it is detached from the old container before the
		// framework adds it again; otherwise addView throws IllegalStateException.
		if (mCacheView.getParent() != null) {
			ViewGroup parent = (ViewGroup) mCacheView.getParent();
			parent.removeView(mCacheView);
		}
		return mCacheView;
	}

	@Override
	protected boolean isSelf() {
		return false;
	}

	/**
	 * Looks up in the background whether mCurrentUser is on the XMPP privacy list, so mCurrentUser
	 * must be non-null. An XMPPException or IllegalStateException is logged and counts as not
	 * listed.
	 */
	private void privacyCheck() {
		if (mPrivacyCheckTask != null) {
			mPrivacyCheckTask.cancel(true);
		}
		mPrivacyCheckTask = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					return PrivacyManager.isInPrivacyList(mCurrentUser
							.getUsername());
				} catch (XMPPException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// A null result is treated the same as false.
				if (result != null && result) {
					initImChatMenuDialog(true);
				} else {
					initImChatMenuDialog(false);
				}
			}
		};
		mPrivacyCheckTask.execute();
	}

	/**
	 * Creates the menu dialog only once and wires its blacklist callbacks; later calls just update
	 * the in-privacy flag. Each call also makes the menu button visible.
	 */
	private void initImChatMenuDialog(boolean inPrivacy) {

		if (mImMenuDialog == null) {
			mImMenuDialog = new IMChatMenuDialog(getActivity());
			mImMenuDialog.setPrivacyCallback(new IMChatMenuDialog.PrivacyCallback() {
				
				@Override
				public void onAddToBlacklist() {
					// Only one PrivacyTask runs at a time. The dialog closes at once, and
					// PrivacyTask shows its own progress dialog.
					if (mAddToPrivacyTask != null) {
						mAddToPrivacyTask.cancel(true);
					}
					mAddToPrivacyTask = new PrivacyTask(OtherUserInfoUI.this,
							mCurrentUser.getUsername(), mCurrentUser.getNickname(), true);
					mAddToPrivacyTask.execute();
					mImMenuDialog.dismiss();
				}
				
				@Override
				public void onRemoveFromBlackList() {
					if (mAddToPrivacyTask != null) {
						mAddToPrivacyTask.cancel(true);
					}
					mAddToPrivacyTask = new PrivacyTask(OtherUserInfoUI.this,
							mCurrentUser.getUsername(),mCurrentUser.getNickname(), false);
					mAddToPrivacyTask.execute();
					mImMenuDialog.dismiss();
				}
			});
		}
		mImMenuDialog.setInPrivacy(inPrivacy);
		mMenu.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initUI(View rootView) {
		super.initUI(rootView);
		mLoadingLayout = (CompoundLoadingLayout) rootView
				.findViewById(R.id.loadinglayout);
		// Only onReload does anything: it restarts the network load without resetting
		// mTryLoadCount, so once the limit is reached each reload makes a single attempt.
		mLoadingLayout.addLoadingCallback(new CompoundLoadingLayout.LoadingCallback() {

			@Override
			public void onReload() {
				loadUserInfoFromNetwork();
			}

			@Override
			public void onLoading() {
			}

			@Override
			public void onLoadfail() {
			}

			@Override
			public void onLoadSucc() {
			}
		});
		mImOptions = rootView.findViewById(R.id.im_option);
		mPayAttentionBtn = (Button) rootView.findViewById(R.id.pay_attention);

		View sendMessageBtn = rootView.findViewById(R.id.sendmessage);
		sendMessageBtn.setOnClickListener(this);

		mMenu = rootView.findViewById(R.id.menu);
		mMenu.setOnClickListener(this);
		mPayAttentionBtn.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The listener is registered before the load starts; online() calls privacyCheck only once
		// mCurrentUser is set, otherwise userLoaded does it.
		XMPPLoginUtil.addOnlineStateListener(mOnlineStateListener);
		loadUserInfoFromNetwork();
	}

	private final XMPPLoginUtil.OnlineStateListener mOnlineStateListener = new XMPPLoginUtil.OnlineStateListener() {

		@Override
		public void progress(String msg, int type) {

		}

		@Override
		public void online() {
			// The menu can appear before any privacy check has created the dialog; onClick answers
			// a null dialog with a loading toast.
			mMenu.setVisibility(View.VISIBLE);
			if (mCurrentUser != null) {
				privacyCheck();
			}
		}

		@Override
		public void offline(String msg) {
			mMenu.setVisibility(View.GONE);
			mPrivacyChecked = false;
		}
	};

	/**
	 * mUserId takes priority over mUsername; if both are empty, nothing is requested and no
	 * callback fires. The active user's id, or null when none is stored, is passed as the viewer.
	 */
	private void loadUserInfoFromNetwork() {
		User activeUser = mUserService.loadActiveUser();
		if (!TextUtils.isEmpty(mUserId)) {
			mUserUtil.loadUserInfo(activeUser == null ? null : activeUser.getUserId(),
					mUserId);
		} else if (!TextUtils.isEmpty(mUsername)) {
			mUserUtil.loadUserInfoByUsername(activeUser == null ? null : activeUser
					.getUserId(), mUsername);
		}

	}

	private final UserUtil.UserLoadCallback mUserLoadCallback = new UserUtil.UserLoadCallback() {
		public void userLoaded(User user) {
			// The loading state is marked successful even when the fragment is detached or the
			// user is null; in those cases nothing else changes.
			mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOAD_SUCCESSFUL);
			if (isDetached() || user == null) { // 页面已detach或未加载到用户
				return;
			}
			// The follow button text and mAttentionState come from the loaded user's roster flag.
			setPayAttentionState(user);
			mImOptions.setVisibility(View.VISIBLE);
			// Every click handler checks mCurrentUser; until it is set here, they only show a
			// loading toast.
			mCurrentUser = user;
			mUserId = user.getUserId();
			// Stores the user locally, plus its detail and avatars only when they are present and,
			// for avatars, non-empty.
			mUserService.saveOrUpdateUser(user);
			if (user.getUserDetail() != null) {
				mUserService.saveOrUpdateUserDetail(user.getUserDetail());
			}
			List<Avatar> avatars = user.getAvatars();
			if (avatars != null && !avatars.isEmpty()) {
				setupUserAvatar(avatars);
				mUserService.saveOrUpdateAvatars(avatars);
			}

			initUserInfo(user);
			// 加载用户学校相关信息
			mSchoolInfoUtil.loadUserSchoolInfo(user.getUserId());

			if (!mPrivacyChecked) {
				privacyCheck();
			}

		};

		@Override
		public void error(String userId, String username, int errorcode,
				String msg) {
			// Error and timeout share one counter, so mixed failures add up toward the same limit
			// before the toast and the failed state.
			if (mTryLoadCount++ < MAX_TRY_LOAD_COUNT) {
				loadUserInfoFromNetwork();
			} else {
				Toast.makeText(SuperCanteenApplication.getApplication(),
						msg, Toast.LENGTH_SHORT).show();
				mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOAD_FAIL);
			}
		};

		@Override
		public void timeout(String userId, String username) {
			if (mTryLoadCount++ < MAX_TRY_LOAD_COUNT) {
				loadUserInfoFromNetwork();
			} else {
				Toast.makeText(SuperCanteenApplication.getApplication(),
						"加载用户信息超时", Toast.LENGTH_SHORT).show();
				mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOAD_FAIL);
			}
		};
	};

	/**
	 * A user in the roster gets the cancel-follow text and mAttentionState true; any other user
	 * gets the follow text and false.
	 */
	private void setPayAttentionState(User user) {
		if (user.isInRoster()) {
			mAttentionState = true;
			mPayAttentionBtn.setText(getResources().getText(
					R.string.cancel_pay_attention));
		} else {
			mAttentionState = false;
			mPayAttentionBtn
					.setText(getResources().getText(R.string.pay_attention));
		}
	}

	private void setPayAttentionState() {
		final String userJid;
		if (!TextUtils.isEmpty(mUserId)) {
			userJid = mUserService.loadUserJid(mUserId);
		} else if (!TextUtils.isEmpty(mUsername)) {
			userJid = mUserService.resolveUserJid(mUsername);
		} else {
			userJid = null;
		}
		mUserJid = userJid;
		boolean isInRoster = false;
		if (userJid != null) {
			isInRoster = RosterManager2.hasUser(userJid);
		}
		if (isInRoster) {
			mAttentionState = true;
			mPayAttentionBtn.setText(getResources().getText(
					R.string.cancel_pay_attention));
		} else {
			mAttentionState = false;
			mPayAttentionBtn
					.setText(getResources().getText(R.string.pay_attention));
		}
	}

	/**
	 * Runs follow or unfollow through RosterManager2 in the background. It holds the fragment only
	 * weakly, so a pending task does not keep it reachable, and each phase fetches it again and
	 * skips UI work when it or its activity is gone.
	 */
	private static class UserAttentionTask extends AsyncTask<Void, Void, Boolean> {

		private Reference<OtherUserInfoUI> mContextRef;
		private String mUserJid;
		private String mNickname;
		private boolean mAttention;

		private UserAttentionTask(OtherUserInfoUI context, String userJid,
				String nickname, boolean attention) {
			mContextRef = new WeakReference<OtherUserInfoUI>(context);
			mUserJid = userJid;
			mNickname = nickname;
			mAttention = attention;
		}

		protected void onPreExecute() {
			OtherUserInfoUI ui;
			if (mContextRef != null) {
				ui = mContextRef.get();
			} else {
				ui = null;
			}
			Context context = ui != null ? ui.getActivity() : null;
			if (UiUtil.isContextAvailable(context)) {
				DialogUtil.showProgressDialog(context, "提示",
						mAttention ? "正在关注..." : "正在取消关注...");
			}
			super.onPreExecute();
		};

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			DialogUtil.dismissProgressDialog();

			OtherUserInfoUI ui;
			if (mContextRef != null) {
				ui = mContextRef.get();
			} else {
				ui = null;
			}
			Context context = ui != null ? ui.getActivity() : null;

			// A null result means doInBackground threw.
			if (result == null && UiUtil.isContextAvailable(context)) {
				UiUtil.toastMsg(context, mAttention ? "关注失败" : "取消关注失败");
			} else {
				// On true, the state flips and the button text follows mAttention: after a follow
				// it shows the cancel-follow text.
				if (UiUtil.isContextAvailable(context) && result) {
					ui.mAttentionState = !ui.mAttentionState;
					ui.mPayAttentionBtn
							.setText(mAttention ? context.getResources()
									.getText(R.string.cancel_pay_attention)
									: context.getResources().getText(
											R.string.pay_attention));
				} else {
					UiUtil.toastMsg(context, mAttention ? "关注失败" : "取消关注失败");
				}
			}
			// Releases the lock taken in doPayAttention or doCancelPayAttention, so another tap
			// can start a new task.
			if (ui != null) {
				SemaphoreUtil.releaseIfNecessaryForTag(ui);
			}
		};

		protected Boolean doInBackground(Void... params) {
			OtherUserInfoUI ui;
			if (mContextRef != null) {
				ui = mContextRef.get();
			} else {
				ui = null;
			}
			// Null marks an exception and is distinct from a false returned by RosterManager2.
			Boolean success = null;
			try {
				Context context = ui != null ? ui.getActivity() : null;
				success = mAttention ? RosterManager2.payAttention(context,
						mUserJid, mNickname) : RosterManager2
						.cancelPayAttention(context, mUserJid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return success;
		}

	}

	/**
	 * Needs a stored jid for mUserId and shows a loading toast without one. tryLockForTag fails
	 * while an earlier task holds the lock, so taps are ignored until onPostExecute releases it.
	 */
	private void doCancelPayAttention() {
		String userJid = mUserService.loadUserJid(mUserId);
		if (userJid == null) {
			UiUtil.toastMsg(getActivity(), "正在加载用户资料...");
		} else {
			if (!SemaphoreUtil.tryLockForTag(this)) {
				return;
			}
			if (mUserAttentionTask != null) {
				mUserAttentionTask.cancel(true);
			}
			mUserAttentionTask = new UserAttentionTask(this, userJid, null, false);
			mUserAttentionTask.execute();
		}
	}

	private void doPayAttention() {
		String userJid = mUserService.loadUserJid(mUserId);
		if (userJid == null) {
			UiUtil.toastMsg(getActivity(), "正在加载用户资料...");
		} else {
			if (!SemaphoreUtil.tryLockForTag(this)) {
				return;
			}
			if (mUserAttentionTask != null) {
				mUserAttentionTask.cancel(true);
			}
			// The nickname given to the roster falls back to the username when it is null.
			mUserAttentionTask = new UserAttentionTask(this, userJid,
					mCurrentUser.getNickname() != null ? mCurrentUser
							.getNickname() : mCurrentUser.getUsername(), true);
			mUserAttentionTask.execute();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pay_attention: {
			if (mCurrentUser == null) {
				UiUtil.toastMsg(getActivity(), "正在加载用户信息");
			} else {
				// mAttentionState decides the direction: true unfollows, false follows.
				if (mAttentionState) {
					doCancelPayAttention();
				} else {
					doPayAttention();
				}
			}
			break;
		}
		case R.id.sendmessage: {
			if (mCurrentUser == null) {
				UiUtil.toastMsg(getActivity(), "正在加载用户信息");
			} else {
				String nickname = mCurrentUser.getNickname();
				// The lookbehind masks the four digits after the first three, so "12345678901"
				// becomes "123****8901"; a username that does not start with seven digits stays
				// unchanged.
				if (TextUtils.isEmpty(nickname)) { // 若呢称为空则使用手机号替代并去除中间位
					nickname = mCurrentUser.getUsername().replaceFirst(
							"(?<=^\\d{3})\\d{4}", "****");
				}
				// The jid is resolved from the username when it is still null at this point.
				if (mUserJid == null) {
					mUserJid = mUserService.resolveUserJid(mCurrentUser.getUsername());
				}
				UiUtil.launchChatUI(getActivity(), mUserJid, nickname, true);
			}
			break;
		}
		case R.id.menu:
			// The dialog exists only after a privacy check or a successful PrivacyTask has run
			// initImChatMenuDialog.
			if (mCurrentUser == null || mImMenuDialog == null) {
				UiUtil.toastMsg(getActivity(), "正在加载用户信息");
			} else {
				mImMenuDialog.show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Adds the user to, or removes them from, the XMPP privacy list in the background, holding the
	 * fragment by weak reference as UserAttentionTask does.
	 */
	private static class PrivacyTask extends AsyncTask<Void, Void, Boolean> {
		private Reference<OtherUserInfoUI> mContextRef;
		private String mUsername;
		private String mNickname;
		private boolean mAddOrRemove; // true为加入黑名单

		private PrivacyTask(OtherUserInfoUI fragment, String username,
				String nickname, boolean addOrRemove) {
			mContextRef = new WeakReference<OtherUserInfoUI>(fragment);
			mUsername = username;
			mNickname = nickname;
			mAddOrRemove = addOrRemove;
		}

		@Override
		protected void onPreExecute() {
			OtherUserInfoUI ui = mContextRef != null ? mContextRef.get() : null;
			Context context = ui != null ? ui.getActivity() : null;
			if (UiUtil.isContextAvailable(context)) {
				DialogUtil.showProgressDialog(context, "提示",
						mAddOrRemove ? "正在加入黑名单..." : "正在从黑名单中删除...");
			}
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			DialogUtil.dismissProgressDialog();

			OtherUserInfoUI ui = mContextRef != null ? mContextRef.get() : null;
			Context context = ui != null ? ui.getActivity() : null;
			if (UiUtil.isContextAvailable(context)) {
				UiUtil.toastMsg(context, result != null && result ? "操作成功"
						: "操作失败");
			}

			// On success, the menu's in-privacy flag becomes mAddOrRemove: true after adding and
			// false after removing.
			if (result != null && result && ui != null) {
				ui.initImChatMenuDialog(mAddOrRemove);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Stays null when PrivacyManager throws, which gives the failure toast and leaves the
			// menu unchanged.
			Boolean result = null;
			try {
				if (mAddOrRemove) {
					result = PrivacyManager
							.addToPrivacyList(mUsername);
				} else {
					result = PrivacyManager
							.deleteFromPrivacyList(mUsername);
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			}
			return result;
		}

	}
}
