/*
 * Lets the user edit a carry task's leave-words note and hands the text back. The starting text
 * comes from saved state if present, otherwise from the leave_words intent extra; finish() returns
 * the edited text under that key, as RESULT_OK only when it differs from the starting text.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ui.BaseActivity;

public class CarrytaskLeaveWordsUI extends BaseActivity {
	private EditText mLeaveWordsText;

	private String mInitialWords;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (null != savedInstanceState) {
			mInitialWords = savedInstanceState.getString("leave_words");
		} else {
			mInitialWords = getIntent().getStringExtra("leave_words");
		}
		setContentView(R.layout.carrytask_leavewords);
		mLeaveWordsText = (EditText) findViewById(R.id.leavewords);
		mLeaveWordsText.setText(mInitialWords);
		// Places the cursor after the existing text; null starting text puts it at 0.
		mLeaveWordsText.setSelection(mInitialWords != null ? mInitialWords.length() : 0);
		findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the starting text, not the edit, so finish still compares against what the caller
		// sent.
		outState.putString("leave_words", mInitialWords);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (null != savedInstanceState) {
			mInitialWords = savedInstanceState.getString("leave_words");
		}
	}

	@Override
	public void finish() {
		String leaveWords = mLeaveWordsText.getText().toString();
		Intent data = new Intent();
		data.putExtra("leave_words", leaveWords);
		// Example: starting text null and field empty gives "".equals(null) false, so RESULT_OK
		// with an empty string.
		setResult(leaveWords.equals(mInitialWords) ? RESULT_CANCELED : RESULT_OK,
				data);
		super.finish();
	}
}
