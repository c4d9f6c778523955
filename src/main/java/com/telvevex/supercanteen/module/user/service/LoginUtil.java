/*
 * Sends a login request and, on a successful reply, stores the result locally before telling the
 * caller. The reply sets a logged-in preference flag and a per-order dish threshold, then the
 * user, its detail and its avatars are saved through the user service and the user is marked
 * active. Outcomes reach the caller through a LoginCallback set with setLoginCallback before the
 * reply arrives; the context and that callback are both held only weakly.
 */
package com.telvevex.supercanteen.module.user.service;

import android.content.Context;

import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.utils.PreferencesWrapper;
import com.telvevex.supercanteen.module.school.domain.College;
import com.telvevex.supercanteen.module.school.domain.SchoolInfo;
import com.telvevex.supercanteen.module.school.domain.Specialty;
import com.telvevex.supercanteen.module.user.domain.Avatar;
import com.telvevex.supercanteen.module.user.domain.LoginRequest;
import com.telvevex.supercanteen.module.user.domain.StudentLoginResult;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.domain.UserDetail;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;

public class LoginUtil {
	private final IUserService userService;
	private Reference<Context> contextRef;
	/**
	 * Held weakly, so a callback with no other strong reference may be collected and the result
	 * then goes unreported; callers keep their own reference while a login is in flight.
	 */
	private Reference<LoginCallback> mCallbackRef;
	private PreferencesWrapper mPreferences;

	public interface LoginCallback {
		void loginSuccess();

		void loginFailure(int responseCode, String message);

		void loginTimeout();
	}

	/**
	 * @param context
	 */
	public LoginUtil(Context context) {
		this.contextRef = new WeakReference<Context>(context);
		this.userService = new UserServiceImpl(context);
		this.mPreferences = new PreferencesWrapper(context);
	}

	public void setLoginCallback(LoginCallback callback) {
		mCallbackRef = new WeakReference<LoginCallback>(callback);
	}

	public AbstractAsyncRequest<?, ?, StudentLoginResult> login(final String username, final String password) {
		LoginRequest request = new LoginRequest(username, password);
		AbstractAsyncRequest<?, ?, StudentLoginResult> requestHandle = new AbstractAsyncRequest<>(
				contextRef.get(), request);
		requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<StudentLoginResult>() {

			@Override
			public void notifySingleObject(StudentLoginResult singleObject) {
				// The one-argument form forwards with response code 0, so both paths run the same
				// storage steps.
				notifySingleObject(0, singleObject);
			}

			@Override
			public void notifySingleObject(int responseCode, StudentLoginResult singleObject) {
				// The flag and threshold are written before the user is checked, so they are set
				// even when the reply carries no user, and loginSuccess still fires in that case.
				mPreferences.setPreferencesBooleanValue("com.mootop.user_logined", true);//设置已登录flag
				User user = singleObject.getUser();
				int dishThresholdPerOrder = singleObject.getDishThresholdPerOrder();
				mPreferences.setPreferencesIntValue("com.mootop.dish_threshold_per_order", dishThresholdPerOrder);
				if (user != null) {
					// Puts the password passed to login on the user before saving, replacing
					// whatever value the reply held.
					user.setPassword(password);
					userService.saveOrUpdateUser(user);
					userService.markUserActive(user.getUserId());
					//保存userDetail
					UserDetail userDetail = user.getUserDetail();
					if (userDetail != null) {
						SchoolInfo schoolInfo = userDetail.getSchool();
						if (schoolInfo != null) {
							// Update times on the nested school, college and specialty are cleared
							// before the detail is saved; each is null-checked first since any may
							// be absent.
							schoolInfo.setUpdateTime(null);
						}

						College college = userDetail.getCollege();
						if (college != null) {
							college.setUpdateTime(null);
						}

						Specialty specialty = userDetail.getSpecialty();
						if (specialty != null) {
							specialty.setUpdateTime(null);
						}
						userService.saveOrUpdateUserDetail(userDetail);
					}
					//保存Avatars
					List<Avatar> avatars = user.getAvatars();
					// An empty or missing avatar list means no avatar save is attempted.
					if (avatars != null && !avatars.isEmpty()) {
						userService.saveOrUpdateAvatars(avatars);
					}
				}
				LoginCallback callback = mCallbackRef != null ? mCallbackRef.get() : null;
				if (callback != null) {
					callback.loginSuccess();
				}
			}

			@Override
			public void notifyError(int responseCode, String errorMessage) {
				LoginCallback callback = mCallbackRef != null ? mCallbackRef.get() : null;
				if (callback != null) {
					callback.loginFailure(responseCode, errorMessage);
				}
			}

			@Override
			public void notifyTimeout() {
				LoginCallback callback = mCallbackRef != null ? mCallbackRef.get() : null;
				if (callback != null) {
					callback.loginTimeout();
				}
			}

		});
		// The parse type and the request-to-handle link are set before sendRequest so the reply is
		// parsed as a single StudentLoginResult and routed to the callback above.
		requestHandle.setParseType(AbstractAsyncRequest.ParseType.SINGLE_OBJECT);
		request.setRequestHandle(requestHandle);
		request.sendRequest();
		return requestHandle;
	}
}
