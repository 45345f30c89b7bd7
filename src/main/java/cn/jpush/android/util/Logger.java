package cn.jpush.android.util;

import android.util.Log;

/**
 * The library's log. The calls without arguments mark a point in the code; their callers drop
 * the message, so nothing is written for them.
 */
public final class Logger {
	public static void verbose() {}
	public static void debug() {}
	public static void info() {}
	public static void warn() {}
	public static void error() {}
	public static void exception() {}
	public static void ioException() {}
	public static void ioError() {}
	public static void log() {}
	public static void logException() {}
	public static void logJsonException() {}
	public static void traceDebug() {}
	public static void traceInfo() {}
	public static void traceWarning() {}
	public static void traceError() {}
	public static void traceFailure() {}
	public static void traceException() {}

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void warn(String tag, String message) {
		Log.w(tag, message);
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}
}
