/*
 * Receives whether a request succeeded and the response body.
 */
package cn.jpush.android.util;

public interface ResultCallback {
	void onResult(boolean success, String body);
}
