/*
 * Null-tolerant string checks and UUID text shortening.
 */
package cn.jpush.android.util;

public final class StringUtils {
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean isEqual(String first, String second) {
		// Two nulls are equal; null never equals a string.
		return first == null ? second == null : first.equals(second);
	}

	// A UUID's text without its dashes
	public static String toIdString(String uuid) {
		// A 36-character UUID becomes 32 characters; null throws.
		return uuid.replace("-", "");
	}
}
