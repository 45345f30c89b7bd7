package cn.jpush.android.service;

import android.content.Context;

import cn.jpush.android.message.InAppMessage;
import cn.jpush.android.util.JsonCache;
import cn.jpush.android.util.PushUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's reports, queued for upload through JsonCache, and the messages it hands to the app.
 */
public final class ServiceInterface {
	public static void reportAction(String id, int code, Context context) {
		report("action", id, code, null, context);
	}

	public static void reportActionWithData(String id, int code, String data, Context context) {
		report("action", id, code, data, context);
	}

	public static void reportMessageStatus(String id, int code, Context context) {
		report("msg_status", id, code, null, context);
	}

	// The message goes to this app, whose package names the broadcast
	public static void sendMessage(Context context, InAppMessage message) {
		message.appPackage = context.getPackageName();
		PushUtils.sendMessageBroadcast(context, message);
	}

	private static void report(String type, String id, int code, String data, Context context) {
		try {
			JSONObject report = new JSONObject();
			report.put("type", type);
			report.put("msg_id", id);
			report.put("result", code);
			report.put("data", data);
			report.put("itime", System.currentTimeMillis() / 1000);
			JsonCache.save(context, report);
		} catch (JSONException e) {
		}
	}
}
