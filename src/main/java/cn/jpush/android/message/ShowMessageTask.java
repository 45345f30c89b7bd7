/*
 * Thread that has PushMessage.showMessage show a message for its owner, then queues a report of
 * the event under the message's app key.
 */
package cn.jpush.android.message;

import android.content.Context;

import cn.jpush.android.service.ServiceInterface;

/**
 * Shows a push message off the caller's thread, then reports the event.
 */
final class ShowMessageTask extends Thread {
	private final PushMessage owner;
	private final PushMessage message;
	private final Context context;
	private final int eventCode;

	ShowMessageTask(PushMessage owner, PushMessage message, Context context, int eventCode) {
		this.owner = owner;
		this.message = message;
		this.context = context;
		this.eventCode = eventCode;
	}

	@Override
	public void run() {
		PushMessage.showMessage(owner, message, context);
		// The report follows the show, so it is queued only after showMessage returns; an
		// exception there skips it.
		ServiceInterface.reportAction(message.appKey, eventCode, context);
	}
}
