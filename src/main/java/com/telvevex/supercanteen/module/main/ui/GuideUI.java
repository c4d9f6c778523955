/*
 * Shows the four guide images in a swipeable pager and marks the first-use preference as done as
 * soon as the screen is created. Tapping the last image opens the main screen when a stored user
 * exists and the logged-in flag is set, otherwise the login screen, and then closes the guide.
 * Each image is decoded from resources, with a smaller sample size after each out-of-memory
 * failure.
 */
package com.telvevex.supercanteen.module.main.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ui.BaseActivity;
import com.telvevex.supercanteen.common.utils.PreferencesWrapper;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class GuideUI extends BaseActivity {
	private static final String TAG = "GuideUI";
	/**
	 * Key for the per-view loading mark; its top byte is 0x1F, which keeps it outside the keys
	 * View.setTag(int, Object) rejects.
	 */
	private static final int TAG_IMAGE_LOADING = 0x1FFFFFFF;

	private PreferencesWrapper mPreferences;

	private IUserService mUserService;

	private ViewPager mPager;

	public DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.avatar_default).cacheInMemory(true).cacheOnDisc(true).build();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPreferences = new PreferencesWrapper(this);
		mUserService = new UserServiceImpl(this);
		setContentView(R.layout.guide);
		mPager = (ViewPager) findViewById(R.id.pager);
		initGuidePages();
		// The flag is cleared on creation, so leaving the guide before the last page still counts
		// as having seen it.
		mPreferences.setPreferencesBooleanValue("telvevex.app.firstuse", false);
	}

	private final View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both a stored active user and the logged-in preference are needed; either one alone
			// leads to login.
			boolean isLogined = (mUserService.loadActiveUser() != null) && mPreferences.getPreferencesBooleanValue("com.mootop.user_logined", false);
			if (isLogined) {
				Intent i = new Intent();
				i.setAction("com.telvevex.android.intent.action.main_ui");
				startActivity(i);
			} else {
				UiUtil.launchLoginUI(GuideUI.this, false);
			}

			// Finishing removes the guide from the back stack, so pressing back on the next screen
			// does not return here.
			finish();
		}
	};

	private void initGuidePages() {
		// A limit of four covers every other page of the four, so all pages stay attached and the
		// adapter's destroyItem is not reached while the guide is open.
		mPager.setOffscreenPageLimit(4);
		ViewPager views = mPager;
		final int[] guideImageResoures = new int[] { R.drawable.guide01, R.drawable.guide02, R.drawable.guide03, R.drawable.guide04 };
		PagerAdapter adapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return guideImageResoures.length;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView imageView = new ImageView(container.getContext());
				imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				loadImageDrawable(imageView, guideImageResoures[position]);
				container.addView(imageView);

				// Only the last page receives the click listener; earlier pages can only be
				// swiped.
				if (position == (guideImageResoures.length - 1)) {
					imageView.setOnClickListener(mClickListener);
				}

				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				super.destroyItem(container, position, object);
			}
		};
		views.setAdapter(adapter);
		views.setCurrentItem(0, true);
	}

	/**
	 * Tries at most three decodes with inSampleSize 1, 2 and 4, doubling after each
	 * OutOfMemoryError; if all three fail, the view is left without an image.
	 */
	private void setImageResource(final ImageView currentImageView, final int id) {
		int count = 3;
		int mScale = 1;
		while (count-- > 0) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = mScale;
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), id, options);
				currentImageView.setImageBitmap(bitmap);
				break;
			} catch (OutOfMemoryError error) {
				Log.e(TAG, "OutOfMemoryError");
				mScale *= 2;
			}
		}
	}

	private void loadImageDrawable(ImageView imageView, int id) {
		// The mark is set before decoding and never cleared, so each view is decoded into at most
		// once.
		Boolean loading = (Boolean) imageView.getTag(TAG_IMAGE_LOADING);
		if ((loading != null) && loading)
			return;
		else
			imageView.setTag(TAG_IMAGE_LOADING, true);
		setImageResource(imageView, id);
	}
}
