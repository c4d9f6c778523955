package com.telvevex.supercanteen.widget.imageloader.core.process;

import android.graphics.Bitmap;

/**
 * BitmapProcessor是bitmap处理器，可以通过他完成自己的效果
 */
public interface BitmapProcessor {
    /**
     * 按照自己定的处理方式来处理bitmap
     */
    Bitmap process(Bitmap bitmap);
}
