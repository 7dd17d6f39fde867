/*
 * Reads a whole server reply into one string and pulls fields out of a JSONObject, giving "" or
 * null instead of exceptions when a field is missing.
 */
package cn.velvania.commonutil;

import java.io.BufferedReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 读取服务器返回的内容，取json中的字段
 */
public class HandleStringAndJson {

	/**
	 * 读出整个返回体，行与行之间不加换行符
	 */
	public static StringBuilder getStringFromBufferReader(BufferedReader reader) throws IOException {
		StringBuilder t_builder = new StringBuilder();
		String t_line = null;
		// readLine drops line terminators, so the lines are joined directly; a JSON body split
		// over several lines still parses.
		while ((t_line = reader.readLine()) != null) {
			t_builder.append(t_line);
		}
		// The reader is closed here after a full read, so callers must not use it again.
		reader.close();
		return t_builder;
	}

	/**
	 * name对应的值，没有时（或jsonObject为null时）返回""
	 */
	public static String getJsonString(JSONObject jsonObject, String name) {
		String result = "";
		if (jsonObject == null)
			return result;
		try {
			// A missing key throws JSONException, which is caught so the "" default is returned.
			result = jsonObject.getString(name);
		} catch (JSONException e) {
		}
		return result;
	}

	/**
	 * name对应的json对象，没有或不是对象时返回null
	 */
	public static JSONObject getJsonObject(JSONObject jsonObject, String name) {
		if (jsonObject == null)
			return null;
		return jsonObject.optJSONObject(name);
	}
}
