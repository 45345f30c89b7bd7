/*
 * Runnable that passes a context, a batch of JSON entries and a callback to JsonCache.doUpload, so
 * the upload runs on the thread that runs this task, not the caller's.
 */
package cn.jpush.android.util;

import android.content.Context;

import org.json.JSONArray;

/**
 * Runs one JsonCache upload on the cache's executor.
 */
final class UploadTask implements Runnable {
	private final Context context;
	private final JSONArray array;
	private final UploadCallback callback;

	UploadTask(Context context, JSONArray array, UploadCallback callback) {
		this.context = context;
		this.array = array;
		this.callback = callback;
	}

	@Override
	public void run() {
		JsonCache.doUpload(context, array, callback);
	}
}
