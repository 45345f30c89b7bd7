/*
 * Shows a push message in an InAppView: onCreate takes the message from the intent's extras,
 * closes at once without one, loads the message's page if it has one, and closes when the confirm
 * button is pressed; onDestroy frees the web view.
 */
package cn.jpush.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.jpush.android.message.InAppMessage;
import cn.jpush.android.message.InAppView;

/**
 * Shows the InAppView for the message that PushUtils.createPushIntent put in its intent.
 */
public class PushActivity extends Activity {
	private InAppView inAppView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InAppMessage message = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Every extra is checked, and a later InAppMessage overwrites an earlier one, so the
			// last in key order wins.
			for (String key : extras.keySet()) {
				if (extras.get(key) instanceof InAppMessage) {
					message = (InAppMessage) extras.get(key);
				}
			}
		}
		if (message == null) {
			// No view is built, so inAppView stays null, which onDestroy checks.
			finish();
			return;
		}
		inAppView = new InAppView(this, message);
		inAppView.setConfirmListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		// Without an html url the view keeps its own layout and no page loads.
		if (!TextUtils.isEmpty(message.htmlUrl)) {
			inAppView.showWebPage(message.htmlUrl, false, false);
		}
		setContentView(inAppView);
	}

	@Override
	protected void onDestroy() {
		if (inAppView != null) {
			inAppView.destroyWebView();
		}
		super.onDestroy();
	}
}
