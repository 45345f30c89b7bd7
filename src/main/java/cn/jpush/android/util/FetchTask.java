/*
 * Runnable that posts the UTF-8 bytes of a JSON string to a url with HttpHelper's client and hands
 * the outcome to a ResultCallback on whatever thread runs it.
 */
package cn.jpush.android.util;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

/**
 * Posts the json to the url and hands the answer to the callback.
 */
final class FetchTask implements Runnable {
	private final String url;
	private final String json;
	private final ResultCallback callback;

	FetchTask(String url, String json, ResultCallback callback) {
		this.url = url;
		this.json = json;
		this.callback = callback;
	}

	@Override
	public void run() {
		boolean ok = false;
		String body = "";
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(new ByteArrayEntity(json.getBytes("UTF-8")));
			HttpResponse response = HttpHelper.createClient().execute(post);
			int code = response.getStatusLine().getStatusCode();
			// A response with no entity gives an empty body rather than null.
			body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			// Only a 2xx status counts as success: 204 is ok, 304 is not, though its body is still
			// passed on.
			ok = code >= 200 && code < 300;
		} catch (Exception e) {
			Logger.exception();
		}
		// Reached after any exception too, which leaves ok false and the body as read so far,
		// often empty.
		callback.onResult(ok, body);
	}
}
