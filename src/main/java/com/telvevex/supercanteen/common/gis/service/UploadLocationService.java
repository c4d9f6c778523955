/*
 * Runs one upload cycle per start. onStartCommand checks the login state and the interval and asks
 * LocationUtils for a fix; the location callback posts upload to the main thread, and every
 * request callback ends in finish, which clears mUploading and stops the service. Because
 * mUploading stays true until a request callback runs, starts that arrive during a cycle are
 * ignored.
 */
package com.telvevex.supercanteen.common.gis.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.telvevex.supercanteen.application.XGAppConfig;
import com.telvevex.supercanteen.common.Constants;
import com.telvevex.supercanteen.common.gis.domain.LocationCallback;
import com.telvevex.supercanteen.common.gis.domain.LocationInfo;
import com.telvevex.supercanteen.common.gis.domain.LocationResult;
import com.telvevex.supercanteen.common.gis.domain.UploadMobileInfoRequest;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.utils.PreferencesWrapper;
import com.telvevex.supercanteen.module.user.domain.AccountType;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Started by the repeating alarm "com.telvevex.supercanteen.action.userbinding.upload" that
 * XGAppConfig.registerAlarm sets. For the logged-in user it resolves the current location and
 * uploads it with the device info and push token, at most once per UPLOAD_INTERVAL; the time of
 * the last successful upload is kept in the preference Constants.LAST_USER_BINDING_UPLOAD_TIME.
 * The service stops itself after each run.
 */
public class UploadLocationService extends Service {

	/**
	 * One day in milliseconds, 86,400,000.
	 */
	private static final long UPLOAD_INTERVAL = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);

	/**
	 * Platform code sent to the server for this client.
	 */
	private static final int PLATFORM_ANDROID = 1;

	/**
	 * Bound to the main looper, so the location callback can move its work onto the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Set when a cycle starts and cleared only by finish.
	 */
	private boolean mUploading;

	private boolean mDestroyed;

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (mUploading) {
			// A cycle is already running; stopSelf is not called here, so that cycle's finish
			// still ends the service.
			return START_NOT_STICKY;
		}
		PreferencesWrapper preferences = new PreferencesWrapper(this);
		long lastUpload = preferences.getPreferencesLongValue(Constants.LAST_USER_BINDING_UPLOAD_TIME, 0L);
		final User user = new UserServiceImpl(this).loadActiveUser();
		boolean loggedIn = user != null
				&& preferences.getPreferencesBooleanValue("com.mootop.user_logined", false);
		// With no stored time the default 0 is far more than a day back, so the first run always
		// uploads. abs makes a stored time up to a day in the future also count as recent.
		if (!loggedIn || Math.abs(System.currentTimeMillis() - lastUpload) < UPLOAD_INTERVAL) {
			stopSelf();
			return START_NOT_STICKY;
		}
		mUploading = true;
		LocationUtils.requireLocation(this, new LocationCallback() {
			@Override
			public void onLocationResult(final LocationResult result) {
				// The result comes on a worker thread; the request is sent from the main thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Logoff stops this service; nothing is sent after that.
						if (!mDestroyed) {
							// A failed or missing result still uploads, only without coordinates.
							upload(user, result != null && result.isSuccess() ? result.getLocation() : null);
						}
					}
				});
			}
		});
		// Not sticky, so the system does not restart the service by itself; the next alarm starts
		// it again.
		return START_NOT_STICKY;
	}

	/**
	 * Sends the binding info; without a location the coordinates stay 0.
	 */
	private void upload(User user, LocationInfo location) {
		UploadMobileInfoRequest request = new UploadMobileInfoRequest();
		request.setUserId(user.getUserId());
		request.setUsername(user.getUsername());
		request.setMsisdn(user.getMsisdn());
		// The account type sent is always STUDENT.
		request.setAccountType(AccountType.STUDENT);
		request.setPlatform(PLATFORM_ANDROID);
		request.setSdkInt(Build.VERSION.SDK_INT);
		request.setMobileBrand(Build.BRAND);
		request.setMobileModel(Build.MODEL);
		request.setManufacturer(Build.MANUFACTURER);
		// Null when reading the device id throws SecurityException.
		request.setImei(getImei());
		Locale locale = Locale.getDefault();
		// Language and country joined by '-', e.g. "zh-CN"; a locale with no country gives "zh-".
		request.setLocale(locale.getLanguage() + "-" + locale.getCountry());
		request.setDeviceToken(XGAppConfig.getDeviceToken(user.getUsername()));
		if (location != null) {
			request.setLatitude(location.getLatitude());
			request.setLongtitude(location.getLongitude());
			request.setFullAddress(location.getFullAddress());
		}

		// The response is taken as a raw string (PRIMITIVE parse type), so only success or failure
		// matters here.
		AbstractAsyncRequest<?, ?, String> requestHandle = new AbstractAsyncRequest<Object, Object, String>(this, request);
		requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<String>() {
			@Override
			public void notifyPrimitiveResult(String message, String result) {
				// The time is saved only on success, so a failed or timed-out upload is tried
				// again on a later alarm.
				new PreferencesWrapper(UploadLocationService.this).setPreferencesLongValue(
						Constants.LAST_USER_BINDING_UPLOAD_TIME, System.currentTimeMillis());
				finish();
			}

			@Override
			public void notifyError(int code, String desc) {
				// Tried again on the next alarm.
				finish();
			}

			@Override
			public void notifyTimeout() {
				finish();
			}
		});
		requestHandle.setParseType(AbstractAsyncRequest.ParseType.PRIMITIVE);
		// sendRequest goes through this handle, so it must be set first.
		request.setRequestHandle(requestHandle);
		request.sendRequest();
	}

	@Override
	public void onDestroy() {
		// The posted location callback reads this, so nothing is sent once the service is
		// destroyed.
		mDestroyed = true;
		super.onDestroy();
	}

	private String getImei() {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			return telephonyManager.getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * Clears the guard before stopping so that a later start can run a new cycle.
	 */
	private void finish() {
		mUploading = false;
		stopSelf();
	}
}
