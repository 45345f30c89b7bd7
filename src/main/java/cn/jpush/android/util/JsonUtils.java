/*
 * Copies each element of a JSON array as text into a new list; a null array gives an empty list,
 * never null.
 */
package cn.jpush.android.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class JsonUtils {
	public static List<String> toList(JSONArray array) {
		List<String> list = new ArrayList<String>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				list.add(array.optString(i));
			}
		}
		return list;
	}
}
