/*
 * Describes an image inside a message: its source, filename and alt text, a display size with a
 * floor, and the original size. toXML renders an <img> element from the source, alt and display
 * size. equals and hashCode key on the source when one is set, and otherwise on filename and
 * display size. clone gives a shallow copy.
 */
package com.telvevex.supercanteen.module.xmpp.extension;

import java.io.Serializable;

import org.jivesoftware.smack.util.StringUtils;

public class Image implements Serializable, Cloneable {

	private static final long serialVersionUID = 4253315411880853505L;
	
    private String mSource;
    
    /**
     * Filename starts as "" rather than null.
     */
    private String mFilename = "";
    
    private String mAlt;

    private int mWidth;

    private int mHeight;
    
    private int mOriginalWidth;
    
    private int mOriginalHeight;

    public Image() {
    }

    public final void setSource(String src) {
        mSource = src;
    }

    public final String getSource() {
        // Encoded spaces in the source are turned back into plain spaces.
        String source = (null != mSource) ? mSource : "";
        return (null != source) ? source.replaceAll("%20", " ") : source;
    }

    public final void setWidth(int width) {
        // Display width never goes below 300: setWidth(120) stores 300 and setWidth(640) stores
        // 640; a width never set stays 0.
        mWidth = (width >= 300) ? width : 300;
    }

    public final int getWidth() {
        return mWidth;
    }

    public final void setHeight(int height) {
        // Same 300 floor as width, e.g. setHeight(50) stores 300.
        mHeight = (height >= 300) ? height : 300;
    }

    public final int getHeight() {
        return mHeight;
    }
    
    public final void setOriginalWidth(int width) {
        // Original dimensions are kept exactly as given, with no floor.
        mOriginalWidth = width;
    }

    public final int getOriginalWidth() {
        return mOriginalWidth;
    }

    public final void setOriginalHeight(int height) {
        mOriginalHeight = height;
    }

    public final int getOriginalHeight() {
        return mOriginalHeight;
    }

    public String getAlt() {
        // A missing alt reads as "", so toXML always writes an alt attribute.
        return (null != mAlt) ? mAlt : "";
    }

    public void setAlt(String alt) {
        mAlt = alt;
    }
    
    public final void setFilename(String filename) {
    	mFilename = filename;
    }
    
    public final String getFilename() {
    	return mFilename;
    }


    /**
     * Images with a source are equal when their sources are equal; otherwise
     * filename, width and height are compared.
     */
    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (obj instanceof Image) {
            Image image = (Image) obj;
            // Once this image has a source, filename and size are ignored, so two images with
            // equal sources but different sizes are equal.
            if (null != mSource) {
                equal = mSource.equals(image.mSource);
            } else if ((null == image.mSource) 
                    && ((null != mFilename) ? mFilename.equals(image.mFilename) : (null == image.mFilename))
                    && (mWidth == image.mWidth)
                    && (mHeight == image.mHeight)) {
                equal = true;
            }
        }

        return equal;
    }

    @Override
    public int hashCode() {
        // With a source, only the source is hashed, as in equals. Otherwise fields are folded
        // with multiplier 37: ((0*37 + filename)*37 + width)*37 + height.
        int code = (null != this.mSource) ? this.mSource.hashCode() : 0;
        if (null != this.mSource) {
            return code;
        }
        code = code * 37 + ((null != this.mFilename) ? this.mFilename.hashCode() : 0);
        code = code * 37 + this.mWidth;
        code = code * 37 + this.mHeight;
        return code;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
    	// A shallow copy is independent here, because every field is either a String or an int.
    	return super.clone();
    }

	public String toXML() {
		StringBuilder sb = new StringBuilder();
        sb.append("<img ");

        // getSource has already turned %20 into spaces, and the result is escaped for XML.
        sb.append(String.format(" src=\"%s\"", StringUtils.escapeForXML(getSource())));

        sb.append(String.format(" alt=\"%s\"", StringUtils.escapeForXML(getAlt())));
                
        // Width and height written are the floored display sizes, not the original ones.
        sb.append(String.format(" width=\"%d\"", getWidth()));

        sb.append(String.format(" height=\"%d\"", getHeight()));

        sb.append(" />");
        return sb.toString();
	}

}
