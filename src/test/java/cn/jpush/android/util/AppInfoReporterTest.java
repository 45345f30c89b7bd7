/*
 * Checks that AppInfoReporter.report queues the app's info and then a report cached in shared
 * preferences, removes that cached report, and does not queue the same info a second time. The
 * static _last_sent_info field is cleared before each test, so info sent by an earlier test does
 * not count as already sent.
 */
package cn.jpush.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import java.lang.reflect.Field;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInfoReporterTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void forgetTheLastSentInfo() throws Exception {
		Field lastSent = AppInfoReporter.class.getDeclaredField("_last_sent_info");
		lastSent.setAccessible(true);
		// The field is static, so set(null, null) clears it for the whole class.
		lastSent.set(null, null);
	}

	@Test
	public void reportQueuesChangedInfoAndTheCachedReport() throws Exception {
		SharedPreferences reports = context.getSharedPreferences("cn.jpush.android.api.ReportCache", Context.MODE_PRIVATE);
		reports.edit().putString("report", "{\"x\":1}").commit();
		// This is taken before report so that the uploads land in this array; drain then waits for
		// them on JsonCache's executor.
		JSONArray entries = JsonCacheTest.cachedEntries();

		AppInfoReporter.report(context);
		JsonCacheTest.drain();
		assertEquals(2, entries.length()); // the app's info, then the cached report
		assertEquals(1, entries.getJSONObject(1).getInt("x"));
		assertFalse(reports.contains("report"));

		AppInfoReporter.report(context); // unchanged info is not queued again
		JsonCacheTest.drain();
		assertEquals(2, entries.length());
	}
}
