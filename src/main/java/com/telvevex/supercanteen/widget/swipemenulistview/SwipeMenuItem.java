package com.telvevex.supercanteen.widget.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a swipe menu: background, width in pixels and an icon drawn at a given size.
 */
public class SwipeMenuItem {

	private final Context mContext;
	private Drawable mBackground;
	private int mWidth;
	private Drawable mIcon;
	private int mIconWidth = -1;
	private int mIconHeight = -1;

	public SwipeMenuItem(Context context) {
		mContext = context;
	}

	public Drawable getBackground() {
		return mBackground;
	}

	public void setBackground(Drawable background) {
		mBackground = background;
	}

	public int getWidth() {
		return mWidth;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public void setIcon(int resId) {
		mIcon = mContext.getResources().getDrawable(resId);
	}

	/**
	 * Width and height of the icon in pixels; without this the icon keeps its own size.
	 */
	public void setIconDimension(int width, int height) {
		mIconWidth = width;
		mIconHeight = height;
	}

	public int getIconWidth() {
		return mIconWidth;
	}

	public int getIconHeight() {
		return mIconHeight;
	}
}
