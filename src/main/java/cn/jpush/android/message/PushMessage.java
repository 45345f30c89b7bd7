/*
 * Represents a push message of type 1. parseExtra fills its fields and a PushConfig from a JSON
 * extras object, and display then decides how to surface the message. display checks whether
 * packageName is installed. A non-urgent message for an installed app is only reported with code
 * 997. Otherwise, a task chosen by displayMode starts with code 995, or with 998 when the message
 * is urgent and the app is installed. showMessage sends the message through ServiceInterface when
 * network rules allow it and a connection exists, and otherwise falls back to a notification.
 */
package cn.jpush.android.message;

import android.content.Context;

import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.util.JsonUtils;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PushUtils;
import cn.jpush.android.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushMessage extends InAppMessage
{
	/**
	 * Twenty-eight JSON field names used by fixed index in parseExtra; keys[0] starts a log text
	 * in display.
	 */
	private static final String[] keys;
	
	public String packageName;
	public boolean isUrgent;
	public boolean needsConnection;
	public int networkMode;
	public boolean isAutoDismiss;
	public int displayMode;
	public String title;
	public String description;
	public String content;
	public boolean isVisible;
	/**
	 * Defaults to true; parseExtra also treats a missing key as 1, meaning play.
	 */
	public boolean isPlaySound = true;
	public String extra;
	public boolean isTopmost;
	public boolean showAsToast;
	
	public PushConfig config;

	@Override
	public void display(Context context)
	{
		Logger.verbose();
		
		boolean hasApp = PushUtils.hasApplication(context, packageName);
		
		int eventCode = 995;
		
		// For example, urgent and installed gives 998, while not installed gives 995 whatever the
		// urgency.
		if(isUrgent == false && hasApp) {
			Logger.debug();
			ServiceInterface.reportAction(appKey, 997, context);
		}
		else {
			if(isUrgent && hasApp) {
				Logger.debug();
				eventCode = 998;
			}
			
			if(displayMode == 1)  {
				new ShowMessageTask(this, this, context, eventCode).start();
			}
			else if(displayMode == 0) {
				new SendMessageTask(this, context, eventCode, this).start();
			}
			else {
				// Any displayMode other than 0 or 1, such as 2, only logs a warning, so nothing is
				// shown.
				StringBuilder sb = new StringBuilder(keys[0]);
				sb.append(displayMode);
				
				Logger.warn();
			}
		}
	}
	
	public PushMessage()
	{
		super();
		
		// Type 1 is what makes parseExtra read the nested object into config.
		msgType = 1;
		config = new PushConfig(this);
	}
	
	static void showMessage(PushMessage owner, PushMessage message, Context context)
	{
		// If the network rules refuse, the message goes straight to a notification. If they allow
		// it but the device is offline, needsConnection is cleared first and a notification is
		// shown.
		if(PushMessageHandler.isAllowed(message.needsConnection, message.networkMode, context)) {
			if(PushUtils.isNetworkConnected(context)) {
				ServiceInterface.sendMessage(context, message);
				return;
			}
			message.needsConnection = false;
		}
		NotificationHelper.showNotification(context, message);
	}

	@Override
	public boolean parseExtra(Context context, JSONObject extras)
	{
		Logger.verbose();
		
		packageName = extras.optString(keys[13], "");
		isUrgent = extras.optInt(keys[11], 0) > 0;
		
		needsConnection = extras.optInt(keys[26], 0) > 0;
		networkMode = extras.optInt(keys[19], 0);
		
		isAutoDismiss = extras.optInt(keys[15], 0) > 0;
		// A missing key defaults to mode 1, the ShowMessageTask path.
		displayMode = extras.optInt(keys[16], 1);
		
		title = extras.optString(keys[7], "").trim();
		description = extras.optString(keys[5], "");
		content = extras.optString(keys[18], "");
		
		isVisible = extras.optInt(keys[4], 0) > 0;
		isPlaySound = extras.optInt(keys[23], 1) == 1;
		
		if(msgType == 1) {
			JSONObject notObject = PushMessageHandler.getChildObject(context, appKey, 
					extras, keys[6]);
			
			// Returning here leaves the top-level fields already assigned while config stays
			// unfilled.
			if(notObject == null) return false;
			
			PushConfig pConfig = this.config;
			Logger.verbose();
			
			// general setting
			pConfig.name = notObject.optString(keys[20], "");
			pConfig.url = notObject.optString(keys[2], "").trim();
			pConfig.version = notObject.optString(keys[14], "");
			pConfig.size = notObject.optString(keys[17], "");
			// The value is inverted: 0 or a missing key gives true, while 1 gives false.
			pConfig.isEnabled = notObject.optInt(keys[3], 0) == 0;
			pConfig.iconUrl = notObject.optString(keys[27], "");
			pConfig.summary = notObject.optString(keys[21], "");
			pConfig.downloadUrl = notObject.optString(keys[24], "").trim();
			pConfig.localSound = notObject.optString(keys[25], "").trim();
			
			pConfig.message.showAsToast = notObject.optInt(keys[22], 0) == 1;
			
			// Also inverted, so images are read unless the key holds a nonzero value.
			pConfig.hasImages = notObject.optInt(keys[8], 0) == 0;
			
			if(pConfig.hasImages) {
				JSONArray arr = notObject.optJSONArray(keys[10]);
				pConfig.images = JsonUtils.toList(arr);
			}
			
			// only fill values that are not set yet
			
			if(StringUtils.isEmpty(pConfig.targetActivity)) {
				pConfig.targetActivity = notObject.optString(keys[12], "").trim();
			}
			
			if(StringUtils.isEmpty(pConfig.landingUrl)) {
				pConfig.landingUrl = notObject.optString(keys[1], "").trim();
			}
			
			// fall back to a second key
			
			if(StringUtils.isEmpty(pConfig.landingUrl)) {
				// If neither key has text, landingUrl ends up as an empty string.
				pConfig.landingUrl = notObject.optString(keys[9], "").trim();
			}
		}
		
		return true;
	}
	
	// decode the XOR-obfuscated key table
	static {
		// Same scheme as in InAppView, but the keys cycle through 30, 19, 74, 24, 6; for example,
		// position 4 uses key 6.
		String[] strs = new String[28];
		String[] encoded = new String[] {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "",
		};
		
		for(int i = 0; i < strs.length; i++) {
			char[] chars = encoded[i].toCharArray();
			int pos = 0;
			
			while (pos < chars.length) {
				int key;
				
				switch(pos % 5) {
				case 0:
					key = 30;
					break;
				case 1:
					key = 19;
					break;
				case 2:
					key = 74;
					break;
				case 3:
					key = 24;
					break;
				default:
					key = 6;
					break;
				}
				
				chars[pos] = (char)(key ^ chars[pos]);
				pos++;
			}
			
			strs[i] = new String(chars).intern();
		}
		
		keys = strs;
	}
}
