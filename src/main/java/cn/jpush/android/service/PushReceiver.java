package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.util.PushUtils;

/**
 * The notifications that PushUtils posts name this receiver; a tap on one opens the app.
 */
public class PushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getComponent() != null) {
			PushUtils.launchMainActivity(context);
		}
	}
}
