package com.telvevex.supercanteen.widget.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * Scroller that makes a ViewPager's page changes slide slower (a fixed duration instead of the
 * pager's short one). setViewPager puts it into the pager in place of its own scroller.
 */
public class ViewPagerScroller extends Scroller {

	private static final int SCROLL_DURATION = 800;

	private static final Interpolator INTERPOLATOR = new Interpolator() {
		@Override
		public float getInterpolation(float t) {
			// decelerate
			t -= 1.0f;
			return t * t * t * t * t + 1.0f;
		}
	};

	public ViewPagerScroller(Context context) {
		super(context, INTERPOLATOR);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, SCROLL_DURATION);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, SCROLL_DURATION);
	}

	/**
	 * Replaces the pager's private mScroller with this scroller; the pager keeps its own scroller
	 * if that fails.
	 */
	public void setViewPager(ViewPager viewPager) {
		try {
			Field scroller = ViewPager.class.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			scroller.set(viewPager, this);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
}
