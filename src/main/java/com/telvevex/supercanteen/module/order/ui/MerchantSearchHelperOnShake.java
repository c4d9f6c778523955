/*
 * Merchant search helper whose popup is anchored to a chosen view: the constructor passes null as
 * the parent's third argument and keeps the given anchor, and configureSearchView replaces the
 * anchor with the search view before delegating to the parent.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.content.Context;
import android.view.View;

import com.telvevex.supercanteen.module.merchant.ui.MerchantSearchHelper;

public class MerchantSearchHelperOnShake extends MerchantSearchHelper {
    private View mAnchorView;

    public MerchantSearchHelperOnShake(Context context,
            MerchantLoadingAware mMerchantLoadingAware, View anchorView) {
        super(context, mMerchantLoadingAware, null);
        mAnchorView = anchorView;
    }

    public void configureSearchView(View searchView) {
        mAnchorView = searchView;
        super.configureSearchView(searchView);
    }

    public View getPopupAnchor() {
        return mAnchorView;
    }
}
