/*
 * Holds the fields read from one pushed message, with the raw JSON kept in json; every field is
 * public and mutable.
 */
package cn.jpush.android.message;

import org.json.JSONObject;

/**
 * A pushed message as PushMessageHandler.parseMessage reads it.
 */
public final class NotificationMessage {
	public String appKey;
	public JSONObject json;
	/**
	 * parseMessage sets 3 when the JSON has no type; PushMessageHandler.dispatch reports types it
	 * cannot show.
	 */
	public int messageType;
	public boolean connectionEnabled;
	public int bigPushDuration;
	public String extraContent;
	public String title;
	public String text;
	public String extras;
	public String videoUrl;
	public String layoutUrl;
	public String thumbnailKey;
	public String extraValue;
	public boolean achieved;
	public String extraData;
	public boolean extraLoaded;

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}

	/**
	 * Records whether extraData has been loaded; callers set both values, nothing here ties them
	 * together.
	 */
	public void setExtraLoaded(boolean extraLoaded) {
		this.extraLoaded = extraLoaded;
	}
}
