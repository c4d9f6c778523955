/*
 * A TextView whose verifyDrawable accepts every drawable, so invalidateSelf from any drawable
 * using this view as its callback, such as OfflineTaskDrawable, makes it redraw.
 */
package com.telvevex.supercanteen.widget.xmpp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class RefreshDrawableTextView extends TextView {


	public RefreshDrawableTextView(Context context) {
		super(context);
	}


	public RefreshDrawableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	public RefreshDrawableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	@Override
	protected boolean verifyDrawable(Drawable who) {
		return true;
	}

}
