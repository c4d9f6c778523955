/*
 * Makes an activity's status bar translucent and tints it through SystemBarTintManager, holding
 * the activity only weakly. Each step depends on mSinkEnabled, and the flag change and tint
 * setters also require API 19 or later. The tint manager is created only when mSinkEnabled is
 * true, and the setters check the same flag, so they only touch it after it has been created.
 */
package com.telvevex.supercanteen.common.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.telvevex.supercanteen.R;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * <p> 沉浸式状态栏工具，用于方便快捷地从普通模式切换到沉浸模式
 */
public class SystemTintManagerHelper {

    private SystemBarTintManager mTintManager;

    /**
     * A weak reference lets the activity be collected, so the activity may be gone when the window
     * is changed.
     */
    private final Reference<Activity> mContextRef;

    private boolean mSinkEnabled;

    public SystemTintManagerHelper(Activity context) {
        mContextRef = new WeakReference<Activity>(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mSinkEnabled) {
            setTranslucentStatus(true);
        }

        if (mSinkEnabled) {
            mTintManager = new SystemBarTintManager(context);
            mTintManager.setStatusBarTintEnabled(true);
            mTintManager.setStatusBarTintResource(R.color.dark_orange_red);
        }
    }

    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Activity context = null;
        if (mContextRef != null) {
            context = mContextRef.get();
        }
        // Skips the window change when the activity is no longer available.
        if (UiUtil.isContextAvailable(context)) {
            Window win = context.getWindow();
            WindowManager.LayoutParams winParams = win.getAttributes();
            final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            if (on) {
                // Sets or clears only the translucent-status bit and leaves the other window flags
                // as they were, then applies them with setAttributes.
                winParams.flags |= bits;
            }
            else {
                winParams.flags &= ~bits;
            }
            win.setAttributes(winParams);
        }
    }

    public void setTintColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && mSinkEnabled) {
            mTintManager.setStatusBarTintColor(color);
        }
    }

    public void setStatusBarTintResource(int resource) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && mSinkEnabled) {
            mTintManager.setStatusBarTintResource(resource);
        }
    }

}
