package com.telvevex.supercanteen.widget.viewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.telvevex.supercanteen.widget.pageindicator.PageIndicator;

import java.lang.ref.WeakReference;

/**
 * ViewPager that moves to the next page every interval while auto scroll is started.
 * <ul>
 * <li>cycle: after the last page it goes back to the first; otherwise it stops there.</li>
 * <li>stop scroll when touch: auto scroll pauses while a finger is down and resumes on release.</li>
 * <li>boundary caching: all pages are kept alive, so wrapping between the last and the first page
 * doesn't rebuild them.</li>
 * </ul>
 * After the adapter's data changes, call notifyAdapterChanged so these settings and a bound page
 * indicator follow the new page count.
 */
public class AutoScrollViewPager extends ViewPager {

	private static final int MSG_SCROLL = 0;

	private long mInterval = 1500;
	private boolean mCycle = true;
	private boolean mStopScrollWhenTouch = true;
	private boolean mBoundaryCaching;
	private boolean mAutoScroll;
	private boolean mStoppedByTouch;
	private OnPageChangeListener mOnPageChangeListener;
	private final Handler mHandler = new ScrollHandler(this);

	public AutoScrollViewPager(Context context) {
		super(context);
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInterval(long interval) {
		mInterval = interval;
	}

	public void setCycle(boolean cycle) {
		mCycle = cycle;
	}

	public void setStopScrollWhenTouch(boolean stopScrollWhenTouch) {
		mStopScrollWhenTouch = stopScrollWhenTouch;
	}

	public void setBoundaryCaching(boolean boundaryCaching) {
		mBoundaryCaching = boundaryCaching;
		applyBoundaryCaching();
	}

	public void startAutoScroll() {
		mAutoScroll = true;
		sendScrollMessage();
	}

	public void stopAutoScroll() {
		mAutoScroll = false;
		mHandler.removeMessages(MSG_SCROLL);
	}

	public void notifyAdapterChanged() {
		applyBoundaryCaching();
		PagerAdapter adapter = getAdapter();
		if (adapter != null && getCurrentItem() >= adapter.getCount()) {
			setCurrentItem(0, false);
		}
		if (mOnPageChangeListener instanceof PageIndicator) {
			((PageIndicator) mOnPageChangeListener).notifyDataSetChanged();
		}
	}

	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		super.setOnPageChangeListener(listener);
		mOnPageChangeListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mStopScrollWhenTouch) {
			int action = ev.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN && mAutoScroll) {
				mStoppedByTouch = true;
				stopAutoScroll();
			} else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mStoppedByTouch) {
				mStoppedByTouch = false;
				startAutoScroll();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private void applyBoundaryCaching() {
		PagerAdapter adapter = getAdapter();
		if (mBoundaryCaching && adapter != null && adapter.getCount() - 1 > getOffscreenPageLimit()) {
			setOffscreenPageLimit(adapter.getCount() - 1);
		}
	}

	private void sendScrollMessage() {
		mHandler.removeMessages(MSG_SCROLL);
		mHandler.sendEmptyMessageDelayed(MSG_SCROLL, mInterval);
	}

	private void scrollOnce() {
		PagerAdapter adapter = getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		if (count <= 1) {
			// Nothing to move to yet; try again later, when pages may have arrived.
			sendScrollMessage();
			return;
		}
		int next = getCurrentItem() + 1;
		if (next >= count) {
			if (!mCycle) {
				mAutoScroll = false;
				return;
			}
			next = 0;
		}
		setCurrentItem(next, true);
		sendScrollMessage();
	}

	private static final class ScrollHandler extends Handler {
		private final WeakReference<AutoScrollViewPager> mPagerRef;

		ScrollHandler(AutoScrollViewPager pager) {
			mPagerRef = new WeakReference<AutoScrollViewPager>(pager);
		}

		@Override
		public void handleMessage(Message msg) {
			AutoScrollViewPager pager = mPagerRef.get();
			if (msg.what == MSG_SCROLL && pager != null && pager.mAutoScroll) {
				pager.scrollOnce();
			}
		}
	}
}
