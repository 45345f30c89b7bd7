package cn.jpush.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The push connection's service. Its preferences hold the connection id and the session secret
 * that the push server gave at registration.
 */
public class PushService extends Service {
	static final String PREFERENCES = "cn.jpush.android.service.PushService";
	static final String CONNECTION_ID = "connection_id";
	static final String SESSION_SECRET = "session_secret";

	public static long loadConnectionId(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getLong(CONNECTION_ID, 0L);
	}

	public static String loadSessionSecret(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(SESSION_SECRET, "");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
