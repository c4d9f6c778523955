/*
 * Fragment that only inflates the advertising_merchant_two layout. It passes false for
 * attachToRoot because the fragment manager adds the returned view to the container itself.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvevex.supercanteen.R;

/**
 * 商家推广第二页
 * 
 */
public class AdvertisionFragmentMerchantTwo extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.advertising_merchant_two, container, false);
	}

}
