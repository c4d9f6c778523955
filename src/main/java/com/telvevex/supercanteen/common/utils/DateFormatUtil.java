/*
 * Formats and parses dates with one cached SimpleDateFormat per pattern string, locking each
 * formatter while it is used because a shared instance is not thread-safe; a failed parse is
 * logged and returns the current time.
 */
package com.telvevex.supercanteen.common.utils;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

//Make the SimpleDateFormat usable(thread-safe) by syhchronize the formatter object.
public class DateFormatUtil {

	private final static Map<String, SimpleDateFormat> sFormatterMap = new HashMap<String, SimpleDateFormat>(
			4);

	public final static String formatDate(String format, Date date) {
		SimpleDateFormat formatter = formatterForFormat(format);
		String formatDate = null;
		synchronized (formatter) {
			formatDate = formatter.format(date);
		}
		return formatDate;
	}

	/**
	 * Callers cannot tell a failed parse from the current moment, since both come back as a Date
	 * near now.
	 */
	public final static Date parseDate(String format, String date) {
		SimpleDateFormat formatter = formatterForFormat(format);
		Date parsedDate = null;
		synchronized (formatter) {
			try {
				parsedDate = formatter.parse(date);
			} catch (ParseException e) {
				e.printStackTrace();
				Log.e("DateFormatUtil", String.format(
						"parse date failed, format=%s, date=%s", format, date));
				// Return current date
				parsedDate = new Date();
			}
		}
		return parsedDate;
	}

	private final static SimpleDateFormat formatterForFormat(String format) {
		// Only a miss takes the map lock and checks again, so two threads racing on a new pattern
		// still end up sharing one formatter.
		SimpleDateFormat formatter = sFormatterMap.get(format);
		if (formatter == null) {
			synchronized (sFormatterMap) {
				if ((formatter = sFormatterMap.get(format)) == null) {
					formatter = new SimpleDateFormat(format);
					sFormatterMap.put(format, formatter);
				}
			}
		}
		return formatter;
	}
}
