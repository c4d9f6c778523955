/*
 * Reads the limit from the android:maxLength XML attribute and enforces it with a single
 * LengthFilter. After every edit, the registered listener gets the limit minus the current length.
 */
package com.telvevex.supercanteen.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText with a maximum length (android:maxLength, 140 when not set) that reports how many
 * characters may still be entered each time the text changes.
 */
public class TextLimitEditText extends EditText {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	private static final int DEFAULT_MAX_TEXT_LIMIT = 140;

	private int mMaxTextLimit = DEFAULT_MAX_TEXT_LIMIT;
	private OnRemainTextCountChangeListener mListener;

	public interface OnRemainTextCountChangeListener {
		void remainTextCount(int count);
	}

	public TextLimitEditText(Context context) {
		super(context);
		init(null);
	}

	public TextLimitEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public TextLimitEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		if (attrs != null) {
			// Read from the raw attribute set; an absent attribute gives 140.
			mMaxTextLimit = attrs.getAttributeIntValue(ANDROID_NS, "maxLength", DEFAULT_MAX_TEXT_LIMIT);
		}
		// setFilters replaces the filter array, so the length filter is the only input filter on
		// this field.
		setFilters(new InputFilter[] { new InputFilter.LengthFilter(mMaxTextLimit) });
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (mListener != null) {
					// With a limit of 140 and 25 characters entered, this reports 115. The
					// listener is called only on a later change, never when it is registered.
					mListener.remainTextCount(mMaxTextLimit - s.length());
				}
			}
		});
	}

	public int getMaxTextLimit() {
		return mMaxTextLimit;
	}

	public void setOnRemainTextCountChangeListener(OnRemainTextCountChangeListener listener) {
		mListener = listener;
	}
}
