/*
 * Thread that fetches a message's text from its url and hands a valid answer to
 * PushMessageHandler.handleNotification; an invalid answer is dropped after a log call.
 */
package cn.jpush.android.message;

import android.content.Context;

import cn.jpush.android.util.HttpHelper;
import cn.jpush.android.util.Logger;

/**
 * Fetches a jump-url message and handles what it gets.
 */
final class MessageWorker extends Thread {
	private final String url;
	private final Context context;
	private final String appKey;

	MessageWorker(String url, Context context, String appKey) {
		this.url = url;
		this.context = context;
		this.appKey = appKey;
	}

	@Override
	public void run() {
		// The blocking fetch runs on this thread, off the thread that started the worker.
		String message = HttpHelper.getString(url, 5, 5000L);
		if (HttpHelper.isInvalidResponse(message)) {
			Logger.warn();
			return;
		}
		PushMessageHandler.handleNotification(context, message);
	}
}
