/*
 * Maps an order status code 0 to 10 to its display text through an array indexed by the code; the
 * STATUS_n constants name those indices. The RE_ constants are quoted status tokens kept apart
 * from that array.
 */
package cn.velvania.order;

import android.util.Log;

public class OrderStatusMap {
	/**
	 * Each RE_ value includes the surrounding double quotes, so it matches raw quoted response
	 * text rather than a bare word.
	 */
	public final static String RE_UNKNOWN_STATUS = "\"UNKNOWN_STATUS\"";
	public final static String RE_MEMBER_RETURNED = "\"MEMBER_RETURNED\"";
	public final static String RE_CAR_NOT_COLLECTED = "\"CAR_NOT_COLLECTED\"";
	public final static String RE_CAR_COLLECTED = "\"CAR_COLLECTED\"";
	public final static String RE_OWNER_RETURNED = "\"OWNER_RETURNED\"";
	public final static String RE_AUTHENICATION_ERROR = "\"AUTHENICATION_ERROR\"";

	public final static int STATUS_0 = 0;// 等待确认订单
	public final static int STATUS_1 = 1;// 待支付
	public final static int STATUS_2 = 2;// 已支付押金及保险金，等待车主接受订单
	public final static int STATUS_3 = 3;// 未使用
	public final static int STATUS_4 = 4;// 车主已接受订单，等待取车
	public final static int STATUS_5 = 5;// 正在用车中
	public final static int STATUS_6 = 6;// 订单已取消
	public final static int STATUS_7 = 7;// 订单已结束
	public final static int STATUS_8 = 8;// 车主取消订单
	public final static int STATUS_9 = 9;// 订单过期，系统自动取消
	public final static int STATUS_10 = 10;// 结算完成，订单结束

	private final static String LOG_TAG = "OrderStatusMap";
	private String[] mapArray;

	public OrderStatusMap() {
		initMap();
	}

	private void initMap() {
		// Size 11 covers codes 0 to 10; a new status needs both a larger array and a new constant.
		mapArray = new String[11];
		mapArray[0] = "等待确认订单";// 0
		mapArray[1] = "等待支付租车押金及保险金";// 1
		mapArray[2] = "已支付押金及保险金，等待车主接受订单";// 2
		mapArray[3] = "useless";// 3
		mapArray[4] = "车主已接受订单，等待取车";// 4
		mapArray[5] = "正在用车过程中";// 5
		mapArray[6] = "订单已取消";// 6
		mapArray[7] = "订单已结束";// 7
		mapArray[8] = "车主已取消订单";// 8
		mapArray[9] = "订单过期，系统已自动取消";// 9
		mapArray[10] = "结算完成，订单结束";// 10
	}

	public String getStatusString(int index) {
		// An index such as -1 or 11 is logged and yields "" instead of throwing.
		if (index >= mapArray.length || index < 0) {
			Log.e(LOG_TAG, "index out of range");
			return "";
		} else {
			return mapArray[index];
		}
	}
}
