/*
 * Screen offering two choices. Exit sends an in-app broadcast, logs the user off and closes.
 * Re-login starts TelvevexChatService with a login action and closes.
 */
package com.telvevex.supercanteen.module.xmpp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.xmpp.service.TelvevexChatService;

public class UserConflictUI extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature must be requested before setContentView, or Android throws an
		// AndroidRuntimeException.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_conflict);
		findViewById(R.id.exit).setOnClickListener(this);
		findViewById(R.id.re_login).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.exit:
			Intent intent = new Intent();
			intent.setAction("com.telvevex.android.intent.action.im_conflict");
			// LocalBroadcastManager delivers the intent only to receivers registered with it
			// inside this app.
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			UiUtil.logoff(getApplicationContext(), false, null);
			finish();
			break;
		case R.id.re_login:
			intent = new Intent();
			intent.setClass(this, TelvevexChatService.class);
			intent.setAction("android.intent.action.login");
			startService(intent);
			finish();
			break;
		default:
			break;
		}
	}

}
