/*
 * Batches JSON report entries and uploads them in size-bounded chunks, keeping anything not yet
 * delivered in a cache. upload and save queue an UploadTask on a single-thread executor, and
 * doUpload adds the new entries to the cached object. That object is held in the static cachedJson
 * and mirrored to a private app file through writeFile and readFile. doUpload splits the entries
 * with splitArray and posts each chunk through HttpHelper. Depending on the response code,
 * removeSent drops the delivered chunk, rebuildCache writes the remaining chunks back, or
 * clearCache empties the cache.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.util.Base64;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonCache {

	final static String tag = JsonCache.class.getSimpleName();

	/**
	 * Set by setBaseUrl; resolveUrl falls back to it when the host lookup fails.
	 */
	private static String baseUrl = "";

	/**
	 * Decoded once in the static block; its indices serve as JSON keys, the cache file name (index
	 * 2) and charset names (indices 3 and 23).
	 */
	static final String[] strings;

	public static String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * Built in the static block from strings[31] and urlSuffix; resolveUrl returns it when the
	 * host lookup succeeds.
	 */
	private static final String fullUrl;

	/**
	 * Returns the connection id in decimal followed by a digest of (id + digest(secret) + body).
	 * It returns null for an empty body, a zero connection id, an empty session secret or an empty
	 * digest.
	 */
	public static String buildToken(Context context, String body) {
		if (StringUtils.isEmpty(body)) {
			Logger.warn();
			return null;
		}

		long connectionId = PushUtils.getConnectionId(context);

		if (connectionId == 0L) {
			Logger.warn();
			return null;
		}

		String sessionSecret = PushUtils.getSessionSecret(context);

		if (StringUtils.isEmpty(sessionSecret)) {
			Logger.warn();
			return null;
		}

		// The secret enters the outer digest only as its own hex digest.
		String source = connectionId + PushUtils.digestHexUtf8(sessionSecret) + body;
		String digest = PushUtils.digestHexUtf8(source);
		if (StringUtils.isEmpty(digest)) {
			return null;
		}

		return connectionId + "" + digest;
	}

	/**
	 * Adds the prefix strings[13] and urlSuffix only when they are absent, so passing an already
	 * normalised URL leaves it unchanged.
	 */
	public static String setBaseUrl(String url) {
		if (!url.startsWith(strings[13])) {
			url = new StringBuilder(strings[13]).append(url).toString();
		}
		if (!url.endsWith(urlSuffix)) {
			url += urlSuffix;
		}
		return baseUrl = url;
	}

	/**
	 * Walks from the last element backwards, so the newest entries (appended last by doUpload)
	 * land in the first chunk. Non-object elements are skipped. Example with entry sizes 3000,
	 * 8000, 15000 in array order: 15000 opens the first chunk, 8000 would make 23000 > 20480 and
	 * starts a new chunk, and 3000 joins it, giving [[15000], [8000, 3000]].
	 */
	private static ArrayList<JSONArray> splitArray(JSONArray jsonArray, int chunkSize) {
		ArrayList<JSONArray> arrayList = new ArrayList<>();
		JSONArray chunk = new JSONArray();
		if (jsonArray != null && jsonArray.length() > 0) {
			int chunkBytes = 0;
			int totalBytes = 0;
			int entryBytes = -1;
			for (int index = jsonArray.length() - 1; index >= 0; --index) {
				try {
					JSONObject jsonObject = jsonArray.optJSONObject(index);
					if (jsonObject != null) {
						entryBytes = jsonObject.toString().getBytes(strings[23]).length;
						totalBytes += entryBytes;

						// Once the running total passes 204800 bytes with more than one element
						// still ahead, only the chunks completed so far are returned. Older
						// entries and the chunk being filled are left out.
						if ((totalBytes > 204800) && (index > 1)) {
							if(index > 1) {
								return arrayList;
							} else if (index == 1) {
								chunk.put(jsonObject);
								arrayList.add(chunk);
								return arrayList;
							}
						}

						// An entry over 20480 bytes still gets a chunk of its own. If such an
						// entry comes first, an empty chunk is added before it, and doUpload skips
						// empty chunks.
						if (chunkBytes + entryBytes > 20480) {
							arrayList.add(chunk);
							chunk = new JSONArray();
							chunk.put(jsonObject);
							chunkBytes = entryBytes;
						} else {
							chunk.put(jsonObject);
							chunkBytes += entryBytes;
						}
					}
				} catch (UnsupportedEncodingException ex) {
					// An entry whose bytes can't be encoded is skipped; the loop goes on.
					ex.getMessage();
					Logger.error();
				}
			}
			// Adds the last, partly filled chunk.
			if (chunk.length() > 0) {
				arrayList.add(chunk);
			}
		}
		return arrayList;
	}

	/**
	 * Writing a null object stores empty content, so a later readFile yields null.
	 */
	private static void clearCache(Context context) {
		cachedJson = null;
		writeFile(context, strings[2], null);
	}

	/**
	 * Makes room for incomingBytes within a 204800-byte budget by dropping the oldest entries from
	 * the front. Example: cached 200000 and incoming 10000 give an excess of 5800. With entry
	 * sizes 4000, 3000, … the first is dropped (0 seen bytes), the second is dropped (4000 <
	 * 5800), and the third is kept (7000 ≥ 5800).
	 */
	public static void trimCache(Context context, int incomingBytes) {
		if (cachedJson != null) {
			if ((incomingBytes >= 204800)) {
				clearCache(context);
			} else {
				int cachedBytes = 0;
				try {
					// If encoding fails, the cached size counts as 0 and only incomingBytes can
					// produce an excess.
					cachedBytes = cachedJson.toString().getBytes(strings[3]).length;
				} catch (UnsupportedEncodingException ex) {
				}

				int excessBytes = cachedBytes + incomingBytes - 204800;
				if (excessBytes > 0) {
					JSONArray entries = cachedJson.optJSONArray(strings[1]);
					if ((entries != null) && (entries.length() > 0)) {
						try {
							try {
								JSONArray kept = new JSONArray();
								int index = 0;
								int seenBytes = 0;
								while (index < entries.length()) {
									JSONObject jsonObject = entries.getJSONObject(index);
									if (jsonObject != null) {
										if (seenBytes >= excessBytes) {
											kept.put(jsonObject);
										}
										seenBytes += jsonObject.toString().getBytes(strings[3]).length;
									}
									++index;
								}
								// If every entry was dropped, the cache becomes null and the file
								// is written empty.
								if (kept.length() > 0) {
									cachedJson.put(strings[1], kept);
								} else {
									cachedJson = null;
								}
								writeFile(context, strings[2], cachedJson);
							} catch (JSONException ex) {
							}
						} catch (UnsupportedEncodingException ex) {
						}
					}
				}
			}
		}
	}

	/**
	 * Returns at once; the single executor thread runs tasks one at a time in submission order.
	 */
	public static void upload(Context context, JSONArray array, UploadCallback callback) {
		executor.execute(new UploadTask(context, array, callback));
	}

	public static void save(Context context, JSONObject jsonObject) {
		upload(context, new JSONArray().put(jsonObject), null);
	}

	/**
	 * Flattens the remaining chunks into one entries array and persists it. jsonObject still
	 * carries the request fields set in doUpload, so they are stored as well.
	 */
	private static void rebuildCache(Context context, JSONObject jsonObject,
			ArrayList<JSONArray> chunks) {
		if ((chunks == null) || (chunks.size() <= 0)) {
			clearCache(context);
		}
		JSONArray entries = new JSONArray();
		for (int i = 0; i < chunks.size(); ++i) {
			JSONArray chunk = chunks.get(i);
			for (int j = 0; j < chunk.length(); ++j) {
				if (chunk.optJSONObject(j) != null) {
					entries.put(chunk.optJSONObject(j));
				}
			}
		}
		try {
			jsonObject.put(strings[1], entries);
		} catch (JSONException ex) {
		}
		cachedJson = jsonObject;
		writeFile(context, strings[2], jsonObject);
	}

	/**
	 * chunks is the list of unsent chunks. When only one is left it is the chunk just handled, so
	 * the whole cache is cleared. Otherwise that chunk is removed and the rest are flattened and
	 * saved.
	 */
	static void removeSent(Context context, JSONObject jsonObject,
			JSONArray sent,
			ArrayList<JSONArray> chunks) {
		if (chunks != null) {
			if (chunks.size() == 1) {
				cachedJson = null;
				clearCache(context);
			} else if ((sent != null) && (chunks.size() > 1)) {
				chunks.remove(sent);
				JSONArray unsent = new JSONArray();
				for (int i = 0; i < chunks.size(); ++i) {
					JSONArray chunk = chunks.get(i);
					for (int j = 0; j < chunk.length(); ++j) {
						if (chunk.optJSONObject(j) != null) {
							unsent.put(chunk.optJSONObject(j));
						}
					}
				}
				try {
					jsonObject.put(strings[1], unsent);
				} catch (JSONException ex) {
				}
				cachedJson = jsonObject;
				writeFile(context, strings[2], jsonObject);
			}
		}
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ignored) {}
		}
	}

	/**
	 * Returns true after a successful write and false for an empty name, a null context or any
	 * write error. cacheType only selects log text.
	 */
	public static boolean writeFile(Context context, String fileName, JSONObject jsonObject) {
		String cacheType;
		if (StringUtils.isEmpty(fileName)) {
			Logger.warn();
			return false;
		} else {
			cacheType = fileName.equals(strings[2]) ? strings[14] : strings[20];

			if (context == null) {
				new StringBuilder(strings[22]).append(cacheType).toString();
				Logger.warn();
				return false;
			} else {
				// Writes to either file are serialised on the shared lock; readFile does not take
				// it.
				synchronized (lock) {
					String json = "";
					if (jsonObject != null) {
						json = jsonObject.toString();
						if (fileName.equals(strings[2])) {
							try {
								new StringBuilder(strings[15]).append(jsonObject.toString(1)).toString();
								Logger.debug();
							} catch (Exception ex) {
								new StringBuilder(strings[15]).append(jsonObject.toString()).toString();
								Logger.debug();
							}
						}
					}

					FileOutputStream fileOutputStream = null;
					boolean errorOccurred = false;
					try {
						// MODE_PRIVATE replaces any earlier contents of the file.
						fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
						fileOutputStream.write(json.getBytes(strings[23]));
						// The finally block still closes the stream after this return.
						return true;
					} catch (FileNotFoundException ex) {
						new StringBuilder(strings[21]).append(cacheType).append(strings[18]).append(ex.getMessage()).toString();
						Logger.warn();
						errorOccurred = true;
					} catch (UnsupportedEncodingException ex) {
						new StringBuilder(strings[16]).append(cacheType).append(strings[19]).append(ex.getMessage()).toString();
						Logger.warn();
						errorOccurred = true;
					} catch (IOException ex) {
						new StringBuilder(strings[17]).append(cacheType).append(strings[19]).append(ex.getMessage()).toString();
						Logger.warn();
						errorOccurred = true;
					} finally {
						closeQuietly(fileOutputStream);
					}

					return !errorOccurred;
				}
			}
		}
	}

	/**
	 * The lookup by name is a blocking network call. Any failure returns baseUrl, which stays at
	 * its initial value until setBaseUrl runs.
	 */
	public static String resolveUrl() {
		try {
			InetAddress.getByName(strings[0]);
		} catch (Exception ex) {
			return baseUrl;
		}

		return fullUrl;
	}

	/**
	 * Encodes the platform-default bytes as URL-safe Base64 without line breaks. It returns null
	 * if anything throws, including for null text.
	 */
	public static String encode(String text) {
		String result = null;
		try {
			byte[] bytes = text.getBytes();
			result = Codec.encode(bytes, Base64.NO_WRAP | Base64.URL_SAFE);
		} catch (Exception e) {
			Logger.error();
		}
		return result;
	}

	/**
	 * Returns the parsed object, or null for an empty name, a null context, a missing file, empty
	 * contents, unreadable bytes or invalid JSON.
	 */
	public static JSONObject readFile(Context context, String fileName) {

		if (fileName != null && fileName.length() > 0) {
			String cacheType;
			cacheType = fileName.equals(strings[2]) ? strings[14] : strings[20];

			if (context != null) {
				JSONObject jsonObject = null;
				FileInputStream fileInputStream = null;

				try {
					fileInputStream = context.openFileInput(fileName);
					int size = fileInputStream.available();
					// The buffer is sized from available(), one byte larger than the reported
					// count, and filled by a single read.
					byte[] bytes = new byte[size + 1];
					fileInputStream.read(bytes);
					String jsonStr = new String(bytes, strings[23]);

					if (StringUtils.isEmpty(jsonStr)) {
						new StringBuilder(cacheType).append(strings[24]).toString();
						Logger.warn();
					} else {
						jsonObject = new JSONObject(jsonStr);
					}
				} catch (FileNotFoundException ex1) {
					new StringBuilder(strings[21]).append(cacheType).append(strings[27]).append(ex1.getMessage()).toString();
					Logger.warn();
				} catch (UnsupportedEncodingException ex) {
					new StringBuilder(strings[16]).append(cacheType).append(strings[28]).append(ex.getMessage()).toString();
					Logger.warn();
				} catch (IOException ex) {
					new StringBuilder(strings[30]).append(cacheType).append(strings[28]).append(ex.getMessage()).toString();
					Logger.warn();
				} catch (JSONException ex2) {
					new StringBuilder(strings[26]).append(cacheType).append(strings[29]).append(ex2.getMessage()).toString();
					Logger.warn();
				} finally {
					closeQuietly(fileInputStream);
				}

				return jsonObject;

			} else {
				new StringBuilder(strings[25]).append(cacheType).toString();
				Logger.warn();
			}
		} else {
			Logger.warn();
		}
		return null;

	}

	/**
	 * cachedJson is loaded from the file on first use. New entries are appended after the cached
	 * ones, so they are the newest.
	 */
	static void doUpload(Context context, JSONArray array, UploadCallback callback) {
		if (context == null) {
			Logger.warn();
		} else {
			if (array != null && array.length() > 0) {
				String fileName = strings[2];
				if (cachedJson == null) {
					cachedJson = readFile(context, fileName);
				}
				JSONObject jsonObject = cachedJson;
				if (jsonObject == null) {
					jsonObject = new JSONObject();
				}
				JSONArray entries = jsonObject.optJSONArray(strings[1]);
				if (entries == null) {
					entries = new JSONArray();
				}
				try {
					for (int i = 0; i < array.length(); ++i) {
						entries.put(array.get(i));
					}
					// Without a connection the entries are only cached for a later upload
					if (!PushUtils.isNetworkConnected(context)) {
						jsonObject.put(strings[1], entries);
						writeFile(context, strings[2], jsonObject);
						return;
					}
				} catch (JSONException ex) {
				}
				// splitArray starts from the newest entries, so those are posted first.
				ArrayList<JSONArray> chunks = splitArray(entries, 20480);
				// Tracks chunks not yet delivered; removeSent and rebuildCache persist whatever it
				// still holds.
				ArrayList<JSONArray> remaining = new ArrayList<>();
				remaining.addAll(chunks);
				try {
					new StringBuilder(strings[11]).append(entries.toString().getBytes(strings[3]).length).toString();
					Logger.warn();
				} catch (UnsupportedEncodingException ex) {
				}
				new StringBuilder(strings[6]).append(chunks.size()).append(strings[10]).toString();
				Logger.warn();
				boolean unauthorized = false;
				for (int i = 0; i < chunks.size(); ++i) {
					JSONArray chunk = chunks.get(i);
					// After a 401 the cache is already cleared and no further chunks are posted.
					if (unauthorized) {
						return;
					}
					if (chunk.length() <= 0) {
						remaining.remove(chunk);
					} else {
						try {
							// The same object is reused as the request body, with its entries
							// field replaced by the current chunk on each pass.
							jsonObject.put(strings[1], chunk);
						} catch (JSONException ex) {
							new StringBuilder(strings[5]).append(ex).toString();
							Logger.warn();
							removeSent(context, jsonObject, chunk, remaining);
							continue;
						}
						try {
							jsonObject.put(strings[9], "");
							long connectionId = PushUtils.getConnectionId(context);
							boolean ready;
							if (connectionId == 0L) {
								Logger.error();
								ready = false;
							} else {
								jsonObject.put(strings[8], connectionId);
								String registrationId = PushUtils.getStoredRegistrationId(context);
								if (StringUtils.isEmpty(registrationId)) {
									Logger.error();
									ready = false;
								} else {
									jsonObject.put(strings[12], registrationId);
									ready = true;
								}
							}
							// Without a connection id or a stored registration id, nothing is
							// posted. The remaining chunks, the current one included, are saved
							// for a later attempt.
							if (!ready) {
								rebuildCache(context, jsonObject, remaining);
								return;
							}
						} catch (Exception ex) {
							new StringBuilder(strings[7]).append(ex).toString();
							Logger.warn();
							rebuildCache(context, jsonObject, remaining);
							return;
						}
						if (jsonObject != null) {
							try {
								new StringBuilder(strings[4]).append(jsonObject.toString(1)).toString();
								Logger.info();
							} catch (JSONException ex) {
								new StringBuilder(strings[4]).append(jsonObject.toString()).toString();
								Logger.info();
							}
						}
						// Codes -5 to -2 and 200 drop the chunk. Codes -1, 404, 429 and 500 save
						// all remaining chunks, the current one included, and the loop goes on.
						// 401 clears everything and stops. Any other code leaves the cache as it
						// is.
						switch (HttpHelper.postData(context, jsonObject, true)) {
							case -5:
							case -4:
							case -3:
							case -2:
								removeSent(context, jsonObject, chunk, remaining);
								break;
							case -1:
							case 404:
							case 429:
							case 500:
								rebuildCache(context, jsonObject, remaining);
								break;
							case 200:
								removeSent(context, jsonObject, chunk, remaining);
								break;
							case 401:
								unauthorized = true;
								clearCache(context);
								break;
							default:
								break;
						}
					}
				}
				return;
			}
			Logger.warn();
		}
	}

	/**
	 * XORs each character with one of five keys, chosen by position modulo 5. Applying it twice
	 * restores the input because XOR undoes itself. The result is interned.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int length = chars.length;
		int index = 0;
		while (index < length) {
			int key;
			switch (index % 5) {
				case 0:
					key = 9;
					break;
				case 1:
					key = 9;
					break;
				case 2:
					key = 126;
					break;
				case 3:
					key = 62;
					break;
				default:
					key = 96;
					break;
			}
			chars[index] = (char) (key ^ chars[index]);
			index++;
		}
		return new String(chars).intern();
	}

	public static WeakReference<JSONObject> cachedRef;
	/**
	 * In-memory copy of the cache file; null means it has not been loaded yet or the cache is
	 * empty.
	 */
	public static JSONObject cachedJson;
	/**
	 * Guards file writes in writeFile.
	 */
	private static Object lock;
	/**
	 * Appended by setBaseUrl and used to build fullUrl.
	 */
	private static String urlSuffix;
	/**
	 * One thread, so queued uploads never overlap each other.
	 */
	private static ExecutorService executor;


	static {

		// Thirty-two entries are decoded one to one; code throughout refers to them by index.
		String[] encoded = new String[] {"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", ""};
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		strings = decoded;

		baseUrl = "";

		urlSuffix = decode("");
		// strings must be assigned before this line, because fullUrl reads strings[31].
		fullUrl = new StringBuilder(strings[31]).append(urlSuffix).toString();

		executor = Executors.newSingleThreadExecutor();
		cachedRef = null;
		cachedJson = null;
		lock = new Object();

	}

}
