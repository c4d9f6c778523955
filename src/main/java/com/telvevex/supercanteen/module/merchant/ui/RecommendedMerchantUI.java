/*
 * Fragment showing one home carousel image and opening a screen when it is tapped. The image comes
 * from a HomeTurnImg set by setHomeTurnImage or restored from saved state; an empty URL shows a
 * placeholder, a file URI is decoded from app assets, and anything else is loaded by ImageLoader.
 * Decoded asset bitmaps are cached in a static map shared by every instance and keyed by URI path.
 * A tap opens the merchant's dish list when the image has a merchant, and the advertising screen
 * otherwise.
 */
package com.telvevex.supercanteen.module.merchant.ui;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ui.BaseFragment;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.merchant.domain.HomeTurnImg;
import com.telvevex.supercanteen.module.merchant.domain.Merchant;
import com.telvevex.supercanteen.module.order.ui.AdvertisingUI;
import com.telvevex.supercanteen.module.user.service.impl.DishPeriodProviderManager;
import com.telvevex.supercanteen.module.user.service.impl.TodayOrTomorrowProviderManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.InputStream;

import org.jivesoftware.smack.util.collections.ReferenceMap;

public class RecommendedMerchantUI extends BaseFragment {

    private static final String TAG = "RecommendedMerchantUI";

    private HomeTurnImg mHomeTurnImage;

    private DisplayImageOptions mDisplayImageOptions;

    // hard keys, soft values
    private static ReferenceMap<String, Bitmap> mBitmapMap = new ReferenceMap<>(0, 1);

    public RecommendedMerchantUI() {
        mDisplayImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(
                R.drawable.default_dish_icon).cacheInMemory(true).cacheOnDisc(true)
                .build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An image set before recreation takes priority; the saved one is used only if none was
        // set.
        if (savedInstanceState != null) {
            if (mHomeTurnImage == null)
                mHomeTurnImage = (HomeTurnImg) savedInstanceState.getSerializable("mHomeTurnImage");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mHeaderContent = inflater
                .inflate(R.layout.recommended_merchant_pager_layout, null);
        ImageView imageView = (ImageView) mHeaderContent.findViewById(R.id.image);

        imageView.setOnClickListener(mImageClickListener);

        Uri uri = null;
        // mHomeTurnImage must be non-null here, from setHomeTurnImage or saved state.
        if (!TextUtils.isEmpty(mHomeTurnImage.getImgUrl()))
            uri = Uri.parse(mHomeTurnImage.getImgUrl());

        if (uri == null)
            imageView.setImageResource(R.drawable.default_dish_icon);
        else if ("file".equals(uri.getScheme())) {
            displayAssetImage(uri, imageView);
        } else {
            ImageLoader.getInstance().displayImage(UriUtil.formatUri(uri.toString()), imageView,
                    mDisplayImageOptions);
        }

        return mHeaderContent;
    }

    private void displayAssetImage(Uri imageUri, ImageView imageView) {

        // A cache miss, or a value already released by the map, leads to a fresh decode.
        Bitmap bitmap = mBitmapMap.get(imageUri.getPath());
        if (bitmap == null) {
            InputStream inputStream;
            // on OutOfMemoryError retry with a doubled sample size, up to three times
            for (int i = 1, count = 0; count < 3; ) {
                try {
                    // The path's leading "/android:asset/" is removed to get the name relative to
                    // the assets folder.
                    inputStream = getResources().getAssets().open(
                            imageUri.getPath().replaceFirst("^/android:asset/",
                                    ""), AssetManager.ACCESS_STREAMING);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = i;
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    mBitmapMap.put(imageUri.getPath(), bitmap);
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    // An unreadable asset is not retried, since a smaller sample would not help.
                    break;
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "OutOfMemoryError");
                    ++count;
                    i <<= 1;
                }
            }

        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // Any failed decode falls back to a default image.
            imageView.setImageResource(R.drawable.avatar_default);
        }
    }

    public void setHomeTurnImage(HomeTurnImg image) {
        mHomeTurnImage = image;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the image under the same key that onCreate reads.
        outState.putSerializable("mHomeTurnImage", mHomeTurnImage);
        super.onSaveInstanceState(outState);
    }

    private View.OnClickListener mImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Merchant merchant = mHomeTurnImage.getMerchant();
            if (merchant != null) {
                Intent intent = new Intent();
                intent.setClass(v.getContext(), MerchantDishListUI.class);
                // The merchant goes through CommonThreadPool.asyncTransferObject rather than being
                // put in the intent itself; the current period and today/tomorrow flag are read
                // from the app-wide providers at tap time.
                intent.putExtra("merchant_transfer_key", CommonThreadPool
                        .asyncTransferObject(merchant));
                intent.putExtra("dishperiod", DishPeriodProviderManager.getDishPeriodProvider().currentDishPeriod());
                intent.putExtra("today_or_tomorrow", TodayOrTomorrowProviderManager.getTodayOrTomorrowProvider().todayOrTomorrow());
                v.getContext().startActivity(intent);
            } else {
                Intent intent = new Intent(v.getContext(), AdvertisingUI.class);
                v.getContext().startActivity(intent);
            }
        }
    };
}
