package cn.jpush.android.util;

/**
 * One installed package, as PushUtils.getInstalledAppsJson lists it.
 */
public final class AppInfo {
	public String label;
	public String packageName;
	public String versionName;
	public int versionCode;
}
