/*
 * Splits a payment result string into its key parts and keeps the resultStatus and result values;
 * memo is skipped, and an empty input leaves both values null.
 */
package com.telvevex.supercanteen.common.alipay;

import android.text.TextUtils;

/**
 * 支付宝支付结果，解析形如 resultStatus={9000};memo={...};result={...} 的结果串
 */
public class PayResult {

	private String mResultStatus;
	private String mResult;

	public PayResult(String rawResult) {
		if (TextUtils.isEmpty(rawResult)) {
			return;
		}
		// Split only before a known key, since the result part may itself hold ';'.
		String[] parts = rawResult.split(";(?=(resultStatus|memo|result)=\\{)");
		for (String part : parts) {
			if (part.startsWith("resultStatus=")) {
				mResultStatus = getValue(part, "resultStatus");
			} else if (part.startsWith("result=")) {
				mResult = getValue(part, "result");
			}
		}
	}

	private static String getValue(String content, String key) {
		String prefix = key + "={";
		// Takes the text between "key={" and the last '}', e.g. "resultStatus={9000}" gives
		// "9000"; when no '}' comes after the prefix, everything after "key=" is returned instead.
		int end = content.lastIndexOf("}");
		if (end < prefix.length()) {
			return content.substring(Math.min(content.length(), key.length() + 1));
		}
		return content.substring(prefix.length(), end);
	}

	public String getResultStatus() {
		return mResultStatus;
	}

	public String getResult() {
		return mResult;
	}
}
