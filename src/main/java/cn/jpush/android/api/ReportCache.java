/*
 * Reads and clears one JSON report kept as text in a private preferences file; one shared instance
 * serves reads, while clearing is static.
 */
package cn.jpush.android.api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A report kept in preferences until AppInfoReporter sends it with the app's info.
 */
public final class ReportCache {
	static final String PREFERENCES = "cn.jpush.android.api.ReportCache";
	static final String REPORT = "report";
	private static final ReportCache instance = new ReportCache();

	public static ReportCache getInstance() {
		return instance;
	}

	public JSONObject getReport(Context context) {
		String report = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(REPORT, null);
		try {
			// No stored text gives null, and text that fails to parse also gives null below, so
			// callers handle one empty case.
			return report == null ? null : new JSONObject(report);
		} catch (JSONException e) {
			return null;
		}
	}

	public static void clearReport(Context context) {
		// commit writes synchronously, so the report is gone once this returns.
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove(REPORT).commit();
	}
}
