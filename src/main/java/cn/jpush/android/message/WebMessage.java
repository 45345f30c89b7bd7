package cn.jpush.android.message;

import android.content.Context;

import cn.jpush.android.util.PushUtils;

import org.json.JSONObject;

/**
 * A web page message (target way 2): PushActivity shows it.
 */
public class WebMessage extends InAppMessage {
	@Override
	public void display(Context context) {
		context.startActivity(PushUtils.createPushIntent(context, this, false));
	}

	@Override
	protected boolean parseExtra(Context context, JSONObject jsonObject) {
		return true;
	}
}
