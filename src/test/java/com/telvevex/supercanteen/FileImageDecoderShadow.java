/*
 * Robolectric shadow that makes ImageDecoder's file-descriptor factory read the descriptor through
 * a FileInputStream and pass it to the stream-based nCreate with a 16 KiB buffer.
 */
package com.telvevex.supercanteen;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Robolectric's legacy ImageDecoder shadow lacks the file-descriptor form SDK 34+ calls (with the
 * length), so ImageView.setImageURI(file://...) gets no decoder: this decodes the file as a stream.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class FileImageDecoderShadow extends ShadowImageDecoder {

    /**
     * Robolectric sends the call here because the method's name and parameters match the real one.
     */
    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
            ImageDecoder.Source src) throws IOException {
        return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, src);
    }
}
