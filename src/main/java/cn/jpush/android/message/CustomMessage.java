package cn.jpush.android.message;

import android.content.Context;

import cn.jpush.android.service.ServiceInterface;

import org.json.JSONObject;

/**
 * A message for the app itself (target way 0): it goes to the app as a broadcast.
 */
public class CustomMessage extends InAppMessage {
	@Override
	public void display(Context context) {
		ServiceInterface.sendMessage(context, this);
	}

	@Override
	protected boolean parseExtra(Context context, JSONObject jsonObject) {
		return true;
	}
}
