/*
 * Stand-in for the ZBar Android bindings, which no registry serves: an image to scan. Only the
 * "Y800" (also "GREY") format is read: width * height luminance bytes, which is also how a
 * camera preview frame in NV21 begins.
 */
package net.sourceforge.zbar;

public class Image {

    private final int mWidth;
    private final int mHeight;
    private final String mFormat;
    private byte[] mData;

    public Image(int width, int height, String format) {
        mWidth = width;
        mHeight = height;
        mFormat = format;
    }

    public void setData(byte[] data) {
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getFormat() {
        return mFormat;
    }
}
