package cn.jpush.android.ui;

import android.webkit.WebViewClient;

import cn.jpush.android.message.InAppMessage;

/**
 * Keeps the pages of a message's web view inside that view.
 */
public final class PushWebViewClient extends WebViewClient {
	private final InAppMessage message;

	public PushWebViewClient(InAppMessage message) {
		this.message = message;
	}
}
