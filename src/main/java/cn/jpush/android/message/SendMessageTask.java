package cn.jpush.android.message;

import android.content.Context;

import cn.jpush.android.service.ServiceInterface;

/**
 * Hands a push message to the app off the caller's thread, then reports the event.
 */
final class SendMessageTask extends Thread {
	private final PushMessage message;
	private final Context context;
	private final int eventCode;
	private final PushMessage owner;

	SendMessageTask(PushMessage message, Context context, int eventCode, PushMessage owner) {
		this.message = message;
		this.context = context;
		this.eventCode = eventCode;
		this.owner = owner;
	}

	@Override
	public void run() {
		ServiceInterface.sendMessage(context, message);
		ServiceInterface.reportAction(message.appKey, eventCode, context);
	}
}
