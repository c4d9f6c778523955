/*
 * Shows a full-screen splash image, then after 3 seconds routes the user to the guide pages, the
 * main screen or the login screen, and closes itself. The route is fixed in onCreate from stored
 * state. The first-use flag wins, then a logged-in state, which needs both an active user record
 * and the logged-in preference flag. A logged-in start also registers the alarm and ensures the
 * XMPP login before the delay. The delayed launch is cancelled in onStop and posted again in
 * onRestart.
 */
package com.telvevex.supercanteen.common.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.XGAppConfig;
import com.telvevex.supercanteen.common.utils.PreferencesWrapper;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.module.user.ui.LoginUI;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class WelcomeUI extends Activity {

    private static final String TAG = "WelcomeUI";
    private Handler mHandler;
    private Runnable mLaunchRunnable;
    private IUserService mUserService;
    private PreferencesWrapper mPreferences;
    /**
     * Counts decode failures for setImageResource; as a field it is not reset between calls.
     */
    private int tryCount = 0;

    // Decodes the welcome image, halving the resolution on each OutOfMemoryError (up to 3 tries)
    private void setImageResource(ImageView imageView) {
        BitmapFactory.Options options;
        int scale = 1;
        while (true) {
            // Sample sizes tried are 1, 2, then 4; after a third OutOfMemoryError the loop exits
            // and the view is left without a bitmap.
            if (tryCount < 3) {
                try {
                    options = new BitmapFactory.Options();
                    options.inSampleSize = scale;
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.welcome,
                            options);
                    imageView.setImageBitmap(bitmap);
                    return;
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "OutOfMemoryError");
                    tryCount++;
                    scale = scale * 2;
                    continue;
                }
            }
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        mUserService = new UserServiceImpl(this);
        mPreferences = new PreferencesWrapper(this);

        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        image.setLayoutParams(params);
        setImageResource(image);
        setContentView(image);

        // A set logged-in flag without a stored active user still routes to the login screen.
        boolean hasUser = mUserService.loadActiveUser() != null;
        boolean loggedIn = hasUser
                && mPreferences.getPreferencesBooleanValue("com.mootop.user_logined", false);
        final boolean mFirstUse = mPreferences.getPreferencesBooleanValue("telvevex.app.firstuse", true);
        MobclickAgent.updateOnlineConfig(getApplicationContext());
        if (loggedIn) {
            XGAppConfig.registerAlarm(this);
            UiUtil.ensureXmppLogin(this);
        }

        // Copied into a final local so the anonymous Runnable can read it.
        final boolean logined = loggedIn;
        mLaunchRunnable = new Runnable() {
            public void run() {
                if (mFirstUse) {
                    UiUtil.launchGuidePage(WelcomeUI.this);
                } else if (logined) {
                    Intent i = new Intent();
                    i.setAction("com.telvevex.android.intent.action.main_ui");
                    startActivity(i);
                } else {
                    Intent i = new Intent();
                    i.setClass(WelcomeUI.this, LoginUI.class);
                    startActivity(i);
                }
                // Finishing after any route keeps the splash screen out of the back stack.
                WelcomeUI.this.finish();
            }
        };
        // 3000 ms splash delay; the same Runnable instance is kept in a field so onStop can remove
        // it.
        mHandler.postDelayed(mLaunchRunnable, 3000);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop removed the pending launch, so returning to the splash restarts the full 3-second
        // wait.
        mHandler.postDelayed(mLaunchRunnable, 3000);
    }

    @Override
    protected void onStop() {
        mHandler.removeCallbacks(mLaunchRunnable);
        super.onStop();
    }

    /**
     * Builds a JSON string with the Wi-Fi MAC address and a device id, choosing the telephony
     * device id, else the MAC, else the ANDROID_ID setting. Any exception, such as a missing
     * system service or permission, is printed and null is returned.
     */
    public static String getDeviceInfo(Context context) {
        try {
            JSONObject json = new JSONObject();
            TelephonyManager telephonyManager = ((TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE));
            String device_id = telephonyManager.getDeviceId();
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            json.put("mac", mac);

            if (TextUtils.isEmpty(device_id)) {
                device_id = mac;
            }

            if (TextUtils.isEmpty(device_id)) {
                device_id = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }

            json.put("device_id", device_id);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
