/*
 * Takes an OrderParcel from IntentHelper under "pay_parcel", shows its title, number and amount,
 * and pays it through the Alipay PayTask; a recharge of 0.0 switches the screen to an amount the
 * user types. A click builds the order string and runs PayTask.pay on a new thread, which posts
 * the raw result to mHandler on the main thread. There the status code is parsed, and the activity
 * finishes with the order number and amount. mIsPaying stops further clicks once a payment has
 * started.
 */
package cn.velvania.alipay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import appceo.base2.R;

import cn.velvania.commonutil.CompareUtil;
import cn.velvania.commonutil.IntentHelper;
import cn.velvania.order.OrderParcel;

import com.alipay.sdk.app.PayTask;

import info.hoang8f.widget.FButton;

/**
 * 支付宝支付：显示订单标题、订单号和金额，充值（金额为0）时由用户输入金额
 * 返回的String："alipay_order_num"、"alipay_pay_price"；支付成功为RESULT_OK，否则为RESULT_CANCELED
 */
public class ActivityAlipay extends Activity {
	private static final String LOG_TAG = "ActivityAlipay";
	private static final String PAY_TITLE = "pay_title";
	private static final String PAY_ORDER_NUM = "pay_order_num";
	private static final String PAY_PRICE = "pay_price";
	private static final int SDK_PAY_FLAG = 1;

	private OrderParcel mOrderParcel;
	private EditText mInputPrice;
	private FButton mBtnPay;
	/**
	 * Set by pay() and not cleared, since every result path ends in finish().
	 */
	private boolean mIsPaying = false;
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_alipay);
		mOrderParcel = (OrderParcel) IntentHelper.getObjectForKey("pay_parcel");
		tryToRecoverData(savedInstanceState);
		initHandler();
		initAll();
	}

	private void tryToRecoverData(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Rebuilds the parcel from the three saved values, replacing the IntentHelper object
			// so the recreated screen shows the same order.
			mOrderParcel = new OrderParcel(savedInstanceState.getString(PAY_TITLE),
					savedInstanceState.getString(PAY_ORDER_NUM), savedInstanceState.getDouble(PAY_PRICE));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(PAY_TITLE, mOrderParcel.getTitle());
		outState.putString(PAY_ORDER_NUM, mOrderParcel.getOrder_num());
		outState.putDouble(PAY_PRICE, mOrderParcel.getRecharge());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mHandler != null) {
			// After the queue is cleared and the field is nulled, a pay thread that finishes later
			// finds mHandler null and sends nothing.
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}

	private void initAll() {
		TextView t_title = (TextView) findViewById(R.id.alipay_title);
		TextView t_orderNum = (TextView) findViewById(R.id.alipay_order_num);
		TextView t_price = (TextView) findViewById(R.id.alipay_price);
		mInputPrice = (EditText) findViewById(R.id.alipay_input_price);
		mBtnPay = (FButton) findViewById(R.id.alipay_btn_pay);

		t_title.setText(mOrderParcel.getTitle());
		t_orderNum.setText("订单号: " + mOrderParcel.getOrder_num());
		// Recharge mode: the fixed amount is hidden and the input box is shown instead.
		if (isInputPrice()) {
			t_price.setVisibility(View.GONE);
			mInputPrice.setVisibility(View.VISIBLE);
		} else {
			t_price.setText("支付金额: " + mOrderParcel.getRecharge() + "元");
			t_price.setVisibility(View.VISIBLE);
			mInputPrice.setVisibility(View.GONE);
		}

		mBtnPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsPaying) {
					return;
				}
				String t_price_str = getPayPrice();
				// Only typed amounts are checked: "50" passes, while "0", "050" or "12.5" show the
				// toast and stop the payment.
				if (isInputPrice() && !CompareUtil.isPositiveNumeric(t_price_str)) {
					Toast.makeText(ActivityAlipay.this, "请输入正确的充值金额（整数元）", Toast.LENGTH_SHORT).show();
					return;
				}
				pay(t_price_str);
			}
		});
	}

	/**
	 * 金额为0的订单（平台充值）由用户输入金额
	 */
	private boolean isInputPrice() {
		// Exact comparison, so any nonzero recharge, however small, is treated as a fixed amount.
		return mOrderParcel.getRecharge() == 0.0;
	}

	private String getPayPrice() {
		if (isInputPrice()) {
			return mInputPrice.getText().toString().trim();
		}
		// A fixed amount is sent as the double's text, e.g. 12.5 gives "12.5" and 100 gives
		// "100.0".
		return String.valueOf(mOrderParcel.getRecharge());
	}

	private String getOrderInfo(String price) {
		// Each field is a key="value" pair joined with &, e.g. a price of "50" adds
		// &total_fee="50".
		String orderInfo = "out_trade_no=\"" + mOrderParcel.getOrder_num() + "\"";
		orderInfo += "&subject=\"" + mOrderParcel.getTitle() + "\"";
		orderInfo += "&body=\"" + mOrderParcel.getTitle() + "\"";
		orderInfo += "&total_fee=\"" + price + "\"";
		orderInfo += "&service=\"mobile.securitypay.pay\"";
		orderInfo += "&payment_type=\"1\"";
		orderInfo += "&_input_charset=\"utf-8\"";
		return orderInfo;
	}

	private void pay(String price) {
		mIsPaying = true;
		final String orderInfo = getOrderInfo(price);
		// The pay call runs on its own thread, and its string result travels back to the main
		// thread as an SDK_PAY_FLAG message.
		Thread mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				PayTask t_payTask = new PayTask(ActivityAlipay.this);
				String t_result = t_payTask.pay(orderInfo, true);
				Message t_msg = new Message();
				t_msg.what = SDK_PAY_FLAG;
				t_msg.obj = t_result;
				// The field is read once into a local so that onDestroy nulling it between the
				// check and the send cannot cause a NullPointerException.
				Handler t_handler = mHandler;
				if (t_handler != null) {
					t_handler.sendMessage(t_msg);
				}
			}
		});
		mThread.start();
	}

	private void initHandler() {
		// Created in onCreate on the main thread, so handleMessage runs on the main thread, where
		// the toasts and finish() are allowed.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SDK_PAY_FLAG:
					handlePayResult((String) msg.obj);
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * 支付宝返回"resultStatus={9000};memo={...};result={...}"，9000为支付成功
	 */
	private void handlePayResult(String result) {
		Log.e(LOG_TAG, "pay result = " + result);
		String t_status = getResultStatus(result);
		// 9000 is success and 6001 a cancel; any other status, including "" from an unparsable
		// result, is a failure, and both non-success cases return RESULT_CANCELED.
		if ("9000".equals(t_status)) {
			Toast.makeText(ActivityAlipay.this, "支付成功", Toast.LENGTH_SHORT).show();
			returnResult(RESULT_OK);
		} else if ("6001".equals(t_status)) {
			Toast.makeText(ActivityAlipay.this, "支付已取消", Toast.LENGTH_SHORT).show();
			returnResult(RESULT_CANCELED);
		} else {
			Toast.makeText(ActivityAlipay.this, "支付失败", Toast.LENGTH_SHORT).show();
			returnResult(RESULT_CANCELED);
		}
	}

	private String getResultStatus(String result) {
		String t_key = "resultStatus={";
		// Example: "resultStatus={6001};memo={}" gives a start just past the key and an end at the
		// first "}" after it, so "6001"; a missing key or brace gives "".
		int t_start = result.indexOf(t_key);
		if (t_start < 0) {
			return "";
		}
		t_start += t_key.length();
		int t_end = result.indexOf("}", t_start);
		if (t_end < 0) {
			return "";
		}
		return result.substring(t_start, t_end);
	}

	private void returnResult(int resultCode) {
		Intent t_intent = new Intent();
		t_intent.putExtra("alipay_order_num", mOrderParcel.getOrder_num());
		// For recharges this reads the input box again, so the returned amount is its text when
		// the activity finishes.
		t_intent.putExtra("alipay_pay_price", getPayPrice());
		setResult(resultCode, t_intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back always returns RESULT_CANCELED with the order number, even while a payment thread
		// is running.
		returnResult(RESULT_CANCELED);
	}
}
