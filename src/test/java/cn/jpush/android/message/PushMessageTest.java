/*
 * Checks how a PushMessage reads its settings, how display chooses between broadcasting to the
 * app, sending a report or doing nothing, how a notification shows its text, and how message keys
 * compare. Each display test builds a message and calls display. It then waits for the task
 * threads with joinTasks before reading the broadcasts the shadow application recorded and the
 * report lines PushMessageHandlerTest collects.
 */
package cn.jpush.android.message;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import cn.jpush.android.api.NotificationHelper;

import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
	private final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Runs before any message is displayed; the tests later compare
		// PushMessageHandlerTest.reports() against exact lists.
		PushMessageHandlerTest.queueReports();
	}

	// display runs its task on a thread of its own
	private static void joinTasks() throws InterruptedException {
		// getAllStackTraces lists only live threads, so a task that has already ended is skipped,
		// and each running one is waited on for at most ten seconds before the assertions read its
		// results.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof ShowMessageTask || t instanceof SendMessageTask) {
				t.join(10000);
			}
		}
	}

	private PushMessage message() {
		// The app key and id show up in the report lines, as "action k 995" and "msg_status m
		// 1018", so the tests can tell which field a report carries.
		PushMessage m = new PushMessage();
		m.appKey = "k";
		m.messageId = "m";
		return m;
	}

	@Test
	public void pushMessageIsHandedToTheApp() throws Exception {
		PushMessage m = message();
		// The settings' child object sits under a hidden (empty) key: parseExtra stops there
		assertFalse(m.parseExtra(context, new JSONObject("{\"\": 0}")));
		assertEquals("0", m.title);
		assertEquals("0", m.description);
		assertEquals(0, m.displayMode);
		assertFalse(m.isPlaySound);
		assertNull(m.config.name);
		assertSame(m, m.config.message);
		m.display(context);
		joinTasks();
		assertEquals("m", shadowOf(context).getBroadcastIntents().get(0).getStringExtra(""));
		assertEquals(asList("msg_status m 1018", "action k 995"), PushMessageHandlerTest.reports());
	}

	@Test
	public void displayRules() throws Exception {
		// The target app is installed and the message is not urgent: 997, nothing shown
		PushMessage m = message();
		// Naming this app's own package marks the target as installed, and parseExtra then sets
		// display mode 1 with no urgency.
		m.parseExtra(context, new JSONObject().put("", context.getPackageName()));
		assertFalse(m.isUrgent);
		assertEquals(1, m.displayMode);
		m.display(context);
		// Urgent for an installed app: 998
		m.isUrgent = true;
		m.displayMode = 0;
		m.display(context);
		joinTasks();
		// An unknown display mode: nothing
		m.displayMode = 2;
		m.display(context);
		joinTasks();
		// Of the three display calls only the urgent one broadcast, so a single intent was
		// recorded.
		assertEquals(1, shadowOf(context).getBroadcastIntents().size());
		assertEquals(asList("action k 997", "msg_status m 1018", "action k 998"), PushMessageHandlerTest.reports());
	}

	@Test
	public void notificationShowsTitleAndText() {
		PushMessage m = message();
		m.title = "Title";
		// The surrounding spaces are trimmed, so the notification text reads "Text".
		m.description = " Text ";
		NotificationHelper.showNotification(context, m);
		Notification n = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Text", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void messageKeysMatchOnIdAndKey() {
		PushMessage a = new PushMessage();
		CustomMessage b = new CustomMessage();
		// No id: no match, not even with itself
		assertNotEquals(a.getKey(), a.getKey());
		a.appKey = "k";
		b.appKey = "k";
		assertEquals(a.getKey(), b.getKey());
		a.msgKey = "x";
		assertNotEquals(a.getKey(), b.getKey());
		b.msgKey = "x";
		assertEquals(a.getKey(), b.getKey());
		assertTrue(new HashSet<>(asList(a.getKey())).contains(b.getKey()));
		// An empty msgKey and a null one count as the same, and the HashSet lookup shows that
		// their hash codes agree as well.
		a.msgKey = "";
		b.msgKey = null;
		assertTrue(new HashSet<>(asList(a.getKey())).contains(b.getKey()));
		a.msgKey = "x";
		b.msgKey = "y";
		assertNotEquals(a.getKey(), b.getKey());
		assertFalse(a.getKey().equals("kx"));
		// The separators are hidden (empty): id and key run together
		assertEquals("kx", a.getKey().toString());
	}
}
