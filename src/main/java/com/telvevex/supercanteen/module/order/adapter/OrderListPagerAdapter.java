/*
 * Pager adapter that shows a caller-supplied list of fragments in list order, one page per
 * element.
 */
package com.telvevex.supercanteen.module.order.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 订单列表各页（未领餐、待支付、已领餐、退款）的适配器
 */
public class OrderListPagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> mFragments;

	public OrderListPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		mFragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		// A null list gives zero pages. getItem expects a non-null list and a position within its
		// size.
		return mFragments == null ? 0 : mFragments.size();
	}

}
