/*
 * Checks strings against a date pattern with strict parsing.
 */
package com.telvevex.supercanteen.common.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 日期格式判断
 */
public class JudgeDate {

	/**
	 * True when the whole value is a valid date in the given pattern.
	 */
	public static boolean isDate(String value, String pattern) {
		if (value == null || value.length() == 0 || pattern == null) {
			return false;
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
		// Strict parsing rejects values such as February 30 instead of rolling them into the next
		// month.
		format.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		// The index check rejects a valid date that is followed by extra characters.
		return format.parse(value, position) != null && position.getIndex() == value.length();
	}
}
