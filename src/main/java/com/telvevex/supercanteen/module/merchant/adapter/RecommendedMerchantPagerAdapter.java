/*
 * Supplies fragments for an auto-scrolling pager of recommended merchant images.
 * setRecommendedMerchants replaces the list, then notifies both this adapter and the pager.
 * Because getItemPosition always returns POSITION_NONE, every existing page is rebuilt on each
 * change. getItem wraps the position by the list size, creates a RecommendedMerchantUI for that
 * image and records it in a cache keyed by the wrapped index.
 */
package com.telvevex.supercanteen.module.merchant.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.telvevex.supercanteen.module.merchant.domain.HomeTurnImg;
import com.telvevex.supercanteen.module.merchant.ui.RecommendedMerchantUI;
import com.telvevex.supercanteen.widget.viewpager.AutoScrollViewPager;

import java.util.ArrayList;
import java.util.List;

public class RecommendedMerchantPagerAdapter extends FragmentStatePagerAdapter {

	private ArrayList<HomeTurnImg> recommendedMerchants;
	private AutoScrollViewPager mPager;
	private SparseArray<Fragment> mViewCache = new SparseArray<Fragment>();
	private Context mContext;
	private FragmentManager mFragmentManager;

	public RecommendedMerchantPagerAdapter(Context context,
			AutoScrollViewPager pager, FragmentManager fm) {
		super(fm);
		this.mPager = pager;
		this.mContext = context;
		mFragmentManager = fm;
	}

	public void setRecommendedMerchants(List<HomeTurnImg> merchantList) {
		// A null or empty list is ignored, so the current pages stay as they are.
		if (merchantList != null && !merchantList.isEmpty()) {
			if (recommendedMerchants == null)
				recommendedMerchants = new ArrayList<HomeTurnImg>(
						merchantList.size());
			// The list is cleared and refilled in place, so the adapter keeps its own copy of the
			// entries rather than the caller's list.
			recommendedMerchants.clear();
			recommendedMerchants.addAll(merchantList);

			notifyDataSetChanged();
			mPager.notifyAdapterChanged();
		}
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return super.instantiateItem(container, position);
	}

	@Override
	public Fragment getItem(int position) {
		// Wraps positions, so with 3 images position 7 maps to index 1.
		position = position % recommendedMerchants.size();
		
		RecommendedMerchantUI fragment = (RecommendedMerchantUI) Fragment
				.instantiate(mContext, RecommendedMerchantUI.class
						.getCanonicalName());
		fragment.setHomeTurnImage(recommendedMerchants
				.get(position));
		
		// A later fragment for the same wrapped index replaces the earlier one in the cache.
		mViewCache.put(position, fragment);
		
		return fragment;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return recommendedMerchants == null ? 0 : recommendedMerchants.size();
	}

	private static String makeFragmentName(int viewId, long id) {
		return "android:switcher:" + viewId + ":" + id;
	}

}
