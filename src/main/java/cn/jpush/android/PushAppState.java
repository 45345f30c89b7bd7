package cn.jpush.android;

/**
 * Settings that the app hands to the push library before it starts.
 */
public final class PushAppState {
	public static String appKey;
	public static String defaultText;
	public static String deviceTag;
	public static boolean skipActivityCheck;
}
