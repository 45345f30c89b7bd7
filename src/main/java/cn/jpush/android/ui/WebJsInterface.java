package cn.jpush.android.ui;

import android.content.Context;

import cn.jpush.android.message.InAppMessage;

/**
 * The object that a message's web page reaches from its scripts.
 */
public final class WebJsInterface {
	private final Context context;
	private final InAppMessage message;

	public WebJsInterface(Context context, InAppMessage message) {
		this.context = context;
		this.message = message;
	}
}
