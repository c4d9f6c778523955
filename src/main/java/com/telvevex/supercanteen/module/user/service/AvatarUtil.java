/*
 * Shows avatar images in ImageViews through the Universal Image Loader singleton, looking up a
 * user's default avatar through the user service when given a user, or the active user, rather
 * than a URI.
 */
package com.telvevex.supercanteen.module.user.service;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.user.domain.Avatar;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 显示头像
 * 
 */
public class AvatarUtil {
	private IUserService mUserService;
	/**
	 * Shared by all calls: caches images in memory and on disk, and shows the default_dish_icon
	 * drawable when the loader receives a null or empty URI.
	 */
	public static DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.default_dish_icon).cacheInMemory(true).cacheOnDisc(true).build();

	public AvatarUtil(Context context) {
		// The application context is passed on so the service does not hold a short-lived context
		// such as an Activity.
		this.mUserService = new UserServiceImpl(context.getApplicationContext());
	}

	public void displayUserAvatar(ImageView iv) {
		User user = mUserService.loadActiveUser();
		if (user != null) {
			Avatar defaultAvatar = mUserService.loadUserDefaultAvatar(user.getUserId());
			// With no user, no default avatar or an empty thumbnail nothing is loaded and the
			// ImageView keeps whatever it showed before.
			if (defaultAvatar != null && !TextUtils.isEmpty(defaultAvatar.getThumbnail())) {
				String uri = UriUtil.formatUri(defaultAvatar.getThumbnail());
				ImageLoader.getInstance().displayImage(uri, iv, mDisplayImageOptions);
			}
		}
	}

	public void displayUserAvatar(User user, ImageView iv) {
		if (user != null) {
			Avatar defaultAvatar = mUserService.loadUserDefaultAvatar(user.getUserId());
			if (defaultAvatar != null && !TextUtils.isEmpty(defaultAvatar.getThumbnail())) {
				String uri = UriUtil.formatUri(defaultAvatar.getThumbnail());
				ImageLoader.getInstance().displayImage(uri, iv, mDisplayImageOptions);
			}
		}
	}

	/**
	 * 图片加载器加载显示ImageView
	 * @param iv ImageView显示视图
	 * @param imgUri 图片uri
	 */
	public void displayAvatar(ImageView iv, String imgUri) {
		String uri = UriUtil.formatUri(imgUri);
		ImageLoader.getInstance().displayImage(uri, iv, mDisplayImageOptions);
	}

}
