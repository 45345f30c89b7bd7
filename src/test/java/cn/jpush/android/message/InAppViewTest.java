package cn.jpush.android.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import cn.jpush.android.ui.PushActivity;
import cn.jpush.android.util.PushUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InAppViewTest {
	private final Application context = RuntimeEnvironment.getApplication();

	// The first view of the given class (and shown, for buttons) under the given view
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private ActivityController<PushActivity> start(Intent intent) {
		intent.setComponent(new ComponentName(context, PushActivity.class));
		return Robolectric.buildActivity(PushActivity.class, intent).setup();
	}

	@Test
	public void pushActivityShowsTheMessagesPage() {
		WebMessage message = new WebMessage();
		message.htmlUrl = "file:///android_asset/message.html";
		ActivityController<PushActivity> controller = start(PushUtils.createPushIntent(context, message, false));
		Activity activity = controller.get();
		InAppView view = find(activity.findViewById(android.R.id.content), InAppView.class);
		WebView web = find(view, WebView.class);
		assertEquals(message.htmlUrl, shadowOf(web).getLastLoadedUrl());
		// The page's script interface goes by a hidden (empty) name
		assertNotNull(shadowOf(web).getJavascriptInterface(""));
		assertNotNull(shadowOf(web).getWebViewClient());
		// Only the confirm button is left, and it closes the activity
		find(view, Button.class).performClick();
		assertTrue(activity.isFinishing());
		controller.destroy();
		assertTrue(shadowOf(web).wasDestroyCalled());
	}

	@Test
	public void pushActivityRules() {
		// Without a page the view keeps its own layout; without a message the activity closes
		ActivityController<PushActivity> controller = start(PushUtils.createPushIntent(context, new WebMessage(), false));
		InAppView view = find(controller.get().findViewById(android.R.id.content), InAppView.class);
		assertNotNull(view);
		assertNull(find(view, WebView.class));
		controller.destroy();
		assertTrue(start(new Intent()).get().isFinishing());
		// A page from the network gets no script interface
		view = new InAppView(context, new WebMessage());
		view.showWebPage("https://example.com/page.html", false, false);
		assertNull(shadowOf(find(view, WebView.class)).getJavascriptInterface(""));
	}
}
