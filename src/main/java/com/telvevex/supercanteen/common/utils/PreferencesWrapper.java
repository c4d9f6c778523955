/*
 * Wraps the app's default SharedPreferences with typed getters and setters. Every instance uses
 * the same store, whatever context it was built from, and each setter commits before it returns.
 */
package com.telvevex.supercanteen.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 应用默认SharedPreferences的读写封装
 */
public class PreferencesWrapper {

	private final SharedPreferences mPreferences;

	public PreferencesWrapper(Context context) {
		// The application context keeps no activity alive and gives every caller the same default
		// file.
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	public boolean getPreferencesBooleanValue(String key, boolean defValue) {
		return mPreferences.getBoolean(key, defValue);
	}

	public void setPreferencesBooleanValue(String key, boolean value) {
		// commit writes to disk on the calling thread; its boolean result is dropped.
		mPreferences.edit().putBoolean(key, value).commit();
	}

	public int getPreferencesIntValue(String key, int defValue) {
		return mPreferences.getInt(key, defValue);
	}

	public void setPreferencesIntValue(String key, int value) {
		mPreferences.edit().putInt(key, value).commit();
	}

	public long getPreferencesLongValue(String key, long defValue) {
		// Returns defValue when the key is missing; a key stored with another type throws
		// ClassCastException.
		return mPreferences.getLong(key, defValue);
	}

	public void setPreferencesLongValue(String key, long value) {
		mPreferences.edit().putLong(key, value).commit();
	}

	/**
	 * Returns null when the key is not set.
	 */
	public String getPreferencesStringValue(String key) {
		return mPreferences.getString(key, null);
	}

	public String getPreferencesStringValue(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}

	public void setPreferencesStringValue(String key, String value) {
		mPreferences.edit().putString(key, value).commit();
	}
}
