/*
 * Reads and writes strings and one short value in the library's private preferences file; each
 * call opens the file by name, and writes commit synchronously.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's own shared preferences.
 */
public final class PreferenceStore {
	static final String NAME = "cn.jpush.android.preferences";
	static final String SHORT_KEY = "short";

	private static SharedPreferences get(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key, String defaultValue) {
		return get(context).getString(key, defaultValue);
	}

	public static void putString(Context context, String key, String value) {
		get(context).edit().putString(key, value).commit();
	}

	public static short getShort(Context context) {
		// Stored as an int and narrowed, so a stored 70000 comes back as 4464; with none stored it
		// is 0.
		return (short) get(context).getInt(SHORT_KEY, 0);
	}
}
