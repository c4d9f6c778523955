/*
 * Gives five WheelViews numeric adapters, sets them to a given date and time and reads them back
 * as a formatted string. Wheel indexes are offsets: the year index counts from 1900, month and day
 * are zero-based, and hour and minute are the values themselves. A change listener on the year and
 * month wheels rebuilds the day wheel's adapter, because the number of days depends on both. Call
 * setEndYear and set screenheight before initDateTimePicker, because only that method reads them.
 */
package com.telvevex.supercanteen.widget.wheelview;

import android.view.View;

import com.telvevex.supercanteen.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Drives the year, month, day, hour and minute wheels of the wheel_date_picker layout. The date
 * wheels show only with showDate and the time wheels only with showTime; getTime formats the
 * chosen value to match (yyyy-MM-dd HH:mm, yyyy-MM-dd or HH:mm).
 */
public class YMDWheel {

	/**
	 * Year index 0 stands for this year.
	 */
	private static final int START_YEAR = 1900;

	/** Screen height in pixels, set by the caller; the wheels' text size follows it. */
	public int screenheight;

	private final boolean mShowDate;
	private final boolean mShowTime;
	/**
	 * Last year offered; initDateTimePicker raises it to at least START_YEAR, so the year list is
	 * never empty.
	 */
	private int mEndYear = 2100;

	private final WheelView mYearWheel;
	private final WheelView mMonthWheel;
	private final WheelView mDayWheel;
	private final WheelView mHourWheel;
	private final WheelView mMinuteWheel;

	public YMDWheel(View view, boolean showDate, boolean showTime) {
		mShowDate = showDate;
		mShowTime = showTime;
		mYearWheel = (WheelView) view.findViewById(R.id.year);
		mMonthWheel = (WheelView) view.findViewById(R.id.month);
		mDayWheel = (WheelView) view.findViewById(R.id.day);
		mHourWheel = (WheelView) view.findViewById(R.id.hour);
		mMinuteWheel = (WheelView) view.findViewById(R.id.min);
		// Hidden wheels still get adapters and values; getTime just leaves their part out.
		int dateVisibility = showDate ? View.VISIBLE : View.GONE;
		int timeVisibility = showTime ? View.VISIBLE : View.GONE;
		mYearWheel.setVisibility(dateVisibility);
		mMonthWheel.setVisibility(dateVisibility);
		mDayWheel.setVisibility(dateVisibility);
		mHourWheel.setVisibility(timeVisibility);
		mMinuteWheel.setVisibility(timeVisibility);
	}

	public void setEndYear(int endYear) {
		mEndYear = endYear;
	}

	/**
	 * @param month zero-based, as Calendar.MONTH
	 */
	public void initDateTimePicker(int year, int month, int day, int hour, int minute) {
		mYearWheel.setAdapter(new NumericWheelAdapter(START_YEAR, Math.max(START_YEAR, mEndYear), "%d"));
		mYearWheel.setLabel("年");
		// A year outside the range gives an index that setCurrentItem clamps to the first or last
		// year.
		mYearWheel.setCurrentItem(year - START_YEAR);
		mMonthWheel.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
		mMonthWheel.setCyclic(true);
		mMonthWheel.setLabel("月");
		// The month arrives zero-based, so index 0 is shown as 01.
		mMonthWheel.setCurrentItem(month);
		// The day adapter is built before the day is set, so the day is clamped to this month's
		// length.
		updateDays();
		mDayWheel.setCyclic(true);
		mDayWheel.setLabel("日");
		mDayWheel.setCurrentItem(day - 1);
		mHourWheel.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
		mHourWheel.setCyclic(true);
		mHourWheel.setLabel("时");
		mHourWheel.setCurrentItem(hour);
		mMinuteWheel.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		mMinuteWheel.setCyclic(true);
		mMinuteWheel.setLabel("分");
		mMinuteWheel.setCurrentItem(minute);

		// The number of days follows the chosen year and month.
		OnWheelChangedListener dateListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays();
			}
		};
		// Added after the initial values are set, so setting them does not rebuild the day list
		// again.
		mYearWheel.addChangingListener(dateListener);
		mMonthWheel.addChangingListener(dateListener);

		if (screenheight > 0) {
			// Integer division comes first: a 1920-pixel screen gives 19 * 3 = 57 pixels.
			int textSize = screenheight / 100 * 3;
			mYearWheel.setTextSize(textSize);
			mMonthWheel.setTextSize(textSize);
			mDayWheel.setTextSize(textSize);
			mHourWheel.setTextSize(textSize);
			mMinuteWheel.setTextSize(textSize);
		}
	}

	private void updateDays() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		// clear() drops the current time that getInstance filled in; Calendar months are
		// zero-based like the month wheel's index.
		calendar.set(START_YEAR + mYearWheel.getCurrentItem(), mMonthWheel.getCurrentItem(), 1);
		int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// The new adapter keeps the day index when it fits and clamps it otherwise, so day 31
		// becomes the 30th in a 30-day month.
		mDayWheel.setAdapter(new NumericWheelAdapter(1, days, "%02d"));
	}

	public String getTime() {
		// Indexes are turned back into values: the year adds START_YEAR, and month and day add 1.
		String date = String.format(Locale.US, "%d-%02d-%02d", START_YEAR + mYearWheel.getCurrentItem(),
				mMonthWheel.getCurrentItem() + 1, mDayWheel.getCurrentItem() + 1);
		String time = String.format(Locale.US, "%02d:%02d", mHourWheel.getCurrentItem(), mMinuteWheel.getCurrentItem());
		if (mShowDate) {
			return mShowTime ? date + " " + time : date;
		}
		return time;
	}

	/**
	 * Whole numbers from min to max, formatted with the given pattern.
	 */
	private static final class NumericWheelAdapter implements WheelAdapter {
		private final int mMin;
		private final int mMax;
		private final String mFormat;

		NumericWheelAdapter(int min, int max, String format) {
			mMin = min;
			mMax = max;
			mFormat = format;
		}

		@Override
		public String getItem(int index) {
			// Out-of-range indexes give null, which WheelView.onDraw skips.
			if (index < 0 || index >= getItemsCount()) {
				return null;
			}
			return String.format(Locale.US, mFormat, mMin + index);
		}

		@Override
		public int getItemsCount() {
			// Both bounds are included, so 1 to 12 gives 12 items.
			return mMax - mMin + 1;
		}

		@Override
		public int getMaximumLength() {
			// The longer bound written as plain digits, e.g. 4 for 1900 to 2100.
			return Math.max(String.valueOf(mMax).length(), String.valueOf(mMin).length());
		}
	}
}
