/*
 * Turns push payload JSON into message objects and routes them by message type. parseMessage
 * builds a NotificationMessage from a JSON string, and dispatch later reads that object: type 2
 * carries a URL handed to a MessageWorker, while types 1, 3 and 4 carry an actions object whose
 * target-way number picks one of four InAppMessage subclasses, which parses the actions and
 * displays itself. handleNotification does similar routing straight from a JSON string, but with
 * narrower rules. Failures are reported through ServiceInterface with code 996, keyed by the
 * message's app key or by a fixed text when no key is known yet.
 */
package cn.jpush.android.message;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PushUtils;
import cn.jpush.android.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushMessageHandler {
	/**
	 * Twenty-seven texts used by index: JSON field names, a URL pattern, a network type name,
	 * error texts and log prefixes.
	 */
	private static final String[] strings;

	static {
		// Fills slots 0 to 26 once at class load by XORing each source text character by character
		// with one of five key values chosen by position modulo 5, then interning it; the array
		// becomes visible only after the last slot.
		String[] result = new String[27];
		int index = 0;
		String text = "";
		int state = -1;
		l1: while (true) {
			char[] chars = text.toCharArray();
			int len = chars.length;
			int pos = 0;
			int flag;
			if (len == 1) {
				flag = 0;
			} else {
				flag = 1;
			}
			while (true) {
				if (flag == 0) {
					int k = pos;
					char[] chars1 = chars;
					while (true) {
						char ch = chars1[pos];
						int xorKey;
						// For example, position 3 gives 3 % 5 = 3, which selects 116, and position
						// 5 wraps back to 114.
						switch (k % 5) {
						case 0:
							xorKey = 114;
							break;
						case 1:
							xorKey = 11;
							break;
						case 2:
							xorKey = 22;
							break;
						case 3:
							xorKey = 116;
							break;
						default:
							xorKey = 5;
							break;
						}
						chars1[pos] = (char) (xorKey ^ ch);
						pos = k + 1;
						if (len != 0) {
							break;
						}
						chars1 = chars;
						k = pos;
						pos = len;
					}
					flag = 1;
					continue;
				}
				if (len <= pos) {
					String str = new String(chars).intern();
					switch (state) {
					case 0:
						result[index] = str;
						index = 2;
						text = "";
						state = 1;
						continue l1;
					case 1:
						result[index] = str;
						index = 3;
						text = "";
						state = 2;
						continue l1;
					case 2:
						result[index] = str;
						index = 4;
						text = "";
						state = 3;
						continue l1;
					case 3:
						result[index] = str;
						index = 5;
						text = "";
						state = 4;
						continue l1;
					case 4:
						result[index] = str;
						index = 6;
						text = "";
						state = 5;
						continue l1;
					case 5:
						result[index] = str;
						index = 7;
						text = "";
						state = 6;
						continue l1;
					case 6:
						result[index] = str;
						index = 8;
						text = "";
						state = 7;
						continue l1;
					case 7:
						result[index] = str;
						index = 9;
						text = "";
						state = 8;
						continue l1;
					case 8:
						result[index] = str;
						index = 10;
						text = "";
						state = 9;
						continue l1;
					case 9:
						result[index] = str;
						index = 11;
						text = "";
						state = 10;
						continue l1;
					case 10:
						result[index] = str;
						index = 12;
						text = "";
						state = 11;
						continue l1;
					case 11:
						result[index] = str;
						index = 13;
						text = "";
						state = 12;
						continue l1;
					case 12:
						result[index] = str;
						index = 14;
						text = "";
						state = 13;
						continue l1;
					case 13:
						result[index] = str;
						index = 15;
						text = "";
						state = 14;
						continue l1;
					case 14:
						result[index] = str;
						index = 16;
						text = "";
						state = 15;
						continue l1;
					case 15:
						result[index] = str;
						index = 17;
						text = "";
						state = 16;
						continue l1;
					case 16:
						result[index] = str;
						index = 18;
						text = "";
						state = 17;
						continue l1;
					case 17:
						result[index] = str;
						index = 19;
						text = "";
						state = 18;
						continue l1;
					case 18:
						result[index] = str;
						index = 20;
						text = "";
						state = 19;
						continue l1;
					case 19:
						result[index] = str;
						index = 21;
						text = "";
						state = 20;
						continue l1;
					case 20:
						result[index] = str;
						index = 22;
						text = "";
						state = 21;
						continue l1;
					case 21:
						result[index] = str;
						index = 23;
						text = "";
						state = 22;
						continue l1;
					case 22:
						result[index] = str;
						index = 24;
						text = "";
						state = 23;
						continue l1;
					case 23:
						result[index] = str;
						index = 25;
						text = "";
						state = 24;
						continue l1;
					case 24:
						result[index] = str;
						index = 26;
						text = "";
						state = 25;
						continue l1;
					case 25:
						result[index] = str;
						// Slot 26 is the last one, so strings is assigned only when the table is
						// complete.
						strings = result;
						break l1;
					default:
						result[index] = str;
						index = 1;
						text = "";
						state = 0;
						continue l1;
					}
				}
				flag = 0;
			}
		}
	}

	/**
	 * Builds a NotificationMessage from the raw payload; it returns null for empty or malformed
	 * input, and the video and layout URLs are copied in unchanged.
	 */
	public static NotificationMessage parseMessage(final Context context, final String pInnerMessage, String pVideoUrl, String pLayoutUrl) {
		new StringBuilder(PushMessageHandler.strings[25]).append(pInnerMessage).toString();
		Logger.debug();
		if (context == null) {
			throw new IllegalArgumentException(PushMessageHandler.strings[5]);
		}
		if (TextUtils.isEmpty(pInnerMessage)) {
			Logger.error();
			// No app key can be known for empty input, so the failure is reported under the fixed
			// text in slot 11.
			ServiceInterface.reportMessageStatus(PushMessageHandler.strings[11], 996, context);
			return null;
		}
		JSONObject messageJSONObject = PushMessageHandler.parseJson(context, PushMessageHandler.strings[15], pInnerMessage);
		if (messageJSONObject == null) {
			return null;
		}
		// The app key comes from field 12 and falls back to field 14 when the first is missing or
		// empty; handleNotification uses the same rule.
		String appKey = messageJSONObject.optString(PushMessageHandler.strings[12], "");
		if (StringUtils.isEmpty(appKey)) {
			appKey = messageJSONObject.optString(PushMessageHandler.strings[14], "");
		}
		// Only the exact value 1 enables the connection flag, and the duration is read only then,
		// so a payload with flag 0 gets duration 0 even when it has a duration field.
		boolean connectionEnable = messageJSONObject.optInt(PushMessageHandler.strings[19], 0) == 1;
		int bigPushDuration = 0;
		if (connectionEnable) {
			bigPushDuration = messageJSONObject.optInt(PushMessageHandler.strings[22], 0);
		}
		NotificationMessage notification = new NotificationMessage();
		notification.appKey = appKey;
		notification.json = messageJSONObject;
		// A missing type defaults to 3, which sends the message into dispatch's actions branch.
		notification.messageType = messageJSONObject.optInt(PushMessageHandler.strings[10], 3);
		notification.connectionEnabled = connectionEnable;
		notification.bigPushDuration = bigPushDuration;
		notification.extraContent = messageJSONObject.optString(PushMessageHandler.strings[16], "");
		notification.title = messageJSONObject.optString(PushMessageHandler.strings[23], "");
		notification.text = messageJSONObject.optString(PushMessageHandler.strings[21], "");
		notification.extras = messageJSONObject.optString(PushMessageHandler.strings[18], "");
		notification.videoUrl = pVideoUrl;
		notification.layoutUrl = pLayoutUrl;
		notification.thumbnailKey = messageJSONObject.optString(PushMessageHandler.strings[17], "");
		// The extra object under key 20 is looked up only when extraContent is non-empty; if the
		// lookup returns null, the extra fields and the loaded flag keep whatever
		// NotificationMessage set by default.
		if (!StringUtils.isEmpty(notification.extraContent)) {
			final JSONObject extraJsonObject = PushMessageHandler.getChildObject(context, appKey, messageJSONObject, PushMessageHandler.strings[20]);
			if (extraJsonObject != null) {
				notification.setExtraData(extraJsonObject.optString(PushMessageHandler.strings[24], ""));
				notification.extraValue = extraJsonObject.optString(PushMessageHandler.strings[26], "");
				notification.setExtraLoaded(true);
			}
		}
		return notification;
	}

	/**
	 * Returns null for malformed JSON after reporting 996 under the second argument, which callers
	 * pass as a fixed text.
	 */
	private static JSONObject parseJson(final Context context, final String appKey, final String pJSONString) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(pJSONString);
		} catch (JSONException exception) {
			Logger.logJsonException();
			ServiceInterface.reportMessageStatus(appKey, 996, context);
		}
		return jsonObject;
	}

	/**
	 * Returns null in four cases: a null parent (warning plus a 996 report), an empty key (warning
	 * only), a missing or JSON-null value (isNull is true, silent), or a value that is not an
	 * object (getJSONObject throws, 996 report).
	 */
	public static JSONObject getChildObject(final Context context, final String appKey, final JSONObject pParentJsonObject, final String pChildKey) {
		JSONObject jsonObject = null;
		if (pParentJsonObject == null) {
			Logger.warn();
			ServiceInterface.reportMessageStatus(appKey, 996, context);
		} else if (TextUtils.isEmpty(pChildKey)) {
			Logger.warn();
		} else {
			try {
				final boolean exist = !pParentJsonObject.isNull(pChildKey);
				if (exist) {
					jsonObject = pParentJsonObject.getJSONObject(pChildKey);
				}
			} catch (JSONException exception) {
				Logger.logJsonException();
				ServiceInterface.reportMessageStatus(appKey, 996, context);
			}
		}
		return jsonObject;
	}

	public static void dispatch(final Context context, final NotificationMessage notification) {
		Logger.verbose();
		if (context == null) {
			throw new IllegalArgumentException(PushMessageHandler.strings[5]);
		}
		final int msgType = notification.messageType;
		final JSONObject innerJsonObject = notification.json;
		final String appKey = notification.appKey;
		final boolean connection = notification.connectionEnabled;
		final boolean achieved = notification.achieved;
		final String videoUrl = notification.videoUrl;
		final String thumbnailKey = notification.thumbnailKey;
		if (msgType == 2) {
			// For type 2 the value under key 3 is read as a URL string, while types 1, 3 and 4
			// read the same key as an object.
			final String jumpUrl = innerJsonObject.optString(PushMessageHandler.strings[3], "").trim();
			final boolean validUrl = PushMessageHandler.isValid(jumpUrl);
			if (validUrl) {
				PushMessageHandler.startWorker(context, jumpUrl, appKey);
			} else {
				new StringBuilder(PushMessageHandler.strings[4]).append(jumpUrl).toString();
				Logger.debug();
				ServiceInterface.reportMessageStatus(appKey, 996, context);
			}
			return;
		}
		if ((msgType == 1) || (msgType == 3) || (msgType == 4)) {
			final JSONObject actionsJsonObject = PushMessageHandler.getChildObject(context, appKey, innerJsonObject, PushMessageHandler.strings[3]);
			if (actionsJsonObject != null) {
				// A missing target way becomes -1, which reaches the default branch and is
				// reported; values 0 to 3 pick Custom, Push, Web and Rich messages.
				final int targetWay = actionsJsonObject.optInt(PushMessageHandler.strings[0], -1);
				InAppMessage appMessage = null;
				switch (targetWay) {
				case 0:
					appMessage = new CustomMessage();
					break;
				case 1:
					appMessage = new PushMessage();
					break;
				case 2:
					appMessage = new WebMessage();
					break;
				case 3:
					appMessage = new RichMessage();
					break;
				default:
					new StringBuilder(PushMessageHandler.strings[1]).append(targetWay).toString();
					Logger.warn();
					ServiceInterface.reportMessageStatus(appKey, 996, context);
					return;
				}
				// These fields are copied before parseJson runs, so the subclass sees them while
				// parsing and displaying.
				appMessage.appKey = appKey;
				appMessage.messageType = msgType;
				appMessage.targetWay = targetWay;
				appMessage.achieved = achieved;
				appMessage.connectionEnabled = connection;
				appMessage.bigPushDuration = notification.bigPushDuration;
				appMessage.videoUrl = videoUrl;
				appMessage.thumbnailKey = thumbnailKey;
				final boolean parsed = appMessage.parseJson(context, actionsJsonObject);
				Logger.verbose();
				if (parsed) {
					appMessage.display(context);
					Logger.verbose();
				} else {
					// A parse failure is only logged here, and no status is reported.
					Logger.warn();
				}
			}
			return;
		}
		// Any other type, for example 0 or 5, is reported with 996.
		new StringBuilder(PushMessageHandler.strings[2]).append(msgType).toString();
		Logger.debug();
		ServiceInterface.reportMessageStatus(appKey, 996, context);
	}

	/**
	 * Routes a raw payload directly. Unlike parseMessage it does not report empty input, its type
	 * defaults to -1, and only type 1 reaches the actions branch; types 3, 4 and unknown types
	 * return without a report.
	 */
	public static void handleNotification(final Context context, final String pMsgString) {
		new StringBuilder(PushMessageHandler.strings[13]).append(pMsgString).toString();
		Logger.verbose();
		if (context == null) {
			throw new IllegalArgumentException(PushMessageHandler.strings[5]);
		}
		if (TextUtils.isEmpty(pMsgString)) {
			Logger.error();
			return;
		}
		final JSONObject messageJSONObject = PushMessageHandler.parseJson(context, PushMessageHandler.strings[11], pMsgString);
		if (messageJSONObject == null) {
			return;
		}
		String appKey = messageJSONObject.optString(PushMessageHandler.strings[12], "");
		if (StringUtils.isEmpty(appKey)) {
			appKey = messageJSONObject.optString(PushMessageHandler.strings[14], "");
		}
		final int msgType = messageJSONObject.optInt(PushMessageHandler.strings[10], -1);
		final boolean isJumpMessage = msgType == 2;
		if (isJumpMessage) {
			final String jumpUrl = messageJSONObject.optString(PushMessageHandler.strings[3], "").trim();
			if (PushMessageHandler.isValid(jumpUrl)) {
				PushMessageHandler.startWorker(context, jumpUrl, appKey);
				return;
			}
			new StringBuilder(PushMessageHandler.strings[4]).append(jumpUrl).toString();
			Logger.debug();
			ServiceInterface.reportMessageStatus(appKey, 996, context);
			return;
		}
		JSONObject actionsJsonObject = null;
		// For example, msgType 3 leaves actionsJsonObject null, so the next check returns.
		if (msgType == 1) {
			actionsJsonObject = PushMessageHandler.getChildObject(context, appKey, messageJSONObject, PushMessageHandler.strings[3]);
		}
		if (actionsJsonObject == null) {
			return;
		}
		final int targetWay = actionsJsonObject.optInt(PushMessageHandler.strings[0], -1);
		InAppMessage appMessage = null;
		switch (targetWay) {
		case 0:
			appMessage = new CustomMessage();
			break;
		case 1:
			appMessage = new PushMessage();
			break;
		case 2:
			appMessage = new WebMessage();
			break;
		case 3:
			appMessage = new RichMessage();
			break;
		default:
			new StringBuilder(PushMessageHandler.strings[1]).append(targetWay).toString();
			Logger.warn();
			ServiceInterface.reportMessageStatus(appKey, 996, context);
			return;
		}
		// parseJson runs before appKey, messageType and targetWay are set, so parsing sees their
		// default values and only display sees the assigned ones; achieved, connection and video
		// fields are never set on this path.
		final boolean parsed = appMessage.parseJson(context, actionsJsonObject);
		Logger.verbose();
		appMessage.appKey = appKey;
		appMessage.messageType = msgType;
		appMessage.targetWay = targetWay;
		if (parsed) {
			appMessage.display(context);
			Logger.verbose();
		} else {
			Logger.warn();
		}
	}

	/**
	 * Null or empty input gives false; otherwise the trimmed URL must match the slot-8 pattern in
	 * full, because String.matches anchors the whole string, and a mismatch is logged.
	 */
	public static boolean isValid(final String pUrl) {
		boolean verified = true;
		if (TextUtils.isEmpty(pUrl)) {
			verified = false;
		} else {
			final String url = pUrl.trim();
			if (url.matches(PushMessageHandler.strings[8])) {
				verified = true;
			} else {
				new StringBuilder(PushMessageHandler.strings[7]).append(url).toString();
				Logger.warn();
				verified = false;
			}
		}
		return verified;
	}

	/**
	 * The connection flag must be true: mode 0 then allows any network, and mode 1 allows only the
	 * network type in slot 9, compared without case; for example, mode 2, or a false flag, always
	 * gives false.
	 */
	public static boolean isAllowed(final boolean pConnection, final int pNetworkMode, final Context context) {
		final boolean typeMatches = PushMessageHandler.strings[9].equalsIgnoreCase(PushUtils.getNetworkType(context));
		final boolean allowOpen = pConnection && (pNetworkMode == 0);
		final boolean allowMatching = (pConnection && (pNetworkMode == 1)) && typeMatches;
		return allowOpen || allowMatching;
	}

	/**
	 * Throws for a null context before any worker is built; otherwise the URL and app key are
	 * handed to a new MessageWorker, and start() is called on it.
	 */
	private static void startWorker(final Context context, final String pUrl, final String pAppKey) {
		new StringBuilder(PushMessageHandler.strings[6]).append(pUrl).toString();
		Logger.verbose();
		if (context == null) {
			throw new IllegalArgumentException(PushMessageHandler.strings[5]);
		}
		final MessageWorker messageWorker = new MessageWorker(pUrl, context, pAppKey);
		messageWorker.start();
	}
}
