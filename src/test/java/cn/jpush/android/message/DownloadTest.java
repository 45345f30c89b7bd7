/*
 * Checks that InAppMessage.downloadResources, given a message with no resource urls, returns null
 * and queues a report whose result is 1014.
 */
package cn.jpush.android.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import cn.jpush.android.util.JsonCacheTest;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Test
	public void downloadResourcesWithoutUrlsReportsTheFailure() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		JSONArray entries = JsonCacheTest.cachedEntries();
		CustomMessage message = new CustomMessage();
		message.appKey = "key";
		assertNull(InAppMessage.downloadResources(context, message));
		// Reports are queued on JsonCache's executor, so the test drains it before reading the
		// first cached entry.
		JsonCacheTest.drain();
		assertEquals(1014, entries.getJSONObject(0).getInt("result"));
	}
}
