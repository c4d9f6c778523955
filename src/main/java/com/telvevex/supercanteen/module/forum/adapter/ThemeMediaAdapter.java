/*
 * Fills a GridView with fixed-size thumbnails of a theme's media. setMediaList copies the given
 * list and refreshes the grid. getView binds each cell to its thumbnail URL through the shared
 * Universal Image Loader instance. Cell size comes from two dimension resources read once, when
 * the class loads.
 */
package com.telvevex.supercanteen.module.forum.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.AppMetadata;
import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.utils.ImageUtil;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.forum.domain.ThemeMedia;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ThemeMediaAdapter extends BaseAdapter {
    /**
     * Read through the application singleton at class load, so the application has to exist before
     * this class is first used.
     */
    private static final int GALLERY_ITEM_WIDTH = SuperCanteenApplication.getApplication().getResources()
            .getDimensionPixelSize(R.dimen.forum_gallery_media_item_width);

    private static final int GALLERY_ITEM_HEIGHT = SuperCanteenApplication.getApplication().getResources()
            .getDimensionPixelSize(R.dimen.forum_gallery_media_item_height);

    private Context mContext;

    private GridView mGridView;

    private List<ThemeMedia> mThemeList;

    public ThemeMediaAdapter(Context context, GridView gridView){
        mContext = context;
        mGridView = gridView;
    }

    public void setMediaList(List<ThemeMedia> mediaList){
        // A null or empty list is ignored, so the previously shown media stay on screen.
        if(mediaList == null || mediaList.isEmpty()){
            return;
        }
        if(mThemeList == null){
            mThemeList = new ArrayList<ThemeMedia>(mediaList.size());
        }
        // Contents are copied, so later changes to the caller's list do not reach the adapter.
        mThemeList.clear();
        mThemeList.addAll(mediaList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mThemeList != null ? mThemeList.size() : 0;
    }

    @Override
    public ThemeMedia getItem(int position) {
        return mThemeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.forum_media_image, null);
        }
        ThemeMedia mediaObj = getItem(position);
        ImageView imageView = (ImageView) convertView;
        convertView.setLayoutParams(new AbsListView.LayoutParams(GALLERY_ITEM_WIDTH, GALLERY_ITEM_HEIGHT));
        // Clearing the image and setting a gray background keeps a recycled cell from showing the
        // previous thumbnail while the new one loads.
        imageView.setImageResource(0);
        imageView.setBackgroundColor(mContext.getResources().getColor(R.color.gray));
        // The thumbnail path is joined with the base URI from the app_forum_baseuri metadata entry
        // before loading.
        ImageLoader.getInstance().displayImage(
                UriUtil.formatUri(AppMetadata.getApplicationMetaData("app_forum_baseuri"), mediaObj.getThumbnail()),
                imageView, ImageUtil.DISPLAY_IMAGE_OPTIONS);
        return convertView;
    }
}
