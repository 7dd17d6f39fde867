/*
 * Wraps android.util.Base64 so encoded image bytes come out as a single line with no line breaks.
 */
package cn.velvania.commonutil;

import android.util.Base64;

/**
 * 上传图片用的Base64编码（标准字母表，不换行）
 */
public class Base64Camera {

	public static String encodeBytes(byte[] source) {
		return Base64.encodeToString(source, Base64.NO_WRAP);
	}
}
