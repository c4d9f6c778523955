/*
 * Shows a dialog with wheel pickers for a date, a time or both, starting from an initial string,
 * and hands the chosen value to a listener. showDateWheelDialog inflates the layout and builds a
 * YMDWheel. It picks a parse pattern from the two flags and starts the wheels at the parsed value,
 * or at the current time when the string does not match. The listener is read only when Save is
 * tapped, so it can be set any time before that; if it is null, Save reports nothing.
 */
package com.telvevex.supercanteen.widget.wheelview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.utils.DateFormatUtil;
import com.telvevex.supercanteen.common.utils.JudgeDate;
import com.telvevex.supercanteen.widget.CustomAlertDialog;

import java.util.Calendar;

public class DateWheelPickupHelper {
	private Activity mContext;
	public DateWheelPickupHelper(Activity context) {
		this.mContext = context;
	}
	
	private OnDateSelectedListener mListener;
	
	public void setOnDateSelectedListener(final OnDateSelectedListener mListener) {
		this.mListener = mListener;
	}

	public void showDateWheelDialog(String initialDate, boolean showDate, boolean showTime) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View view = inflater.inflate(R.layout.wheel_date_picker, null);
		
		ScreenInfo screenInfo = new ScreenInfo(mContext);
		final YMDWheel wheelMain = new YMDWheel(view, showDate, showTime);
		wheelMain.screenheight = screenInfo.getHeight();
		Calendar calendar = Calendar.getInstance();
		// The end year is read from the calendar before it can be moved to the initial date, so it
		// is always the current year.
		wheelMain.setEndYear(calendar.get(Calendar.YEAR));
		
		String pattern;
		if (showDate) {
			if (showTime) {
				pattern = "yyyy-MM-dd HH:mm";
			} else {
				pattern = "yyyy-MM-dd";
			}
		} else {
			pattern = "HH:mm";
		}
		
		// When JudgeDate.isDate rejects initialDate for this pattern, such as "2020-01-05" while
		// showTime asks for "yyyy-MM-dd HH:mm", the calendar keeps the current date and time.
		if (JudgeDate.isDate(initialDate, pattern)) {
			calendar.setTime(DateFormatUtil.parseDate(pattern, initialDate));
		}
		
		int currYear = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so January is passed as 0.
		int currMonth = calendar.get(Calendar.MONTH);
		int currDay = calendar.get(Calendar.DAY_OF_MONTH);
		int currHour = calendar.get(Calendar.HOUR_OF_DAY);
		int currMinute = calendar.get(Calendar.MINUTE);
		wheelMain.initDateTimePicker(currYear, currMonth, currDay, currHour, currMinute);
		CustomAlertDialog dialog = new CustomAlertDialog(mContext).builder().
				setTitle(showDate ? "选择日期" : "选择时间").setView(view).
				setNegativeButton("取消", new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
					}
				});
		dialog.setPositiveButton("保存", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					// getTime is read when Save is tapped, so it reports whatever the wheels show
					// at that moment.
					mListener.onDateSelected(wheelMain.getTime());
				}
			}
		});
		dialog.show();
	}
	
	public interface OnDateSelectedListener {
		void onDateSelected(String value);
	}
}
