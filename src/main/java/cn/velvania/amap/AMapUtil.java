/*
 * Holds one helper that turns epoch milliseconds into text in the device's default time zone,
 * using a new formatter on each call.
 */
package cn.velvania.amap;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AMapUtil {

	/**
	 * 毫秒时间 -> "yyyy-MM-dd HH:mm:ss"
	 */
	public static String convertToTime(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}
}
