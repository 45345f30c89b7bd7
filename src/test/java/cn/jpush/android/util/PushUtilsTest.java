/*
 * Exercises the PushUtils helpers group by group: device id creation and lookup, device and app
 * info strings, message broadcasts, signed notifications, quiet-hour checks against a pinned
 * clock, wake lock release, activity launches, and the JSON and byte helpers. Each setting is
 * written with PreferenceStore.putString just before the call that reads it. tearDown restores the
 * default time zone and the WakeLockManager's lock, which outlive a test.
 */
package cn.jpush.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.DisplayMetrics;

import cn.jpush.android.message.CustomMessage;
import cn.jpush.android.service.WakeLockManager;

import java.io.File;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The library's preference keys and JSON keys are all "" while its string table is empty,
// so the tests store their settings under "" as the code reads them now.
@RunWith(RobolectricTestRunner.class)
public class PushUtilsTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
		// The manager is a singleton, so without this a lock set by one test would still be there
		// in the next.
		WakeLockManager.getInstance().setWakeLock(null);
	}

	// Pins the default time zone so that the clock reads Wednesday 12:12:30 for the next 45 minutes
	private static void pinClockToWednesdayNoon() {
		long week = 7 * 24 * 3600 * 1000L;
		long wednesday = 1704283950000L; // 2024-01-03 12:12:30 UTC, a Wednesday
		// floorMod keeps the offset between zero and one week, and a week of 604,800,000 ms fits
		// an int. Weekdays repeat every seven days from the epoch, so now plus the offset lands on
		// the reference weekday and time. For example, if now is exactly one day past it, the
		// offset is six days and the local clock reads Wednesday 12:12:30.
		int offset = (int) Math.floorMod(wednesday - System.currentTimeMillis(), week);
		TimeZone.setDefault(new SimpleTimeZone(offset, "pinned"));
	}

	@Test
	public void deviceIdentityIsCreatedOnceAndResolvedFromStore() {
		String id = PushUtils.getOrCreateId(context);
		// UUID.fromString throws if the new id is not a UUID, which fails the test.
		UUID.fromString(id);
		assertEquals(id, PushUtils.getOrCreateId(context));

		PreferenceStore.putString(context, "", "0123456789ab");
		// A stored twelve-character id is taken as it is, and idSource records that it came from
		// the store.
		assertEquals("0123456789ab", PushUtils.resolveIdentifier(context));
		assertEquals(IdSource.STORED.ordinal(), PushUtils.idSource);
	}

	@Test
	public void idRules() {
		// A stored id too short to be valid is replaced, and the new one is stored
		PreferenceStore.putString(context, "", "short");
		String id = PushUtils.getOrCreateId(context);
		assertNotEquals("short", id);
		assertEquals(id, PreferenceStore.getString(context, "", null));
		// No empty id is stored
		PushUtils.storeDeviceId(context, "");
		PushUtils.storeDeviceId(context, null);
		assertEquals(id, PreferenceStore.getString(context, "", null));
	}

	@Test
	public void deviceAndAppInfo() throws Exception {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Width and height are joined with no separator, so a 320 by 470 screen reads "320470".
		String screen = metrics.widthPixels + "" + metrics.heightPixels;
		assertEquals(screen, PushUtils.getScreenSize(context));
		String info = PushUtils.buildDeviceInfo(context, "channel-x");
		// Release and SDK level also run together: release "13" with SDK 33 starts the string
		// "1333".
		assertTrue(info, info.startsWith(Build.VERSION.RELEASE + Build.VERSION.SDK_INT));
		assertTrue(info, info.contains(Build.MODEL) && info.contains("channel-x") && info.endsWith(screen));

		JSONArray apps = PushUtils.getInstalledAppsJson(context);
		assertEquals(context.getPackageManager().getInstalledPackages(0).size(), apps.length());
		assertEquals(1, apps.getJSONObject(0).getInt("")); // the manifest's versionCode

		assertTrue(PushUtils.hasApplication(context, context.getPackageName()));
		assertFalse(PushUtils.hasApplication(context, "no.such.app"));
		assertTrue(PushUtils.hasPermission(context, android.Manifest.permission.INTERNET));
		assertFalse(PushUtils.hasPermission(context, android.Manifest.permission.CAMERA));
	}

	@Test
	public void messageBroadcastReachesTheAppPackage() throws Exception {
		CustomMessage message = new CustomMessage();
		message.messageId = "42";
		message.message = "hello";
		message.appPackage = context.getPackageName();
		PushUtils.sendMessageBroadcast(context, message);
		// The same message goes out again with rich content set, so the second broadcast's last
		// extra is the rich text instead of the id.
		message.richContent = "<b>rich</b>";
		PushUtils.sendMessageBroadcast(context, message);
		// The status report goes to JsonCache's single-thread executor: wait until it has run
		JsonCacheTest.drain();

		List<Intent> sent = shadowOf(context).getBroadcastIntents();
		assertEquals(2, sent.size());
		assertTrue(sent.get(0).hasCategory(context.getPackageName()));
		// Every extra has the key "": the last one put wins
		assertEquals("42", sent.get(0).getStringExtra(""));
		assertEquals("<b>rich</b>", sent.get(1).getStringExtra(""));
	}

	@Test
	public void unsignedAppGetsNoSignedNotification() {
		// The test app's signature does not pass verifySignature, and showSignedNotification then
		// posts nothing.
		assertFalse(PushUtils.verifySignature(context));
		PushUtils.showSignedNotification(context, "text", "extra");
		assertEquals(0, shadowOf(context.getSystemService(NotificationManager.class)).size());
	}

	@Test
	public void quietHoursMatchTheClock() {
		pinClockToWednesdayNoon();
		// The window's four fields share the key "": 12:12 to 12:12
		PreferenceStore.putString(context, "", "{\"\":12}");
		// The pinned clock at 12:12:30 counts as inside the window from 12:12 to 12:12.
		assertTrue(PushUtils.isWithinTimeWindow(context));
		// Day digit 3 is Wednesday
		PreferenceStore.putString(context, "", "31");
		assertTrue(PushUtils.isInSilentTime(context));
	}

	@Test
	public void quietHoursRules() {
		pinClockToWednesdayNoon();
		// With no window and no silent setting stored, both checks answer false.
		assertFalse(PushUtils.isWithinTimeWindow(context));
		assertFalse(PushUtils.isInSilentTime(context));
		// A value of 11 gives 11:11 to 11:11, which misses 12:12; 24, -1 and text that is not JSON
		// are rejected too; each answers false.
		for (String window : new String[] {"{\"\":11}", "{\"\":24}", "{\"\":-1}", "not json"}) {
			PreferenceStore.putString(context, "", window);
			assertFalse(window, PushUtils.isWithinTimeWindow(context));
		}
		PreferenceStore.putString(context, "", "21");
		// Day digit 2 is not the pinned Wednesday, so this setting is not silent now.
		assertFalse(PushUtils.isInSilentTime(context));
		// A setting it cannot read counts as silent
		PreferenceStore.putString(context, "", "x");
		assertTrue(PushUtils.isInSilentTime(context));
	}

	@Test
	public void heldWakeLockIsReleased() {
		PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "test:lock");
		lock.acquire();
		WakeLockManager.getInstance().setWakeLock(lock);
		PushUtils.releaseWakeLock();
		assertFalse(lock.isHeld());
	}

	@Test
	public void launchHelpersStartActivities() {
		// With no class name given, the package's launcher activity is started.
		assertTrue(PushUtils.startActivityByName(context, context.getPackageName(), null));
		Intent launch = shadowOf(context).getNextStartedActivity();
		assertEquals("com.mitanor.goodlucky.GoodLucky", launch.getComponent().getClassName());
		// The flags are exactly NEW_TASK, which Android requires when an activity is started from
		// an application context rather than from an activity.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launch.getFlags());

		File apk = new File(context.getCacheDir(), "update.apk");
		// The file need not exist, because the install intent only carries its file Uri.
		PushUtils.installApk(context, apk.getPath());
		Intent install = shadowOf(context).getNextStartedActivity();
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags());
	}

	@Test
	public void startActivityByNameRules() {
		assertFalse(PushUtils.startActivityByName(context, "", "a.B"));
		assertFalse(PushUtils.startActivityByName(context, "no.such.app", null));
		// An app not installed is started by the class name given
		assertTrue(PushUtils.startActivityByName(context, "no.such.app", "no.such.app.Main"));
		assertEquals("no.such.app.Main", shadowOf(context).getNextStartedActivity().getComponent().getClassName());
		// No activity answers the launch intent: nothing is started
		PushUtils.launchMainActivity(context);
		assertNull(shadowOf(context).getNextStartedActivity());
	}

	@Test
	public void payloadsAndBytes() throws Exception {
		// A null or an empty array gives no payload at all.
		assertNull(PushUtils.buildJsonPayload("s", null));
		assertNull(PushUtils.buildJsonPayload("s", new JSONArray()));
		long before = System.currentTimeMillis() / 1000L;
		JSONObject payload = PushUtils.buildJsonPayload("s", new JSONArray().put(1));
		// The three fields share the key "": the time in seconds is put last
		long time = payload.getLong("");
		assertTrue(time >= before && time <= System.currentTimeMillis() / 1000L);

		byte[] header = {0x12, (byte) 0x80, 0, (byte) 0xF0, 0, 0};
		// The command type is the unsigned fourth byte, 0xF0 = 240. bytesToInt joins the first two
		// bytes big-endian, 0x12 then 0x80, into 0x1280.
		assertEquals(240, PushUtils.getCommandType(header));
		assertEquals(0x1280, PushUtils.bytesToInt(header));
		// A five-byte array gives -1 for the type, while bytesToInt reads its zero bytes as 0.
		assertEquals(-1, PushUtils.getCommandType(new byte[5]));
		assertEquals(0, PushUtils.bytesToInt(new byte[5]));
		// The byte is masked to its low eight bits, so -1 becomes 255.
		assertEquals(255, PushUtils.toUnsigned((byte) -1));
		float density = context.getResources().getDisplayMetrics().density;
		// The result is truncated: at density 1.5, 24 dp is 36 px, and at 1.3 it would be 31.2,
		// cut to 31.
		assertEquals((int) (density * 24f), PushUtils.dpToPx(context, 24f));
	}
}
