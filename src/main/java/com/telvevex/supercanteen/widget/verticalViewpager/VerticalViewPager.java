package com.telvevex.supercanteen.widget.verticalViewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ViewPager whose pages are stacked vertically and turned by swiping up and down. The pager works
 * as a horizontal one: touch events have their x and y swapped before it sees them, and a page
 * transformer moves each page from the horizontal slot into the vertical one.
 */
public class VerticalViewPager extends ViewPager {

	public VerticalViewPager(Context context) {
		this(context, null);
	}

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPageTransformer(true, new VerticalPageTransformer());
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
		// Children get the event as it was.
		swapXY(ev);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(swapXY(ev));
	}

	private MotionEvent swapXY(MotionEvent ev) {
		float width = getWidth();
		float height = getHeight();
		if (width > 0 && height > 0) {
			ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
		}
		return ev;
	}

	private static final class VerticalPageTransformer implements ViewPager.PageTransformer {
		@Override
		public void transformPage(View page, float position) {
			if (position < -1 || position > 1) {
				page.setAlpha(0);
			} else {
				page.setAlpha(1);
				// Cancel the horizontal slide and slide vertically instead.
				page.setTranslationX(page.getWidth() * -position);
				page.setTranslationY(position * page.getHeight());
			}
		}
	}
}
