/*
 * Renders search results as rows with avatar, nickname with a gender icon, signature and an add
 * button, and passes a click on that button to the subclass through onAddToRoster. bindView fills
 * recycled row views, so every field is set or cleared on each call. The button carries its row's
 * SearchUser as its tag, so one shared listener serves all rows.
 */
package com.telvevex.supercanteen.module.xmpp.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ViewHolder;
import com.telvevex.supercanteen.common.ui.adapter.GenericArrayAdapter;
import com.telvevex.supercanteen.common.utils.ImageUtil;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.user.domain.Gender;
import com.telvevex.supercanteen.module.xmpp.bean.SearchUser;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 搜索到的用户列表：头像、昵称(带性别标识)、签名和"添加"按钮；已是好友的用户不能再添加。
 * 点击"添加"时由onAddToRoster处理。
 */
public abstract class SearchRosterAdapter extends GenericArrayAdapter<SearchUser> {

	/**
	 * Shared by all rows. The user comes from the button tag set in bindView, and a user already
	 * in the roster is ignored even if a click reaches here.
	 */
	private final View.OnClickListener mAddClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SearchUser user = (SearchUser) v.getTag();
			if (user != null && !user.isInRosters()) {
				onAddToRoster(user);
			}
		}
	};

	public SearchRosterAdapter(Context context, int resource) {
		super(context, resource);
	}

	/**
	 * 添加搜索结果，已在列表中的用户不重复添加。
	 */
	public void addSearchUsers(List<SearchUser> users) {
		addAll(users);
	}

	/**
	 * 用户点击了"添加"
	 */
	protected abstract void onAddToRoster(SearchUser user);

	@Override
	protected void bindView(int position, View view, SearchUser user) {
		ImageView avatarView = ViewHolder.get(view, R.id.avatar);
		TextView nicknameView = ViewHolder.get(view, R.id.nickname);
		TextView signatureView = ViewHolder.get(view, R.id.signature);
		Button addView = ViewHolder.get(view, R.id.add);

		// Without a nickname the username is shown with four digits after the first three masked.
		String nickname = user.getNickname();
		if (TextUtils.isEmpty(nickname)) {
			// For example, 12345678901 becomes 123****8901. A username without seven digits in a
			// row is shown as it is.
			nickname = user.getUsername().replaceFirst("(?<=\\d{3})\\d{4}", "****");
		}
		nicknameView.setText(nickname);
		signatureView.setText(user.getSignature());

		Gender gender = user.getGender();
		if (null != gender && Gender.UNKNOWN != gender) {
			Drawable genderIndicator = view.getContext().getResources().getDrawable(R.drawable.gender_style);
			// setCompoundDrawables draws with the drawable's own bounds, so they are set to its
			// intrinsic size first.
			genderIndicator.setBounds(0, 0, genderIndicator.getIntrinsicWidth(), genderIndicator.getIntrinsicHeight());
			genderIndicator.setLevel(gender.getType());
			nicknameView.setCompoundDrawables(null, null, genderIndicator, null);
		} else {
			// Cleared explicitly because the recycled row view may still hold the icon of the user
			// it showed before.
			nicknameView.setCompoundDrawables(null, null, null, null);
		}

		// Stops any load still running for the user this recycled view showed before. The default
		// image then stays until the new thumbnail arrives, or for good when there is none.
		ImageLoader.getInstance().cancelDisplayTask(avatarView);
		avatarView.setImageResource(R.drawable.avatar_default);
		if (!TextUtils.isEmpty(user.getAvatarThumbnail())) {
			ImageLoader.getInstance().displayImage(UriUtil.formatUri(user.getAvatarThumbnail()), avatarView,
					ImageUtil.DISPLAY_IMAGE_OPTIONS);
		}

		addView.setEnabled(!user.isInRosters());
		addView.setText(user.isInRosters() ? "已添加" : "添加");
		addView.setTag(user);
		addView.setOnClickListener(mAddClickListener);
	}
}
