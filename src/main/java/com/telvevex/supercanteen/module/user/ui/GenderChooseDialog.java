/*
 * Shows a non-cancelable menu with two gender buttons and sends the chosen Gender to every
 * registered GenderSelectionCallback. onClick maps each button to MALE or FEMALE and calls
 * fireGenderSelected. Choosing a gender does not dismiss the dialog, so a callback or the caller
 * has to close it.
 */
package com.telvevex.supercanteen.module.user.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.module.user.domain.Gender;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 性别下拉菜单
 *
 */
public class GenderChooseDialog extends Dialog implements OnClickListener{
	/**
	 * Set semantics ignore a callback that is added twice. Copy-on-write iteration lets a callback
	 * remove itself while fireGenderSelected is still looping.
	 */
	private CopyOnWriteArraySet<GenderSelectionCallback> mGenderSelectionCallbacks = new CopyOnWriteArraySet<GenderChooseDialog.GenderSelectionCallback>();
	//性别选择回调
	public static interface GenderSelectionCallback {
		/**
		 * 性别选中
		 * @param gender 性别
		 */
		void genderSelected(Gender gender);
	}

	public GenderChooseDialog(Context context) {
		super(context,R.style.AlertDialogStyle);
		setContentView(R.layout.choose_gender_menu);
		setCancelable(false);
		init();
	}
	
	public void addGenderSelectionCallback(GenderSelectionCallback callback) {
		mGenderSelectionCallbacks.add(callback);
	}
	
	public void removeGenderSelectionCallback(GenderSelectionCallback callback) {
		mGenderSelectionCallbacks.remove(callback);
	}

	private void init() {
		findViewById(R.id.choose_boy).setOnClickListener(this);
		findViewById(R.id.choose_girl).setOnClickListener(this);
	}
	
	/**
	 * Callbacks run one after another in the order they were added, on the thread that handled the
	 * click.
	 */
	private void fireGenderSelected(Gender gender) {
		for(GenderSelectionCallback genderSelectionCallback : mGenderSelectionCallbacks) {
			genderSelectionCallback.genderSelected(gender);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.choose_boy:
			fireGenderSelected(Gender.MALE);
			break;
		case R.id.choose_girl:
			fireGenderSelected(Gender.FEMALE);
			break;
		}
	}
}
