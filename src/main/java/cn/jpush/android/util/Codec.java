package cn.jpush.android.util;

import android.util.Base64;

public final class Codec {
	// Base64 text of the bytes; flags are android.util.Base64's
	public static String encode(byte[] bytes, int flags) {
		return Base64.encodeToString(bytes, flags);
	}
}
