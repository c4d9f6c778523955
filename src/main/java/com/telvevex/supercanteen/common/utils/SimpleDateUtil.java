/*
 * Classifies dates relative to the current time and builds display strings. Today shows the time
 * only, yesterday adds a prefix, the last six days show a weekday name, and anything else shows
 * the full date and time. Two static GregorianCalendar instances act as shared scratch state, and
 * callers lock one of them before changing it.
 */
package com.telvevex.supercanteen.common.utils;

import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 日期相关操作
 */
public class SimpleDateUtil {

    public static boolean isToday(Date date) {

        // Compares against the current day in the default time zone.
        return DateUtils.isToday(date.getTime());
    }

    public static boolean isYestoday(Date date) {
        return isNDaysBefore(date, 1);
    }

    public static boolean isBeforeYestoday(Date date) {
        return isNDaysBefore(date, 2);
    }

    /**
     * 获取用于显示的日期字符串
     * 
     * @param date
     *            Date
     */
    public static String getMalformedDateString(Date date) {
        String result;

        if (isToday(date)) {
            result = DateFormatUtil.formatDate("HH:mm", date);
        }
        else if (isYestoday(date)) {
            result = "昨天".concat(" ").concat(
                    DateFormatUtil.formatDate("HH:mm", date));
        }
        else if (!isWithinLastDays(date, 6)) {
            // A date seven or more days back, or in the future, gets the full date. A date from the
            // last six days falls through to a weekday name.
            result = DateFormatUtil.formatDate("yyyy-MM-dd HH:mm", date);
        }
        else {
            // Only dates two to six calendar days back reach this branch, because today and
            // yesterday are handled earlier.
            synchronized (mNowCalendar) {
                mNowCalendar.setTime(date);
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes
                // WEEK_STRINGS, which starts with Sunday.
                int weekIndex = mNowCalendar.get(Calendar.DAY_OF_WEEK);
                result = WEEK_STRINGS[weekIndex - 1].concat(" ").concat(
                        DateFormatUtil.formatDate("HH:mm", date));
            }
        }
        return result;
    }

    /**
     * Accepts dates from midnight number days ago up to now. For number 6 on a Friday at 15:00,
     * the window starts at the previous Saturday 00:00, and any future date fails the upper bound.
     */
    private static boolean isWithinLastDays(Date date, int number) {
        synchronized (mCalendar) {
            long now = System.currentTimeMillis();
            mCalendar.setTimeInMillis(now);
            mCalendar.set(Calendar.HOUR_OF_DAY, 0);
            mCalendar.set(Calendar.MINUTE, 0);
            mCalendar.set(Calendar.SECOND, 0);
            mCalendar.set(Calendar.MILLISECOND, 0);
            mCalendar.add(Calendar.DATE, -number);
            return date.getTime() >= mCalendar.getTimeInMillis() && date.getTime() <= now;
        }
    }

    /**
     * Steps the current time back number calendar days and compares year, month and day. At 00:30
     * on the first of a month, number 1 matches any time on the last day of the previous month.
     */
    public static boolean isNDaysBefore(Date date, int number) {
        synchronized (mCalendar) {
            mCalendar.setTimeInMillis(date.getTime());
            mNowCalendar.setTimeInMillis(System.currentTimeMillis());
            mNowCalendar.add(Calendar.DATE, -number);
            return mCalendar.get(Calendar.YEAR) == mNowCalendar
                    .get(Calendar.YEAR)
                    && mCalendar.get(Calendar.MONTH) == mNowCalendar
                            .get(Calendar.MONTH)
                    && mCalendar.get(Calendar.DATE) == mNowCalendar
                            .get(Calendar.DATE);
        }
    }

    /**
     * Scratch calendars shared by all callers; each use sets the time fresh under a lock.
     */
    private static final Calendar mCalendar;

    private static final Calendar mNowCalendar;

    private static final String[] WEEK_STRINGS = { "星期天", "星期一", "星期二", "星期三",
            "星期四", "星期五", "星期六" };

    static {
        mCalendar = new GregorianCalendar();
        mNowCalendar = new GregorianCalendar();
    }


}
