/*
 * Reads, writes and removes typed values in the app's default shared preferences, limited to
 * String, Boolean and Long. Every write and removal is committed synchronously before the method
 * returns.
 */
package com.alrodor.android.taximeter.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtils {

	/**
	 * A missing key reads as null for String, false for Boolean and 0 for Long. Any other expected
	 * type returns null without reading the preferences.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T get(Context context, String key, Class<T> expectedType){
		if(String.class.equals(expectedType)){
			return (T) getSharedPreferences(context).getString(key, null);
		}
		if(Boolean.class.equals(expectedType)){
			return (T) Boolean.valueOf(getSharedPreferences(context).getBoolean(key, false));
		}
		if(Long.class.equals(expectedType)){
			return (T) Long.valueOf(getSharedPreferences(context).getLong(key, 0));
		}
		return null;
	}
	
	private static SharedPreferences getSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public static void remove(Context context, String key) {
		getSharedPreferences(context).edit().
			remove(key).
			commit();
	}

	public static <T> void put(Context context, String key, T value){
		SharedPreferences.Editor editor = null;
		// Values of other types, including null, are dropped silently, which also guarantees
		// editor is set before the commit below.
		if(!(value instanceof String || value instanceof Boolean || value instanceof Long)){
			return;
		}
		if(value instanceof String){
			editor = getSharedPreferences(context).edit().putString(key, (String) value);
		}
		else if(value instanceof Boolean){
			editor = getSharedPreferences(context).edit().putBoolean(key, (Boolean) value);
		}
		else if(value instanceof Long){
			editor = getSharedPreferences(context).edit().putLong(key, (Long) value);
		}
		editor.commit();
	}
}
