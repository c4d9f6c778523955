/*
 * Opens the user-info screen and chooses its fragment by comparing the "userid" extra with the
 * active user. If they match, BaseUserInfoUI gets the id; otherwise OtherUserInfoUI gets both the
 * id and the "username" extra.
 */
package com.telvevex.supercanteen.module.user.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ui.BaseFragmentActivity;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;

/**
 * 设置用户信息界面
 * 
 */
public class UserSettingUI extends BaseFragmentActivity{
	private IUserService mUserService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUserService = new UserServiceImpl(getApplicationContext());

		final String userid = getIntent().getStringExtra("userid");
		String username = getIntent().getStringExtra("username");

		// The layout must be set before the fragment is added into R.id.container.
		setContentView(R.layout.userinfo_main);
		User user = mUserService.loadActiveUser();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ftm = fm.beginTransaction();
		// A missing userid or no active user also selects the other-user view, so that branch may
		// receive a null id.
		if (userid == null || user == null || !userid.equals(user.getUserId())) {
			Fragment fragment = Fragment.instantiate(UserSettingUI.this,
					OtherUserInfoUI.class.getCanonicalName());
			Bundle bundle = new Bundle();
			bundle.putString("userid", userid);
			bundle.putString("username", username);
			fragment.setArguments(bundle);
			ftm.add(R.id.container, fragment);
			ftm.commit();
		} else {
			Fragment fragment = Fragment.instantiate(UserSettingUI.this,
					BaseUserInfoUI.class.getCanonicalName());
			Bundle bundle = new Bundle();
			bundle.putString("userid", userid);
			fragment.setArguments(bundle);
			ftm.add(R.id.container, fragment);
			ftm.commit();
		}

	}
}
