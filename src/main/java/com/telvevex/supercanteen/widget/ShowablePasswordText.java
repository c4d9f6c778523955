/*
 * An EditText that switches between masked and plain display of its text while keeping the cursor
 * in place. It tracks which mode was last requested.
 */
package com.telvevex.supercanteen.widget;

import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.widget.EditText;

public class ShowablePasswordText extends EditText {
	private boolean mPasswordShowing;

	public ShowablePasswordText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ShowablePasswordText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ShowablePasswordText(Context context) {
		super(context);
	}
	
	public void showPassword() {
		mPasswordShowing = true;
		// The cursor is read before the display mode changes and put back afterward, so switching
		// does not move it.
		int selection = getSelectionStart();
		setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		setSelection(selection);
	}
	
	public void hidePassword() {
		mPasswordShowing = false;
		int selection = getSelectionStart();
		setTransformationMethod(PasswordTransformationMethod.getInstance());
		setSelection(selection);
	}
	
	/**
	 * Reflects only calls to showPassword and hidePassword, and is false until one is made.
	 */
	public boolean isPasswordShowing() {
		return mPasswordShowing;
	}
}
