/*
 * Holds one emoji's file name, its size and its position within a message body. Width, height and
 * position default to -1 when unset.
 */
package com.telvevex.supercanteen.module.xmpp.message;

import java.io.Serializable;

/**
 * Emoji类
 */
public class Emoji implements Serializable {
	
	private int mParsePosition = -1;			//emoji表情,在body中的位置
	private String mEmojiFile;				//emoji文件名
	private int mWidth = -1;					//emoji表情的宽度
	private int mHeight = -1;					//emoji表情的高度
    
	public Emoji() {
		
	}
	
	/**
	 * Emoji在Body中的位置索引
	 * @param position
	 */
	public final void setParsePosition(int position) {
		mParsePosition = position;
	}

	public final int getParsePosition() {
		return mParsePosition;
	}

	public String getEmojiFile() {
		// Falls back to "1.png" when no file was set.
		return mEmojiFile != null ? mEmojiFile : "1.png";
	}

	public void setEmojiFile(String emojiFile) {
		this.mEmojiFile = emojiFile;
	}

	public int getWidth() {
		return mWidth;
	}

	public void setWidth(int width) {
		this.mWidth = width;
	}

	public int getHeight() {
		return mHeight;
	}

	public void setHeight(int height) {
		this.mHeight = height;
	}
	
	@Override
	public boolean equals(Object o) {
		// Compares the raw file field, not the getter, so an unset file does not equal an explicit
		// "1.png". All four fields must match.
		if (o instanceof Emoji) {
	        Emoji _emoji = (Emoji) o;
	        boolean sameFile = (mEmojiFile == null) ? (_emoji.mEmojiFile == null) : mEmojiFile.equals(_emoji.mEmojiFile);
	        return sameFile && mWidth == _emoji.mWidth && mHeight == _emoji.mHeight && mParsePosition == _emoji.mParsePosition;
		} else {
			return false;
		}
	}
	
}
