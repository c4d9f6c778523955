/*
 * Binds carry-task list rows and keeps a static registry of resolver subclasses keyed by page
 * type, filled as each subclass is constructed and read back through getResolver. bindView shows
 * the publisher's avatar, a display name, a gender indicator, the task's words, dinner time, stone
 * fee, canteen and address. The avatar is tagged with its task so that one shared click listener
 * can open that publisher's user info page. Subclasses supply the page type and inflate the row in
 * resolveView.
 */
package com.telvevex.supercanteen.module.order.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ViewHolder;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.order.domain.CarryTask;
import com.telvevex.supercanteen.module.user.domain.Avatar;
import com.telvevex.supercanteen.module.user.domain.Gender;
import com.telvevex.supercanteen.module.user.domain.User;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public abstract class CarryTaskItemViewResolver {

	public static final int TAG_ORDER = Integer.MAX_VALUE;
	
	/**
	 * Integer.MIN_VALUE has top byte 0x80, which View.setTag(int, Object) accepts, and it differs
	 * from the other tag keys.
	 */
	public static final int TAG_CARRY_TASK = Integer.MIN_VALUE;
	
	public static final int TAG_CONVERT_VIEW = 0x03000000;

	private static final int TAG_ORDER_LIST_PAGER_TYPPE = 0x0fffffff;

	private static DisplayImageOptions mDisplayImageOptions;

	/**
	 * Holds one resolver per page type; constructing a second resolver with the same page type
	 * replaces the first.
	 */
	private static final SparseArray<CarryTaskItemViewResolver> ITEM_VIEW_RESOLVER_MAPPING;
	static {
		mDisplayImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_dish_icon).cacheInMemory(true).cacheOnDisc(true)
				.build();
		ITEM_VIEW_RESOLVER_MAPPING = new SparseArray<CarryTaskItemViewResolver>(4);
	}

	/**
	 * A failed load resets the image to the default dish icon; the other callbacks do nothing.
	 */
	private static final ImageLoadingListener IMAGE_LOADING_LISTENER = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			((ImageView) view).setImageResource(R.drawable.default_dish_icon);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
	};

	/**
	 * forPageType is called before subclass fields are initialised, so it must not depend on them.
	 */
	protected CarryTaskItemViewResolver() {
		ITEM_VIEW_RESOLVER_MAPPING.put(forPageType(), this);
	}

	public static CarryTaskItemViewResolver getResolver(int pageType) {
		return (CarryTaskItemViewResolver) ITEM_VIEW_RESOLVER_MAPPING.get(pageType);
	}
	
	/**
	 * Reads the task that bindView stored on the avatar and opens the settings page for its
	 * publishing user.
	 */
	private final View.OnClickListener mAvatarClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			CarryTask task = (CarryTask) v.getTag(TAG_CARRY_TASK);
			UiUtil.launchUserInfoSettingPage(v.getContext(), task.getPubUser().getUserId(), task.getPubUser().getUsername());
		}
	};

	protected void bindView(Context context, View convertView, int position, CarryTask task) {
    	ImageView avatar = (ImageView) ViewHolder.get(convertView, R.id.avatar);
        TextView username = (TextView) ViewHolder.get(convertView, R.id.username);
        TextView leaveWords = (TextView) ViewHolder.get(convertView, R.id.leave_words);
        TextView dinnerPeriod = (TextView) ViewHolder.get(convertView, R.id.dinner_period);
        TextView fee = (TextView) ViewHolder.get(convertView, R.id.fee);
        TextView canteen = (TextView) ViewHolder.get(convertView, R.id.canteen_name);
        TextView address = (TextView) ViewHolder.get(convertView, R.id.address);
        
        User publishUser = task.getPubUser();
        Avatar publishUserAvatar = task.getPublishUserAvatar();
        // Cancelling first keeps an earlier load for a reused row from landing after this bind;
        // without a thumbnail the default avatar is set directly.
        ImageLoader.getInstance().cancelDisplayTask(avatar);
        if (null != publishUserAvatar && !TextUtils.isEmpty(publishUserAvatar.getThumbnail()))
        	ImageLoader.getInstance().displayImage(UriUtil.formatUri(publishUserAvatar.getThumbnail()), avatar, mDisplayImageOptions, IMAGE_LOADING_LISTENER);
        else 
        	avatar.setImageResource(R.drawable.default_avatar);
        avatar.setTag(TAG_CARRY_TASK, task);
        avatar.setOnClickListener(mAvatarClickListener);
        
        // With no nickname the username is masked by replacing the four digits after the first
        // three, so 12345678901 becomes 123****8901; a username that does not start with seven
        // digits is shown unchanged.
        String _username = publishUser.getNickname();
        if (TextUtils.isEmpty(_username))
        	_username = publishUser.getUsername().replaceFirst("(?<=^\\d{3})\\d{4}", "****");
        username.setText(_username);
        
        Gender gender = publishUser.getGender();
        // Index 2 is the right-hand compound drawable; its level is set to the gender type, so a
        // level-list drawable there picks the matching icon.
        Drawable genderIndicator = username.getCompoundDrawables()[2];
        genderIndicator.setLevel(gender.getType());
        
        leaveWords.setText(task.getWords());
        // Both strings are format patterns, filled with the collar time and the stone count.
        dinnerPeriod.setText(context.getString(R.string.have_dinner_pattern, task.getCollarTime()));
        fee.setText(context.getString(R.string.stone_pattern, task.getStones()));
        canteen.setText(task.getCanteenName());
        address.setText(task.getAddress());
	}

	protected abstract int forPageType();

	protected abstract View resolveView(Context context, int position, CarryTaskListAdapter adapter);
}
