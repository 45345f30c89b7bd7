package cn.jpush.android.util;

/**
 * Where PushUtils.resolveIdentifier found the device id.
 */
public enum IdSource {
	STORED, SETTINGS, FILE, GENERATED, FALLBACK
}
