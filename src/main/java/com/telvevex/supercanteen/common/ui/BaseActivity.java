/*
 * Registers each activity with the application's activity stack in onCreate and sets the status
 * bar tint through SystemTintManagerHelper. Subclasses must call super.onCreate before
 * setTintColor.
 */
package com.telvevex.supercanteen.common.ui;

import android.app.Activity;
import android.os.Bundle;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.utils.SystemTintManagerHelper;

/**
 * Like BaseFragmentActivity for plain activities: adds each instance to the application's activity
 * stack and applies the default dark orange-red tint.
 */
public class BaseActivity extends Activity {

	/**
	 * Created in onCreate; null before that.
	 */
	private SystemTintManagerHelper mTintManagerHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((SuperCanteenApplication) getApplication()).getActivityManagerStack()
				.addToStack(this);
		mTintManagerHelper = new SystemTintManagerHelper(this);
		// Default tint, applied once the helper exists; a subclass can replace it by calling
		// setTintColor later.
		setTintColor(getResources().getColor(R.color.dark_orange_red));
	}

	/**
	 * Only valid after onCreate, which creates the tint helper.
	 */
	public void setTintColor(int color) {
		mTintManagerHelper.setTintColor(color);
	}
}
