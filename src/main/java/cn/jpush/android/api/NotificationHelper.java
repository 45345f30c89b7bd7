/*
 * Posts a status-bar notification for a push message, with its display text as title and ticker
 * and its trimmed text as body, and dismisses it when tapped.
 */
package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import cn.jpush.android.message.PushMessage;

public final class NotificationHelper {
	// A status-bar notification with the message's title and text
	public static void showNotification(Context context, PushMessage message) {
		// An app without an icon reads 0 here, so the platform's share icon is used instead, as a
		// notification needs a small icon.
		int icon = context.getApplicationInfo().icon;
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_menu_share)
				.setContentTitle(message.getDisplayText())
				.setContentText(message.getTrimmedText())
				.setTicker(message.getDisplayText())
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is the hash of the key's text, so a later message with the same key text replaces
		// the earlier notification.
		manager.notify(message.getKey().toString().hashCode(), notification);
	}
}
