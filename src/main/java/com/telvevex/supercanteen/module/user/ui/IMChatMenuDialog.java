/*
 * Shows a non-cancelable chat menu whose blacklist entry switches between add and remove,
 * according to the privacy state set by the caller. The close button dismisses the dialog. The
 * blacklist entry reports the matching action through PrivacyCallback, and the dialog stays open
 * afterwards.
 */
package com.telvevex.supercanteen.module.user.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.telvevex.supercanteen.R;

/**
 * IM 聊天对话框菜单
 */
public class IMChatMenuDialog extends Dialog implements OnClickListener {
	private TextView mBlackListOption;
	private PrivacyCallback mCallback;
	private boolean mInPrivacy;
	
	public void setPrivacyCallback(PrivacyCallback callback) {
		mCallback = callback;
	}
	
	/**
	 * Works any time after the constructor has run, because init looked up mBlackListOption there.
	 * It updates both the label and the flag that onClick reads, so the two stay in step.
	 */
	public void setInPrivacy(boolean inPrivacy) {
		mInPrivacy = inPrivacy;
		if(mInPrivacy) {
			mBlackListOption.setText(getContext().getString(R.string.remove_from_blacklist));
		} else {
			mBlackListOption.setText(getContext().getString(R.string.add_to_blacklist));
		}
	}

	public IMChatMenuDialog(Context context) {
		super(context,R.style.AlertDialogStyle);
		setContentView(R.layout.im_chat_menu);
		setCancelable(false);
		init();
	}
	
	private void init() {
		findViewById(R.id.close).setOnClickListener(this);
		
		mBlackListOption = (TextView)findViewById(R.id.blacklist_option);
		mBlackListOption.setOnClickListener(this);
		findViewById(R.id.remove_from_roster).setOnClickListener(this);
	}
	
	/**
	 * 黑名单操作回调
	 *
	 */
	public static interface PrivacyCallback {
		void onAddToBlacklist();
		void onRemoveFromBlackList();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.close:
			dismiss();
			break;
		case R.id.blacklist_option:
			// If no callback has been set, tapping the entry does nothing.
			if(mCallback != null) {
				if(mInPrivacy) {
					mCallback.onRemoveFromBlackList();
				} else {
					mCallback.onAddToBlacklist();
				}
			}
			break;
		}
	}
}
