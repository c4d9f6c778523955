/*
 * Pager adapter for the gallery preview: each page is a FrameLayout holding a zoomable
 * GestureImageView and a centered indeterminate spinner. The image is loaded through the shared
 * ImageLoader from the item's uri, falling back to its thumbnail uri, with disk caching only. The
 * spinner is stored as a keyed tag on the image view. That lets the single shared loading listener
 * find it from the view each callback receives and hide it when the load ends. Tapping any image
 * finishes the hosting activity.
 */
package com.telvevex.supercanteen.common.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.polites.android.GestureImageView;
import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.PreviewAble;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片预览Adapter
 */
public class GalleryPreviewAdapter extends PagerAdapter {

    /**
     * setTag(int, Object) rejects keys whose top byte is below 2; 0x1FFFFFFF has top byte 0x1F
     * (31), so it is accepted.
     */
    private static final int TAG_PROGRESS_BAR = 0x1FFFFFFF;

    private Activity mContext;

    /**
     * Memory cache is off and disk cache is on, so full pages are reused from disk rather than
     * held in RAM.
     */
    public DisplayImageOptions DISPLAY_IMAGE_OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(false).cacheOnDisc(true).build();

    private final List<PreviewAble> mGalleryImageFiles;

    public GalleryPreviewAdapter(Activity context,
            List<PreviewAble> galleryImageFiles) {
        mContext = context;
        // Copied into a new ArrayList, so later changes to the caller's list do not alter
        // getCount.
        mGalleryImageFiles = new ArrayList<PreviewAble>(galleryImageFiles);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        FrameLayout layout = new FrameLayout(mContext);

        GestureImageView imageView = new GestureImageView(mContext);
        imageView.setRecycle(true);
        // Minimum and starting scale are both 0.5.
        imageView.setMinScale(0.5f);
        imageView.setScale(0.5f);
        layout.addView(imageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        ProgressBar progressBar = new ProgressBar(mContext);
        progressBar.setIndeterminate(true);
        progressBar.setIndeterminateDrawable(mContext.getResources()
                .getDrawable(R.drawable.progress_bar_bg));
        // 26 dp is converted to pixels and truncated; at density 2.0 that is 52 px, at 1.5 it is
        // 39 px.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        26, mContext.getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        26, mContext.getResources().getDisplayMetrics()));
        lp.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(lp);

        layout.addView(progressBar);

        PreviewAble imageFile = mGalleryImageFiles.get(position);

        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Must be set before displayImage, whose listener callbacks read this tag.
        imageView.setTag(TAG_PROGRESS_BAR, progressBar);
        // The full uri is preferred; with both uris empty no load starts and no listener callback
        // runs.
        if (!TextUtils.isEmpty(imageFile.uri())) {
            ImageLoader.getInstance().displayImage(imageFile.uri(), imageView,
                    DISPLAY_IMAGE_OPTIONS, mLoadingListener);
        } else if (!TextUtils.isEmpty(imageFile.thumbnailUri())) {
            ImageLoader.getInstance().displayImage(imageFile.thumbnailUri(),
                    imageView, DISPLAY_IMAGE_OPTIONS, mLoadingListener);
        }

        imageView.setOnClickListener(mClickFinishListener);
        container.addView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The layout itself is the page key that isViewFromObject compares and destroyItem
        // removes.
        return layout;
    }

    @Override
    public int getCount() {
        return mGalleryImageFiles.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    private final View.OnClickListener mClickFinishListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mContext.finish();
        }
    };
    
    private final ImageLoadingListener mLoadingListener = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            // The view here is the GestureImageView passed to displayImage, which carries the
            // spinner tag.
            ProgressBar pb = (ProgressBar) view.getTag(TAG_PROGRESS_BAR);
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view,
                FailReason failReason) {
            ((ProgressBar) view.getTag(TAG_PROGRESS_BAR))
                    .setVisibility(View.GONE);
        }

        // Hides the spinner and sets the decoded bitmap on the image view.
        @Override
        public void onLoadingComplete(String imageUri, View view,
                Bitmap loadedImage) {
            ((ProgressBar) view.getTag(TAG_PROGRESS_BAR))
                    .setVisibility(View.GONE);
            ((ImageView) view).setImageBitmap(loadedImage);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            ((ProgressBar) view.getTag(TAG_PROGRESS_BAR))
                    .setVisibility(View.GONE);
        }
    };
    

    private int[] resolveImageSize(String imageUri) {
        String tempUrl = imageUri.replaceFirst("\\.action$", "");
        // extract a trailing "_WIDTHxHEIGHT" size suffix
        String resizeSuffix = tempUrl
                .replaceFirst(".*(?=_\\d{1,10}x\\d{1,10}$)", "").replaceFirst(
                        "^_", "");
        int defaultWidth, defaultHeight;
        if (!TextUtils.isEmpty(resizeSuffix)) {
            String[] sizeComponent = resizeSuffix.split("x");
            defaultWidth = Integer.parseInt(sizeComponent[0]);
            defaultHeight = Integer.parseInt(sizeComponent[1]);
        } else {
            // fall back to the default media size
            defaultWidth = SuperCanteenApplication.getApplication()
                    .getResources()
                    .getDimensionPixelSize(R.dimen.forum_media_default_width);
            defaultHeight = SuperCanteenApplication.getApplication()
                    .getResources()
                    .getDimensionPixelSize(R.dimen.forum_media_default_height);
        }
        return new int[] { defaultWidth, defaultHeight };
    }
    
}
