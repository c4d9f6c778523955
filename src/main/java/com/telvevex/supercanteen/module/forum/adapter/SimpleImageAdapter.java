/*
 * Backs a GridView of picked images plus an add-button cell. Callers feed SimpleImage entries
 * through addSimpleImage, which keeps them sorted by sort index and refreshes the grid. getView
 * sizes cells as squares from the grid's measured width. It then shows either the add button,
 * whose clicks go to the subclass's onClickAddBtn, or a bitmap decoded at that size and cached
 * under its source string. recycleBitmaps walks the same list to recycle the cached bitmaps.
 */
package com.telvevex.supercanteen.module.forum.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.utils.ImageUtil;
import com.telvevex.supercanteen.common.utils.reflection.Reflector;
import com.telvevex.supercanteen.common.utils.reflection.invoker.FieldInvoker;
import com.telvevex.supercanteen.module.xmpp.extension.Image;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class SimpleImageAdapter extends BaseAdapter{
    /**
     * Keys for View.setTag(int, Object): 1 << 29 is 536870912 and the render-flag key one below it
     * is 536870911. Both have a high byte above 1, as keyed tags require.
     */
    private static final int TAG_IMAGE_OBJECT = 1 << 29;

    private static final int TAG_IMAGE_RENDER_FLAG = TAG_IMAGE_OBJECT - 1;

    private Context mContext;

    private GridView mGridView;

    private List<SimpleImage> mImageList;

    /**
     * Image limit, 9 unless changed. The add-button entry is counted on top of it (see
     * addSimpleImage).
     */
    private int mMaxImageCount = 9;

    /**
     * Read by getView for the add-button cell and cleared in addSimpleImage once the list is full.
     */
    private boolean mShowAddBtn = true;

    private final LruCache<String, Bitmap> mBitmapCache;

    public SimpleImageAdapter(Context context, GridView gridView){
        mContext = context;
        mGridView = gridView;
        // Bitmaps are keyed by image source string. The limit passed is one eighth of the VM's
        // maximum heap as reported by Runtime, e.g. 8388608 for a 64 MiB heap.
        mBitmapCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8));
    }

    public void addSimpleImage(SimpleImage simpleImage){
        // The list is created lazily, so getCount reports 0 until the first add.
        if(mImageList == null){
            mImageList = new ArrayList<SimpleImage>(4);
        }
        if(mImageList.add(simpleImage)){
            // With the default limit of 9, the tenth entry (nine images plus the add button) gives
            // size 10 >= 10 and hides the add button.
            if(mImageList.size() >= mMaxImageCount + 1){
                mShowAddBtn = false;
            }
            // Re-sorted after every add so positions follow mSortIndex in ascending order: an
            // entry with index 0 moves ahead of one with index 5, whatever order they were added
            // in.
            Collections.sort(mImageList, INDEX_COMPARATOR);
        }
        notifyDataSetChanged();
    }

    /**
     * Zero or negative values are ignored and the previous limit stays.
     */
    public void setMaxImageCount(int maxCount){
        if(maxCount > 0){
            mMaxImageCount = maxCount;
        }
    }

    @Override
    public int getCount() {
        return mImageList != null ? mImageList.size() : 0;
    }

    @Override
    public SimpleImage getItem(int position) {
        return mImageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The item type doubles as the view type, so it has to be 0 (add button) or 1 (image) to
        // stay within getViewTypeCount.
        return getItem(position).mItemType;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public void recycleBitmaps(){
        if(mImageList != null){
            for(SimpleImage image : mImageList){
                // The add-button entry has no mImage, so it is skipped before the source lookup.
                if(image.mItemType != SimpleImage.ITEM_TYPE_ADD_BTN){
                    Bitmap bm = mBitmapCache.get(image.mImage.getSource());
                    if(bm != null){
                        // Only bitmaps still held by the cache are reached here; ones the LruCache
                        // already evicted are not touched.
                        bm.recycle();
                    }
                }
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = View.inflate(mContext, R.layout.forum_media_image_roundcornor, null);
        }
        SimpleImage imageObj = getItem(position);
        ImageView imageView = (ImageView) convertView;
        View returnView = imageView;
        int imageWidth = 0;
        // GridView.getNumColumns and getHorizontalSpacing exist from API 16 on. Example: width
        // 720, padding 10 on each side, spacing 8 and 3 columns give (720 - 20 - 16) / 3 = 228 px
        // per side.
        if(Build.VERSION.SDK_INT > 15){
            imageWidth = (mGridView.getMeasuredWidth() - mGridView.getPaddingLeft() - mGridView.getPaddingRight() - mGridView.getHorizontalSpacing() * (mGridView.getNumColumns() - 1)) / mGridView.getNumColumns();
            imageView.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageWidth));
        }else{
            try {
                // Older platforms read the private mNumColumns field by reflection, and spacing is
                // not subtracted: (720 - 20) / 3 = 233. If the field is missing, imageWidth stays
                // 0 and the layout params are left as they were.
                FieldInvoker invoker = Reflector.getFieldInvoker("mNumColumns", GridView.class, int.class);
                invoker.threadInvokeType(FieldInvoker.InvokeType.GET);
                int columnsCount = (Integer) invoker.invoke(mGridView);
                imageWidth = (mGridView.getMeasuredWidth() - mGridView.getPaddingLeft() - mGridView.getPaddingRight()) / columnsCount;
                imageView.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageWidth));
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }

        if(imageObj.mItemType == SimpleImage.ITEM_TYPE_ADD_BTN){
            // The add-button entry is stored on the view under the keyed tag.
            imageView.setTag(TAG_IMAGE_OBJECT, imageObj);
            imageView.setImageResource(imageObj.mResourceId);
            imageView.setOnClickListener(mClickAddListener);
            // Visibility follows mShowAddBtn at bind time, so the button disappears on the refresh
            // that follows the list filling up.
            imageView.setVisibility(mShowAddBtn ? View.VISIBLE : View.GONE);
        }else{
            Boolean renderFlag = (Boolean) imageView.getTag(TAG_IMAGE_RENDER_FLAG);
            // Image cells get no click handler.
            imageView.setOnClickListener(null);
            try {
                // The source string is both the cache key and the Uri that gets decoded, scaled to
                // the cell width in both dimensions.
                Bitmap bm = mBitmapCache.get(imageObj.mImage.getSource());
                if(bm == null){
                    bm = ImageUtil.getScaledBitmap(Uri.parse(imageObj.mImage.getSource()),
                            imageView.getContext(), imageWidth, imageWidth);
                    mBitmapCache.put(imageObj.mImage.getSource(),bm);
                }
                imageView.setImageBitmap(bm);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return returnView;
    }

    /**
     * One listener instance is shared by all add-button cells; it only forwards to the subclass
     * hook.
     */
    private final View.OnClickListener mClickAddListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onClickAddBtn();
        }
    };

    protected abstract void onClickAddBtn();

    private static final Comparator<SimpleImage> INDEX_COMPARATOR = new Comparator<SimpleImage>() {
        @Override
        public int compare(SimpleImage lhs, SimpleImage rhs) {
            return lhs.mSortIndex - rhs.mSortIndex;
        }
    };

    /**
     * Row model: an add-button entry uses mResourceId, an image entry uses mImage, and mSortIndex
     * sets the position of either.
     */
    public static final class SimpleImage{
        /**
         * These two values are also the adapter's view types.
         */
        public static final int ITEM_TYPE_ADD_BTN = 0;
        public static final int ITEM_TYPE_IAMGE = 1;

        private Image mImage;
        private Image mThumbnailImage;
        private int mSortIndex;
        private int mResourceId;
        private int mItemType;

        public Image getImage() {
            return mImage;
        }

        public void setImage(Image mImage) {
            this.mImage = mImage;
        }

        public Image getThumbnailImage() {
            return mThumbnailImage;
        }

        public void setThumbnailImage(Image mThumbnailImage) {
            this.mThumbnailImage = mThumbnailImage;
        }

        public int getResourceId() {
            return mResourceId;
        }

        public void setResourceId(int mResourceId) {
            this.mResourceId = mResourceId;
        }

        public int getSortIndex() {
            return mSortIndex;
        }

        public void setSortIndex(int mSortIndex) {
            this.mSortIndex = mSortIndex;
        }

        public int getItemType() {
            return mItemType;
        }

        public void setItemType(int mItemType) {
            this.mItemType = mItemType;
        }
    }
}
