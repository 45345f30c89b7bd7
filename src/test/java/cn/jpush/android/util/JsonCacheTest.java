/*
 * Tests JsonCache: save passes an entry to an upload task on the single-thread executor, trimCache
 * drops the cached JSON only at the larger of two sizes, and encode gives URL-safe Base64. drain
 * and cachedEntries are shared with the other tests in this package, which read uploads through
 * the array that cachedEntries installs.
 */
package cn.jpush.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsonCacheTest {
	private final Context context = RuntimeEnvironment.getApplication();

	// Waits until the uploads queued on JsonCache's single-thread executor have run
	public static void drain() throws Exception {
		// An empty task is submitted and waited on; since the executor has one thread, every task
		// queued before it has finished when it completes.
		Field executor = JsonCache.class.getDeclaredField("executor");
		executor.setAccessible(true);
		((ExecutorService) executor.get(null)).submit(() -> { }).get(10, TimeUnit.SECONDS);
	}

	// Gives JsonCache an empty list of cached entries, which uploads add to
	public static JSONArray cachedEntries() throws Exception {
		// Draining first stops a pending upload from an earlier test from writing into the new
		// array.
		drain();
		JSONArray entries = new JSONArray();
		// JsonCache keeps its entries under strings[1], so uploads append to this array.
		JsonCache.cachedJson = new JSONObject().put(JsonCache.strings[1], entries);
		return entries;
	}

	@Test
	public void saveHandsTheEntryToAnUploadTask() throws Exception {
		JSONArray entries = cachedEntries();
		JsonCache.save(context, new JSONObject().put("n", 1));
		drain();
		assertEquals(1, entries.length());
		assertEquals(1, entries.getJSONObject(0).getInt("n"));
	}

	@Test
	public void trimCacheClearsTheCacheOnlyForAnEntryThatFillsIt() throws Exception {
		JSONArray entries = cachedEntries();
		JSONObject cache = JsonCache.cachedJson;
		entries.put(new JSONObject().put("n", 1));
		JsonCache.trimCache(context, 100);
		assertSame(cache, JsonCache.cachedJson);
		assertEquals(1, entries.length());
		// A size of 100 leaves the cache and its entry untouched, while 204800 sets cachedJson to
		// null.
		JsonCache.trimCache(context, 204800);
		assertNull(JsonCache.cachedJson);
	}

	@Test
	public void encodeIsUrlSafeBase64WithoutLineBreaks() {
		// "ab?>" is the bytes 61 62 3F 3E; standard Base64 gives "YWI/Pg==", and the URL-safe
		// alphabet turns "/" into "_".
		assertEquals("YWI_Pg==", JsonCache.encode("ab?>"));
	}
}
