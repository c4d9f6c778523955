/*
 * Full-screen activity that shows a single image, given as the "imageUri" extra, in a zoomable
 * GestureImageView over a transparent window background. The image is loaded through Universal
 * Image Loader using shared display options.
 */
package com.telvevex.supercanteen.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.polites.android.GestureImageView;
import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImagePreviewUI extends Activity {

    /**
     * Shared options that cache on disk but not in memory.
     */
    public static DisplayImageOptions DISPLAY_IMAGE_OPTIONS;
    
    private GestureImageView mImageView;
    
    static {
        DISPLAY_IMAGE_OPTIONS = new DisplayImageOptions.Builder()
        .cacheInMemory(false)
        .cacheOnDisc(true)
        .build();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String imageUri = getIntent().getStringExtra("imageUri");
        Window window = getWindow();
        window.setBackgroundDrawableResource(R.color.transparent);
        setContentView(R.layout.image_preview);
        mImageView = (GestureImageView) findViewById(R.id.image);
        
        // The URI goes through UriUtil.formatUri before loading.
        ImageLoader.getInstance().displayImage(UriUtil.formatUri(imageUri), mImageView, DISPLAY_IMAGE_OPTIONS);
    }
}
