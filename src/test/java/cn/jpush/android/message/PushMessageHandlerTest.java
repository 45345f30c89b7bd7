package cn.jpush.android.message;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import cn.jpush.android.util.JsonCacheTest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The message keys are all "" while the string tables are empty, so the JSON below uses "".
@RunWith(RobolectricTestRunner.class)
public class PushMessageHandlerTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private static JSONArray queued;

	// Reports queue on JsonCache's executor; its upload appends them to the cached list under "" first
	@Before
	public void setUp() throws Exception {
		queueReports();
	}

	static void queueReports() throws Exception {
		queued = JsonCacheTest.cachedEntries();
	}

	static List<String> reports() throws Exception {
		JsonCacheTest.drain();
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < queued.length(); i++) {
			JSONObject r = queued.getJSONObject(i);
			list.add(r.getString("type") + " " + r.optString("msg_id") + " " + r.getInt("result"));
		}
		return list;
	}

	@Test
	public void parseMessageReadsThePushedJson() {
		NotificationMessage n = PushMessageHandler.parseMessage(context, "{\"\": 1}", "video", "layout");
		assertEquals("1", n.appKey);
		assertEquals(1, n.messageType);
		assertTrue(n.connectionEnabled);
		assertEquals(1, n.bigPushDuration);
		assertEquals("1", n.title);
		assertEquals("1", n.text);
		assertEquals("1", n.extraContent);
		assertEquals("video", n.videoUrl);
		assertEquals("layout", n.layoutUrl);
		assertEquals(1, n.json.optInt(""));
	}

	@Test
	public void parseMessageRules() throws Exception {
		// No connection, no big-push duration; type 3 by default
		NotificationMessage n = PushMessageHandler.parseMessage(context, "{\"\": 0}", null, null);
		assertEquals(0, n.messageType);
		assertFalse(n.connectionEnabled);
		assertEquals(0, n.bigPushDuration);
		assertEquals(3, PushMessageHandler.parseMessage(context, "{}", null, null).messageType);
		// Empty text or bad JSON: no message, a 996 report each
		assertNull(PushMessageHandler.parseMessage(context, "", null, null));
		assertNull(PushMessageHandler.parseMessage(context, null, null, null));
		assertNull(PushMessageHandler.parseMessage(context, "{bad", null, null));
		assertEquals(asList("msg_status  996", "msg_status  996", "msg_status  996"), reports());
		assertThrows(IllegalArgumentException.class, () -> PushMessageHandler.parseMessage(null, "{}", null, null));
	}

	@Test
	public void dispatchReportsWhatItCannotShow() throws Exception {
		// Type 2 with a jump url that is no url; an unknown type
		NotificationMessage n = PushMessageHandler.parseMessage(context, "{\"\": 2}", null, null);
		PushMessageHandler.dispatch(context, n);
		n.messageType = 5;
		PushMessageHandler.dispatch(context, n);
		PushMessageHandler.handleNotification(context, "{\"\": 2}");
		PushMessageHandler.handleNotification(context, "{bad");
		// Empty text and other types end quietly
		PushMessageHandler.handleNotification(context, "");
		PushMessageHandler.handleNotification(context, "{\"\": 7}");
		assertEquals(asList("msg_status 2 996", "msg_status 2 996", "msg_status 2 996", "msg_status  996"), reports());
		assertFalse(PushMessageHandler.isValid(null));
		assertFalse(PushMessageHandler.isValid("no url"));
		assertThrows(IllegalArgumentException.class, () -> PushMessageHandler.dispatch(null, n));
		assertThrows(IllegalArgumentException.class, () -> PushMessageHandler.handleNotification(null, "{}"));
	}

	@Test
	public void inAppMessagesParseAndShow() throws Exception {
		// What dispatch makes for target ways 0 and 2/3, parsed and shown
		JSONObject actions = new JSONObject().put("", new JSONObject().put("", new JSONArray().put("a.png")));
		CustomMessage custom = new CustomMessage();
		custom.appKey = "k";
		custom.messageId = "m";
		assertFalse(custom.parseJson(context, actions));
		assertEquals(asList("a.png"), custom.resourceUrls);
		assertTrue(custom.autoOpen);
		assertEquals(actions.getJSONObject("").toString(), custom.contentText);
		custom.display(context);
		Intent sent = shadowOf(context).getBroadcastIntents().get(0);
		// Its extras share the one hidden (empty) key, so the last, the message id, is what is left
		assertEquals("m", sent.getStringExtra(""));
		assertTrue(sent.hasCategory(context.getPackageName()));

		WebMessage web = new RichMessage();
		web.display(context);
		Intent started = shadowOf(context).getNextStartedActivity();
		assertTrue(started.hasCategory(context.getPackageName()));
		assertSame(web, started.getSerializableExtra(""));

		// No detail text, or a resource list that is no list: false and a 996 report each
		assertFalse(custom.parseJson(context, new JSONObject()));
		assertFalse(web.parseJson(context, new JSONObject().put("", new JSONObject().put("", 5))));
		assertEquals(asList("msg_status m 1018", "action k 996", "action  996"), reports());
	}
}
