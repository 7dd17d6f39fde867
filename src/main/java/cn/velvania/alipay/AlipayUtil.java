/*
 * Generates order numbers; the class-wide counter is shared by all callers and guarded by
 * synchronized.
 */
package cn.velvania.alipay;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AlipayUtil {
	private static int mSequence = 0;

	/**
	 * 新的订单号：时间(毫秒) + 会员id + 4位序号，每次调用都不同
	 */
	public static synchronized String createOrderNumber(String memberId) {
		// Wraps from 9999 to 0000, e.g. the 10001st call reuses suffix 0001.
		mSequence = (mSequence + 1) % 10000;
		String t_time = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		return t_time + memberId + String.format("%04d", mSequence);
	}
}
