/*
 * Decides whether a string is a mobile number. It first tries fixed three-digit prefixes plus
 * eight digits, then four-digit prefixes starting with 17 plus seven digits, then any eleven
 * digits.
 */
package com.telvevex.supercanteen.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 手机号校验
 * <p>
 * 支持移动/联通/电信手机号段
 * <p>
 * 支持虚拟运营商手机号
 *
 */
public class PatternUtils {
	// 移动：134/135/136/137/138/139/150/151/157/158/159/182/187/188
	private static final String MOBILE_SEGMENT_PATTERN = "(?:13[456789]|15[01789]|18[278])";
	// 联通：130/131/132/155/156/185/186
	private static final String UNION_SEGMENT_PATTERN = "(?:13[012]|15[256]|18[56])";
	// 电信：133/134/153/180/181/183/184/189
	private static final String TELECOM_SEGMENT_PATTERN = "(?:13[3|4]|153|18[01349])";

	/**
	 * matches() needs the whole string, so "13812345678" passes but a twelve-digit string or one
	 * with spaces fails.
	 */
	private static final String TELEPHONE_SEGMENT_PATTERN_STR_1 = "(?:" + MOBILE_SEGMENT_PATTERN + "|"
			+ UNION_SEGMENT_PATTERN + "|" + TELECOM_SEGMENT_PATTERN + ")\\d{8}";
	private static final Pattern TELEPHONE_SEGMENT_PATTERN_1 = Pattern.compile(TELEPHONE_SEGMENT_PATTERN_STR_1);

	// 移动虚拟运营商：1705
	private static final String VIRTUAL_MOBILE_SEGMENT_PATTERN = "(?:1705)";
	// 联通虚拟运营商：1709
	private static final String VIRTUAL_UNION_SEGMENT_PATTERN = "(?:1709)";
	// 电信虚拟运营商：1700-1799
	private static final String VIRTUAL_TELECOM_SEGMENT_PATTERN = "(?:17\\d{2})";
	/**
	 * Four plus seven digits also makes eleven, e.g. "17051234567".
	 */
	private static final String TELEPHONE_SEGMENT_PATTERN_STR_2 = "(?:" + VIRTUAL_MOBILE_SEGMENT_PATTERN + "|"
			+ VIRTUAL_UNION_SEGMENT_PATTERN + "|" + VIRTUAL_TELECOM_SEGMENT_PATTERN + ")\\d{7}";
	private static final Pattern TELEPHONE_SEGMENT_PATTERN_2 = Pattern.compile(TELEPHONE_SEGMENT_PATTERN_STR_2);

	/**
	 * The Matchers are built once and reset on each call. A Matcher holds state and is not
	 * thread-safe, which is why their use sits inside the class lock.
	 */
	private static final Matcher TELEPHONE_SEGMENT_MATCHER_1 = TELEPHONE_SEGMENT_PATTERN_1.matcher("");
	private static final Matcher TELEPHONE_SEGMENT_MATCHER_2 = TELEPHONE_SEGMENT_PATTERN_2.matcher("");

	public static boolean isValidMsisdn(String phoneNum) {
		boolean isValid = true;
		synchronized (PatternUtils.class) {
			TELEPHONE_SEGMENT_MATCHER_1.reset(phoneNum);
			isValid = TELEPHONE_SEGMENT_MATCHER_1.matches();
			if (!isValid) {
				TELEPHONE_SEGMENT_MATCHER_2.reset(phoneNum);
				isValid = TELEPHONE_SEGMENT_MATCHER_2.matches();
			}
		}
		// Fall back to accepting any 11-digit number
		if (!isValid) {
			// So "12345678901", which fits no prefix above, is still accepted.
			isValid = phoneNum.matches("^\\d{11}$");
		}
		return isValid;
	}
}
