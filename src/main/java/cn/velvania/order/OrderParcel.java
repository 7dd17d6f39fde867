/*
 * Carries an order's title, order number and deposit, all set by the constructor. No setters
 * exist, so the type stays TYPE_RECHARGE, and rent price and insurance stay 0.0.
 */
package cn.velvania.order;

public class OrderParcel {
	public final static int TYPE_RENT = 0;
	public final static int TYPE_RECHARGE = 1;
	
	// 订单类型
	private int order_type = TYPE_RECHARGE;
	private double rent_price;// 租金
	private double recharge;// 押金
	private double insure;// 保险金
	private String order_num;
	private String title;

	public OrderParcel(String myTitle, String myOrder_num, double myRecharge) {
		this.recharge = myRecharge;
		this.order_num = myOrder_num;
		this.title = myTitle;
	}

	public int getOrder_type() {
		return order_type;
	}

	public double getRent_price() {
		return rent_price;
	}

	public double getRecharge() {
		return recharge;
	}

	public double getInsure() {
		return insure;
	}

	public String getOrder_num() {
		return order_num;
	}

	public String getTitle() {
		return title;
	}
}
