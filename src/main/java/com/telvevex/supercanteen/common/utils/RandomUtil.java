/*
 * Builds a random string from a UUID with its dashes removed, 32 hex characters, with the device's
 * ANDROID_ID in front when there is one.
 */
package com.telvevex.supercanteen.common.utils;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * 随机串生成
 */
public class RandomUtil {

	/**
	 * A new random string on each call, prefixed with the device's ANDROID_ID when it has one.
	 */
	public static String randomDeviceString(Context context) {
		String random = UUID.randomUUID().toString().replace("-", "");
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// When ANDROID_ID is null, only the 32-character UUID part is returned.
		return androidId != null ? androidId + random : random;
	}
}
