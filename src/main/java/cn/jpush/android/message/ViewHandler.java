/*
 * Main-looper handler holding its InAppView weakly, so it never keeps a discarded view alive.
 */
package cn.jpush.android.message;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * The main-thread handler of an InAppView.
 */
final class ViewHandler extends Handler {
	private final WeakReference<InAppView> view;

	ViewHandler(InAppView view) {
		super(Looper.getMainLooper());
		this.view = new WeakReference<InAppView>(view);
	}
}
