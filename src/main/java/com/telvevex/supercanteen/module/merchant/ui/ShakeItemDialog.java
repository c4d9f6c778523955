/*
 * Shows a dish won by shaking in a non-cancellable dialog: icon, name, struck-through original
 * price, shake price and merchant name. setShakeItem fills the views bound in the constructor, so
 * it can be called again to reuse one dialog. The add-to-cart and pay buttons forward to the
 * ShakeActionListener and close the dialog, while the close button only dismisses.
 */
package com.telvevex.supercanteen.module.merchant.ui;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.dish.domain.Dish;
import com.telvevex.supercanteen.module.merchant.domain.ShakeSettingItem;
import com.telvevex.supercanteen.widget.dialog.CommonDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ShakeItemDialog extends CommonDialog implements View.OnClickListener {

    private TextView mDishName;

    private TextView mOriginalPrice;

    private TextView mPrice;

    private TextView mMerchant;

    private ImageView mDishIcon;

    private ShakeSettingItem mCurrentSetting;
    private ShakeActionListener mListener;

    private DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(
                    R.drawable.avatar_default).cacheInMemory(true).cacheOnDisc(true)
            .build();

    public ShakeItemDialog(Context context) {
        super(context, R.style.AlertDialogStyle);
        setContentView(R.layout.dish_shake_item);
        // Not cancellable, so back does not close it; only the three buttons do.
        setCancelable(false);
        init();
    }

    public void setShakeActionListener(ShakeActionListener shakeActionListener) {
        this.mListener = shakeActionListener;
    }

    private void init() {
        mDishIcon = (ImageView) findViewById(R.id.icon);
        mDishName = (TextView) findViewById(R.id.dishname);
        mOriginalPrice = (TextView) findViewById(R.id.originalPrice);
        mPrice = (TextView) findViewById(R.id.price);
        mMerchant = (TextView) findViewById(R.id.merchant);

        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.addto_shoppingcart).setOnClickListener(this);
        findViewById(R.id.goto_pay).setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.addto_shoppingcart:
                // Without a listener these buttons do nothing and the dialog stays open.
                if (mListener != null) {
                    mListener.addToShoppingCart();
                    dismiss();
                }
                break;
            case R.id.goto_pay:
                if (mListener != null) {
                    mListener.payImmediate();
                    dismiss();
                }
                break;
        }
    }

    /**
     * item and its dish must be non-null; the views must already exist, which the constructor
     * ensures.
     */
    public void setShakeItem(ShakeSettingItem item) {
        mCurrentSetting = item;
        Dish dish = item.getDish();
        // The placeholder is set first so a reused dialog does not keep the previous dish's
        // picture while the new one loads, or when there is no thumbnail.
        mDishIcon.setImageResource(R.drawable.avatar_default);
        if (!TextUtils.isEmpty(dish.getThumbnail())) {
            ImageLoader.getInstance().displayImage(UriUtil.formatUri(dish.getThumbnail()),
                    mDishIcon,
                    mDisplayImageOptions);
        }
        mDishName.setText(dish.getDishName());
        mOriginalPrice.setText(getContext().getResources().getString(R.string.original_pirce_pattern,
                dish.getPrice()));
        // setFlags replaces the paint's flags with strike-through alone, marking the original
        // price as superseded by the shake price.
        mOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        mPrice.setText(getContext().getResources().getString(R.string.fees_pattern_float, item.getShakePrice()));
        mMerchant.setText(getContext().getResources().getString(R.string.merchant_name_pattern,
                dish.getMerchantName()));
    }

    public interface ShakeActionListener {
        void addToShoppingCart();

        void payImmediate();
    }
}
