/*
 * Sends and fetches data over HTTP with the Apache client. postData gzips a JSON object and posts
 * it to a URL taken from JsonCache, adds headers that include the app key and an encoded token,
 * and turns the response status into a small integer code. getString and downloadBytes send GET
 * requests through clients from createClient and retry only when no response arrives, then map the
 * status to text or to bytes. Every header name, header value, log prefix and marker result comes
 * from the strings table, which the static block fills when the class initializes.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public final class HttpHelper {
    /**
     * Read only by index, so the order of the encoded array decides every header, marker and
     * prefix used below; reordering entries changes all callers.
     */
    private static final String[] strings;
    /**
     * True only while a GET in getString or downloadBytes is executing; it is cleared in a finally
     * block, so an exception in execute still resets it, and postData never touches it.
     */
    public static boolean requesting;

    /**
     * Returns 200, 401, 404 or 429 as received, 500 for any 5xx and -5 for other statuses. It
     * returns -1 for a non-network URL and -2 for an empty body. It returns -3 when the token
     * cannot be built or encoded and -4 when gzipping fails. When execute throws, it also returns
     * -1 because responseCode keeps its initial value.
     */
    public static int postData(Context context, JSONObject jsonBody, boolean compressed) {
        String url = JsonCache.resolveUrl();
        int responseCode = -1;
        if (!URLUtil.isNetworkUrl(url)) {
            Logger.warn();
            return -1;
        } else {
            HttpPost httpPost = new HttpPost(url);
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
            HttpConnectionParams.setSoTimeout(httpParams, 30000);
            DefaultHttpClient client = new DefaultHttpClient(httpParams);
            PackageManager pm = context.getPackageManager();
            // The connectivity lookup runs only when the package holds the permission named by
            // strings[22]; otherwise no proxy is set and the request goes direct.
            if (pm.checkPermission(strings[22], context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(strings[34]);
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                // Only a non-Wi-Fi network whose extra info equals one of three table values gets
                // a fixed proxy host on port 80, stored as a client parameter.
                if (info != null && info.getType() != ConnectivityManager.TYPE_WIFI) {
                    String extra = info.getExtraInfo();
                    if (extra != null && (extra.equals(strings[36]) || extra.equals(strings[23]) || extra.equals(strings[21]))) {
                        HttpHost proxy = new HttpHost(strings[30], 80);
                        client.getParams().setParameter(strings[28], proxy);
                    }
                }
            }

            // A null jsonBody leaves the empty string, so it takes the -2 return below, the same
            // as an object whose toString is empty.
            String jsonString = "";
            if (jsonBody != null) {
                jsonString = jsonBody.toString();
            }

            if (StringUtils.isEmpty(jsonString)) {
                Logger.debug();
                return -2;
            } else {
                httpPost.addHeader(strings[24], strings[32]);
                httpPost.addHeader(strings[27], strings[26]);
                httpPost.addHeader(strings[20], PushUtils.getAppKey(context));
                boolean probablyValid = true;
                // The token is built from the exact JSON text that is sent, then encoded and sent
                // in a header prefixed by strings[31]; if either step yields an empty string, -3
                // is returned before any body is built.
                String token = JsonCache.buildToken(context, jsonString);
                if (StringUtils.isEmpty(token)) {
                    Logger.debug();
                    probablyValid = false;
                } else {
                    String encoded = JsonCache.encode(token);
                    if (StringUtils.isEmpty(encoded)) {
                        Logger.debug();
                        probablyValid = false;
                    } else {
                        httpPost.addHeader(strings[35], strings[31] + encoded);
                    }
                }

                if (!probablyValid) {
                    Logger.debug();
                    return -3;
                } else {
                    try {
                        // The text is encoded with charset strings[8] and gzipped. The gzip stream
                        // must be closed before toByteArray so the trailer is written; otherwise
                        // the body would be truncated.
                        byte[] bytes = jsonString.getBytes(strings[8]);
                        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                        GZIPOutputStream gzipStream = new GZIPOutputStream(ostream);
                        gzipStream.write(bytes);
                        gzipStream.close();
                        byte[] gzippedBytes = ostream.toByteArray();
                        ostream.close();
                        ByteArrayEntity entity = new ByteArrayEntity(gzippedBytes);
                        entity.setContentEncoding(strings[26]);
                        httpPost.setEntity(entity);
                    } catch (UnsupportedEncodingException e) {
                        return -4;
                    } catch (IOException e) {
                        return -4;
                    }

                    try {
                        HttpResponse response = client.execute(httpPost);
                        int statusCode = response.getStatusLine().getStatusCode();
                        // the message text is built, but the logger is called without it
                        new StringBuilder(strings[29]).append(statusCode).toString();
                        Logger.debug();
                        switch(statusCode) {
                        case 200:
                            responseCode = 200;
                            break;
                        case 401:
                            responseCode = 401;
                            Logger.info();
                            break;
                        case 404:
                            responseCode = 404;
                            break;
                        case 429:
                            responseCode = 429;
                            break;
                        default:
                            // Integer division picks the family: 503 / 100 = 5 maps to 500, while
                            // 302 / 100 = 3 maps to -5.
                            if (statusCode / 100 == 5) {
                                responseCode = 500;
                            } else {
                                responseCode = -5;
                            }
                        }
                    } catch (ClientProtocolException e) {
                        new StringBuilder(strings[33]).append(e.getMessage()).toString();
                        Logger.warn();
                    } catch (IOException e) {
                        new StringBuilder(strings[25]).append(e.getMessage()).toString();
                        Logger.warn();
                    } finally {
                        // Runs on every path after the client is built and the request is tried,
                        // including both exception paths, so each call releases its own client.
                        client.getConnectionManager().shutdown();
                    }
                    return responseCode;
                }
            }
        }
    }

	/**
	 * Retries only when execute throws or returns no status line, and any received status ends the
	 * call. It returns body text for 2xx, strings[7] for 400, strings[14] for most failures, and
	 * strings[5] when attempts run out or the sleep is interrupted. A sleepMs outside 200 to 60000
	 * becomes 2000, and the same delay is used between every try.
	 */
	public static String getString(String url, int attempts, long sleepMs) {
		new StringBuilder(strings[15]).append(url).toString();
		Logger.debug();

		if (sleepMs < 200L || sleepMs > 60000L) {
			sleepMs = 2000L;
		}

		HttpGet httpRequest = new HttpGet(url);
		httpRequest.addHeader(strings[11], strings[12]);
		String returnString = null;
		int requestAttempts = 0;
		// With attempts=3 and sleepMs=500, three failed tries sleep twice, for 1000 ms in total,
		// and then return strings[5]. An attempts value of 0 or below still makes one try.
		do {
			HttpResponse response = null;

            try {
                requesting = true;
                DefaultHttpClient httpClient = createClient();
				response = httpClient.execute(httpRequest);
			} catch (Exception e) {
				Logger.exception();
			} finally {
				requesting = false;
			}

			if (response != null && response.getStatusLine() != null) {
				int code = response.getStatusLine().getStatusCode();
				if (code >= 200 && code < 300) {
					HttpEntity entity = null;

					try {
						entity = response.getEntity();
						returnString = EntityUtils.toString(entity, strings[8]);
						// A null result from EntityUtils is replaced by strings[14], so a 2xx
						// response never returns null.
						if (returnString == null) {
							Logger.exception();
							returnString = strings[14];
						}

						return returnString;
					} catch (Exception e) {
						Logger.error();
						returnString = strings[14];
						return returnString;
					} finally {
						// consumeContent runs after the return value is computed, so the entity is
						// released on both the success path and the failure path.
						if (response != null && entity != null) {
							try {
								entity.consumeContent();
							} catch (IOException e) {
								Logger.ioError();
							}
						}

					}
				}

				if (code >= 400 && code < 500) {
					if (400 == code) {
						new StringBuilder(strings[13]).append(url).toString();
						Logger.debug();
						return strings[7];
					}

					if (401 == code) {
						new StringBuilder(strings[1]).append(url).toString();
						Logger.debug();
						return strings[14];
					}

					if (404 == code) {
						new StringBuilder(strings[3]).append(url).toString();
						Logger.debug();
						return strings[14];
					}

					if (406 == code) {
						new StringBuilder(strings[0]).append(url).toString();
						Logger.debug();
						return strings[14];
					}

					if (408 == code) {
						new StringBuilder(strings[4]).append(url).toString();
						Logger.debug();
						return strings[14];
					}

					// A 409 sets strings[14] and falls through to the shared return. Any other
					// 4xx, such as 403, returns returnString, which is still null here, so callers
					// can receive null.
					if (409 == code) {
						new StringBuilder(strings[2]).append(url).toString();
						Logger.debug();
						returnString = strings[14];
					}

					return returnString;
				}

				if (code >= 500 && code < 600) {
					new StringBuilder(strings[6]).append(code).append(strings[10]).append(url).toString();
					Logger.debug();
					return strings[14];
				}

				new StringBuilder(strings[9]).append(code).append(strings[10]).append(url).toString();
				Logger.debug();
				return strings[14];
			}

			++requestAttempts;
			if (requestAttempts >= attempts) {
				httpRequest.abort();
				returnString = strings[5];
				return returnString;
			}

			try {
                Thread.sleep(sleepMs);
			} catch (InterruptedException e) {
				// The interrupt flag is restored for callers, the request is aborted and the
				// result is the same marker as running out of attempts.
				Thread.currentThread().interrupt();
				httpRequest.abort();
				return strings[5];
			}
		} while(true);
	}

	/**
	 * Builds the client used for each GET attempt, with HTTP/1.1, charset and user agent from the
	 * table, TCP_NODELAY on, and 30-second connect and read timeouts.
	 */
	public static DefaultHttpClient createClient() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, strings[8]);
		HttpProtocolParams.setUserAgent(params, strings[19]);
		HttpConnectionParams.setTcpNoDelay(params, true);
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 30000);
        return new DefaultHttpClient(params);
	}

	/**
	 * The lock covers only the check and the thread start, not the fetch itself. An empty url or a
	 * null json reports failure with an empty string on the caller's thread; otherwise FetchTask
	 * gets the trimmed url on a new thread.
	 */
	public static synchronized void fetchAsync(String url, String json, ResultCallback callback) {
        new StringBuilder(strings[38]).append(url).toString();
        Logger.verbose();
		if (!TextUtils.isEmpty(url) && json != null) {
			(new Thread(new FetchTask(url.trim(), json, callback))).start();
		} else {
			callback.onResult(false, "");
		}

	}

	public static boolean isInvalidResponse(String response) {
		// Null, empty, or any of four marker values counts as invalid. Three of those markers,
		// strings[14], strings[7] and strings[5], are the failure results of getString.
		return TextUtils.isEmpty(response) || response.equals(strings[14]) || response.equals(strings[7]) || response.equals(strings[5]) || response.equals(strings[37]);
	}

    /**
     * Each loop runs a full downloadBytes retry cycle, and the first non-null result stops it. For
     * example, retryTimes=3 and loops=2 allow up to six requests, while loops of 0 or below return
     * null without any request.
     */
    public static byte[] downloadBytesWithRetry(String url, int retryTimes, long backoffTimeout, int loops) {
		byte[] resultBytes = null;

		for(int i = 0; i < loops; ++i) {
			resultBytes = downloadBytes(url, retryTimes, backoffTimeout);
			if (resultBytes != null) {
				break;
			}
		}

		return resultBytes;
	}

	private static byte[] downloadBytes(String url, int attempts, long backoffTimeout) {
		byte[] resultBytes = null;
		// Out-of-range values are reset to one try, not capped, so 20 becomes 1 rather than 10.
		if (attempts <= 0 || attempts > 10) {
			attempts = 1;
		}

		if (backoffTimeout < 200L || backoffTimeout > 60000L) {
			backoffTimeout = 2000L;
		}

        new StringBuilder(strings[18]).append(url).toString();
        Logger.debug();

		HttpGet request;
		try {
			// A malformed url makes the HttpGet constructor throw, and the method then returns
			// null without retrying.
			request = new HttpGet(url);
		} catch (Exception e) {
			return resultBytes;
		}

		request.addHeader(strings[11], strings[12]);
		int i = 0;

		do {
			HttpResponse response = null;

            try {
				requesting = true;
                DefaultHttpClient httpClient = createClient();
				response = httpClient.execute(request);
			} catch (Exception e) {
				Logger.exception();
			} finally {
				requesting = false;
			}

			// Unlike getString, this does not check the status line for null before reading the
			// code.
			if (response != null) {
				int status = response.getStatusLine().getStatusCode();
				if (200 == status) {
					HttpEntity entity = null;

					try {
						entity = response.getEntity();
						if (entity == null) {
							Logger.debug();
						} else {
							String contentLength = null;
							int byteCount = 0;
							Header header = response.getFirstHeader(strings[16]);
							if (header != null) {
								contentLength = header.getValue();
							}

							if (contentLength != null) {
								// A non-numeric Content-Length header throws here; the catch below
								// logs it and the result stays null.
								byteCount = Integer.parseInt(contentLength);
							}

							byte[] bytes = EntityUtils.toByteArray(response.getEntity());
							// bytes are only accepted when the declared length is known and reached
							if (byteCount == 0) {
								Logger.debug();
							} else if (bytes.length < byteCount) {
								Logger.debug();
							} else {
								resultBytes = bytes;
							}
						}
					} catch (Exception e) {
						Logger.exception();
					} finally {
						if (entity != null) {
							try {
								entity.consumeContent();
							} catch (IOException e) {
								Logger.exception();
							}
						}

					}

					// Any 200 ends the method, with bytes or with null, and a short or unsized
					// body is not retried.
					return resultBytes;
				}

				if (400 == status) {
					new StringBuilder(strings[17]).append(url).toString();
					Logger.debug();
					return resultBytes;
				}

				if (404 == status) {
					new StringBuilder(strings[3]).append(url).toString();
					Logger.debug();
					return resultBytes;
				}

				// Any other status, including 5xx, returns null at once without using the
				// remaining attempts.
				new StringBuilder(strings[9]).append(status).append(strings[10]).append(url).toString();
				Logger.debug();
				return resultBytes;
			}

			++i;
			if (i >= attempts) {
				request.abort();
				return resultBytes;
			}

			try {
                // The delay grows linearly: with backoffTimeout=2000 it waits 2000 ms after the
                // first failure and 4000 ms after the second.
                Thread.sleep(backoffTimeout * i);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				request.abort();
				return resultBytes;
			}
		} while(true);
	}

	static {
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", ""
		};
		// There are 39 entries, which covers indices 0 to 38 used by the methods above.
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			int position = 0;
			// each character is xored with a key that repeats every five positions
			while (position < chars.length) {
				int key;
				switch (position % 5) {
				case 0:
					key = 15;
					break;
				case 1:
					key = 39;
					break;
				case 2:
					key = 95;
					break;
				case 3:
					key = 107;
					break;
				default:
					key = 3;
				}

				chars[position] = (char) (key ^ chars[position]);
				position++;
			}
			// Each decoded entry is interned, so it shares one instance with any equal interned
			// string.
			decoded[index] = new String(chars).intern();
		}
		strings = decoded;
		// Gives the flag its starting value once the table is ready.
		requesting = false;
	}
}
