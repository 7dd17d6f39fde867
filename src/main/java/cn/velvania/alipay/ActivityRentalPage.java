/*
 * Runs the car-rental checkout screen: the user picks pickup and return hours, asks the server for
 * a price quote, then pays from the platform balance or is sent to recharge first. Button clicks
 * go to qureyPriceOrPay, which checks the chosen times and then acts on mCurrentStatus.
 * sendMsgToServer posts a form on a background thread, and mHandler receives the reply on the UI
 * thread and passes it to the matching handle method. Car data and the unrentable-day list arrive
 * through IntentHelper or the saved-state bundle. The time picker and the recharge screen report
 * back through onActivityResult.
 */
package cn.velvania.alipay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import appceo.base2.R;

import cn.velvania.commonutil.CalendarUtil;
import cn.velvania.commonutil.CompareUtil;
import cn.velvania.commonutil.HandleStringAndJson;
import cn.velvania.commonutil.IntentHelper;
import cn.velvania.commonutil.activitylist.ActivityPayLine1;
import cn.velvania.commonutil.activitylist.ActivityPayLine2;
import cn.velvania.order.OrderParcel;
import cn.velvania.order.renter.ActivityRenterOrderList;
import cn.velvania.registerandlogin.UserInfoAndLoginState;
import cn.velvania.renttime.ActivitySetRentTime;
import cn.velvania.renttime.SelectedDateEntity;

import info.hoang8f.widget.FButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 租车界面
 * 	         动态设置租车时间
 * 	         提供【查询租金】和【立即付款】功能
 */
public class ActivityRentalPage extends Activity
{
	private static final String SAVED_PARCEL = "saved_parcel";
	
	/**
	 * mCurrentStatus moves from QUERY to CANPAY when a place-order reply parses, and from CANPAY
	 * to HAVEPAY when payment succeeds or request 23 returns OK; the confirm button chooses what
	 * to do from this value.
	 */
	private static final int STATUS_QUERY = 0;				// 状态，查询价格
	private static final int STATUS_CANPAY = 1;				// 状态， 可付款
	private static final int STATUS_HAVEPAY = 2;			// 状态， 已付款
	/**
	 * Used as the Bundle key for the confirm button's label, both when saving in
	 * onSaveInstanceState and when reading back in tryToRecoverData.
	 */
	private String STATUS_TEXT;
	private static final String STATUS_VALUE = "status_value";
	
	private static final String JSON_OBJECT = "json_object";
	private static final String UNRENT_DAYLIST = "unrent_daylist";
	
	/**
	 * Each type picks the request that sendMsgToServer builds and is tagged with its own message
	 * code, 73 to 76, which the handler switches on.
	 */
	private static final int MSG_TYPE_PLACE_ORDER = 0;
	private static final int MSG_TYPE_PAY_ORDER = 1;
	private static final int MSG_TYPE_REFRESH_USERINFO = 2;
	private static final int MSG_TYPE_RECHARGE_OK = 3;
	
	/**
	 * Holds the button label read from saved state; resetStatus shows it instead of the default
	 * label when mIsRecover is set.
	 */
	private String mStatusText;					// 用于智能恢复数据的文本
	private Boolean mIsRecover = false;			// 判断是否为数据恢复
	/**
	 * Car info supplying brand, price_day and car_id; taken from IntentHelper, or rebuilt from the
	 * saved JSON string after recreation.
	 */
	private JSONObject mJsonObject;
	/**
	 * Set only when a place-order reply parses; the payment branch reads unit_price, insure and
	 * order_sn from it.
	 */
	private JSONObject mOrderJsonObject;
	private FButton mBtnConfirm;
	private Button mBtnStartTime;				// 取车时间设置按钮
	private Button mBtnEndTime;					// 还车时间设置按钮
	/**
	 * Passed on to the time picker and scanned by checkRentTime for days inside the chosen range.
	 */
	private ArrayList<String> mUnRentDayList;	// 不可租日期列表
	/**
	 * Written by checkRentTime as the button text plus ":00", then sent as start_time and
	 * stop_time in the place-order request.
	 */
	private String mStartTime;
	private String mStopTime;
	
	private TextView mRentPrice;
	private TextView mTotalPrice;
	private TextView mInsurePrice;
	private TextView mTotalTime;
	private TextView mDiscountPrice;
	private TextView mDisDes;
	private RelativeLayout mRelativeDiscount;
	
	/**
	 * Filled once in initAll; the date and hour parts fill in whatever the picker leaves empty in
	 * setSelectedTimeToTextView.
	 */
	private String mCurrentDateString;			// YYYY-MM-DD HH
	private String mCurrentDateStr;				// YYYY-MM-DD
	private String mCurrentHourStr;				// HH
	private int mCurrentStatus;					// 当前的点击状态等级
	private static final String LOG_TAG = "ActivityRentalPage";
	
	private Handler mHandler;
	private View.OnClickListener mBtnClickListener;
	
	@Override
	protected void onCreate(Bundle saveInstanceState)
	{
		// Data is recovered before initAll because initAll reads mJsonObject to fill the brand and
		// price views; the handler exists before any request can be sent.
		super.onCreate(saveInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_rental_page);
		// Registering with both pay lines lets finishAll in checkOrderListDialog close this screen
		// together with the rest of the flow.
		ActivityPayLine1.addActivity(this);
		ActivityPayLine2.addActivity(this);
		
		tryToRecoverData(saveInstanceState);
		initHandler();
		initAll();
		
	}

	@Override
	public void onBackPressed()
	{
		// Unregisters before finishing, so neither pay line keeps a finished activity.
		ActivityPayLine1.removeActivity(this);
		ActivityPayLine2.removeActivity(this);
		finish();
	}


	private void tryToRecoverData(Bundle savedInstanceState)
	{
		// The IntentHelper values are the defaults; a non-null saved bundle overrides them below.
		mJsonObject = (JSONObject) IntentHelper
				.getObjectForKey("intent_car_info_json");
		mUnRentDayList = (ArrayList<String>) IntentHelper
				.getObjectForKey("intent_car_rentable_time_arrlist");
		
		// if savedInstanceState is null, use the IntentHelper object
		if (null != savedInstanceState)
		{
			// This flag makes resetStatus keep the saved button label instead of resetting it to
			// the query label.
			mIsRecover = true;
			try
			{
				mJsonObject = new JSONObject(
						savedInstanceState.getString(JSON_OBJECT));
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			mUnRentDayList = savedInstanceState
					.getStringArrayList(UNRENT_DAYLIST);
			mCurrentStatus = savedInstanceState.getInt(STATUS_VALUE);
			mStatusText = savedInstanceState.getString(STATUS_TEXT);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// A Bundle cannot hold a JSONObject, so the car info is saved as a string and parsed again
		// in tryToRecoverData.
		outState.putString(JSON_OBJECT, mJsonObject.toString());
		outState.putStringArrayList(UNRENT_DAYLIST, mUnRentDayList);
		outState.putInt(STATUS_VALUE, mCurrentStatus);
		outState.putString(STATUS_TEXT, mBtnConfirm.getText().toString());
	};
	
	/**
	 * Puts the confirm button back to its starting label. After recreation it shows the saved
	 * label; otherwise it returns to the query step, so any earlier price quote is dropped.
	 */
	private void resetStatus()
	{
		if (mIsRecover)
		{
			// restore the status
			mBtnConfirm.setText(mStatusText);
		}
		else 
		{
			// A new time choice means the old quote no longer matches, so a fresh price query is
			// required before paying.
			mCurrentStatus = STATUS_QUERY;
			mBtnConfirm.setText("查询租价");
		}
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (mHandler != null) 
		{
			// Drops queued replies and clears the field. A request thread that finishes later then
			// throws at sendMessage, and the catch in sendMsgToServer absorbs it.
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}


	private void initAll()
	{
		// Binds views, installs one shared click listener and sets the initial state; the confirm
		// button must be bound before resetStatus runs at the end.
		mCurrentStatus = STATUS_QUERY;
		mCurrentDateString = CalendarUtil.getCurrentTimeStr();
		// The current-time string is "YYYY-MM-DD HH", so splitting on the space gives the date
		// part at index 0 and the hour at index 1.
		String[] temp = mCurrentDateString.split(" ");
		mCurrentDateStr = temp[0];
		mCurrentHourStr = temp[1];
		initBtnClickListener();
		
		mBtnStartTime = (Button) findViewById(R.id.rental_set_start_time);
		// Both buttons start with the same current time, so checkRentTime rejects the first
		// confirm until the user changes at least one of them.
		mBtnStartTime.setText(CalendarUtil.getCurrentTimeStr());
		mBtnEndTime = (Button) findViewById(R.id.rental_set_end_time);
		mBtnEndTime.setText(CalendarUtil.getCurrentTimeStr());
		
		mBtnStartTime.setOnClickListener(mBtnClickListener);
		mBtnEndTime.setOnClickListener(mBtnClickListener);
		
		mBtnConfirm = (FButton)findViewById(R.id.rental_btn_confirm);
		mBtnConfirm.setOnClickListener(mBtnClickListener);
		
		TextView tv_brand = (TextView) findViewById(R.id.retail_car_brand);
		tv_brand.setText("品牌:"
				+ HandleStringAndJson.getJsonString(mJsonObject, "brand"));
		TextView tv_price_day = (TextView) findViewById(R.id.retail_car_price);
		tv_price_day.setText(HandleStringAndJson.getJsonString(
				mJsonObject, "price_day") + "元/天");
		
		mTotalTime = (TextView) findViewById(R.id.rental_total_rent_time);
		mRentPrice = (TextView) findViewById(R.id.rental_total_rent_price);
		mInsurePrice = (TextView) findViewById(R.id.rental_total_rent_ensure);
		mDiscountPrice = (TextView) findViewById(R.id.rental_total_rent_discount);
		mTotalPrice = (TextView) findViewById(R.id.rental_total_rent_allprice);
		mDisDes = (TextView)findViewById(R.id.rental_total_rent_disdes);
		mRelativeDiscount = (RelativeLayout)findViewById(R.id.rental_total_rent_disrelative);
		
		resetStatus();
	}

	private void initBtnClickListener()
	{
		mBtnClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A null list is only logged; it is still handed to the picker below.
				if (null == mUnRentDayList)
				{
					Log.e(LOG_TAG, "ActivityRentalPage onClick(), null == mUnRentDayList");
				}
				switch (v.getId())
				{
					case R.id.rental_set_start_time:
					{
						// "select_time" carries the picker mode here; when the picker returns, the
						// same key holds a SelectedDateEntity, which setSelectedTimeToTextView
						// reads.
						IntentHelper.addObjectForKey("select_time",
								"type_set_start_time");
						IntentHelper
								.addObjectForKey("intent_car_rentable_time_arrlist",
										mUnRentDayList);
						
						Intent t_intent_1 = new Intent(
								ActivityRentalPage.this,
								ActivitySetRentTime.class);
						// Both time buttons use request code 21; which button gets the result is
						// decided by the entity type, not by the request code.
						ActivityRentalPage.this.startActivityForResult(
								t_intent_1, 21);
						break;
					}
					case R.id.rental_set_end_time:
					{
						IntentHelper.addObjectForKey("select_time",
								"type_set_end_time");
						IntentHelper
								.addObjectForKey("intent_car_rentable_time_arrlist",
										mUnRentDayList);
						Intent t_intent_2 = new Intent(
								ActivityRentalPage.this,
								ActivitySetRentTime.class);
						ActivityRentalPage.this.startActivityForResult(
								t_intent_2, 21);
						break;
					}
					case R.id.rental_btn_confirm:
					{
						// The same button queries, pays or refuses depending on mCurrentStatus.
						qureyPriceOrPay(mCurrentStatus);// check the price or pay order
						break;
					}
					default:
					{
						break;
					}
				}
			}

		};
	}

	private void sendMsgToServer(final int msg_type, final String amount, final String order_sn)
	{
		// Builds a form POST for msg_type on a new thread, reads the whole response body as a
		// string and posts it to mHandler. amount and order_sn are used only by the pay and
		// recharge-return requests; callers pass "" for the others.
		Thread mThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Message t_msg = new Message();
					HttpPost t_httppost = null;
					HttpClient t_client = new DefaultHttpClient();
					ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
					switch (msg_type)
					{
					case MSG_TYPE_PLACE_ORDER:
						// Each what code matches a case in initHandler, which routes the reply to
						// its handler.
						t_msg.what = 73;
						// 用户id
						t_nameValuePair.add(new BasicNameValuePair("memberId",
														UserInfoAndLoginState.getInstance().getId()));
						// 用户密码
						t_nameValuePair.add(new BasicNameValuePair("epw", 
														UserInfoAndLoginState.getInstance().getPassword()));
						// 下订单车辆id
						t_nameValuePair.add(new BasicNameValuePair("car_id",
														HandleStringAndJson.getJsonString(mJsonObject, "car_id")));
						// 开始时间
						t_nameValuePair.add(new BasicNameValuePair("start_time", mStartTime));
						// 结束时间
						t_nameValuePair.add(new BasicNameValuePair("stop_time", mStopTime));
						// Uses mStartTime and mStopTime as set by the checkRentTime call that ran
						// just before this request.
						t_httppost = new HttpPost("https://www.carrental.example/app.php/Order/doPlaceOrder");
						t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
						break;
					case MSG_TYPE_PAY_ORDER:
						t_msg.what = 74;
						t_nameValuePair.add(new BasicNameValuePair("memberId", UserInfoAndLoginState.getInstance().getId()));
						t_nameValuePair.add(new BasicNameValuePair("epw",UserInfoAndLoginState.getInstance().getPassword()));
						t_nameValuePair.add(new BasicNameValuePair("amount", amount));
						t_nameValuePair.add(new BasicNameValuePair("pay_way", "Alipay"));
						t_nameValuePair.add(new BasicNameValuePair("order_sn", order_sn));
						t_httppost = new HttpPost("https://www.carrental.example/app.php/Pay/doPayRental");
						t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
						Log.e(LOG_TAG, "order_sn = " + order_sn + ", amount = " + amount
								+ ", memberId = " + UserInfoAndLoginState.getInstance().getId());
						break;
					case MSG_TYPE_REFRESH_USERINFO:
						t_msg.what = 75;
						// 用户id
						t_nameValuePair.add(new BasicNameValuePair("memberId",
															 UserInfoAndLoginState.getInstance().getId()));
						// 用户密码
						t_nameValuePair.add(new BasicNameValuePair("epw",
															 UserInfoAndLoginState.getInstance().getPassword()));
						t_httppost = new HttpPost("https://www.carrental.example/app.php/Member/doGetMember");
						t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
						break;
					case MSG_TYPE_RECHARGE_OK:
						t_msg.what = 76;
						t_nameValuePair.add(new BasicNameValuePair("memberId", UserInfoAndLoginState.getInstance().getId()));
						t_nameValuePair.add(new BasicNameValuePair("epw",UserInfoAndLoginState.getInstance().getPassword()));
						t_nameValuePair.add(new BasicNameValuePair("amount", amount));
						t_nameValuePair.add(new BasicNameValuePair("pay_way", "Alipay"));
						t_nameValuePair.add(new BasicNameValuePair("order_sn", order_sn));
						t_httppost = new HttpPost("https://www.carrental.example/app.php/Pay/doRechargeReturn");
						t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
						break;
					default:
						break;
					}
					
					// Runs the blocking request off the UI thread; the body is turned into one
					// string before being handed over.
					HttpResponse t_response = t_client.execute(t_httppost);
					BufferedReader t_reader = new BufferedReader(
							new InputStreamReader(t_response.getEntity()
									.getContent()));
					String result_str = HandleStringAndJson.getStringFromBufferReader(t_reader).toString();
					t_msg.obj = result_str;
					// Hands the reply string to the UI thread, where views may be changed.
					mHandler.sendMessage(t_msg);
				} catch (Exception e)
				{
					// Any network or parse failure is only printed and no message is sent, so the
					// screen shows nothing in response.
					e.printStackTrace();
				}
			}
		});
		mThread.start();
	}

	
	private void initHandler()
	{
		// Created during onCreate on the main thread, so handleMessage runs on the UI thread and
		// may update views and show toasts.
		mHandler = new Handler()
        {
			@Override
			public void handleMessage(Message msg)
			{
				JSONObject infoObject = null;
				switch (msg.what)
				{
					// get car rent order price
					case 73:
					{
						handlePlaceOrderResult(msg.obj.toString());
						break;
					}
					// pay order use alipay
					case 74:
					{
						handlePayAlipayResult(msg.obj.toString());
						break;
					}
					// login or refresh the user's information
					// this time is for refreshing userinfo
					case 75:
					{
						try
						{
							// The member reply is parsed and stored as the logged-in user's data,
							// refreshing the balances that the payment branch checks.
							infoObject = new JSONObject(msg.obj.toString());
							UserInfoAndLoginState.getInstance().setIsLogin(true);
							UserInfoAndLoginState.getInstance().setDataToUserInfoEntity(
															infoObject);
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
						break;
					}
					case 76:
					{
						// A confirmed recharge is followed by a member refresh, so the next
						// payment check sees the new balance.
						sendMsgToServer(MSG_TYPE_REFRESH_USERINFO, "", "");
						break;
					}
					default:
						break;
					}
				}
			};
	}
	
	/**
	 *  handle the pay result
	 */
	private void handlePayAlipayResult(String result)
	{
		// The server returns JSON string literals, so the comparisons include the surrounding
		// quotes; a reply not listed here produces no feedback.
		if (result.equals("\"T_OK\""))
		{
			// Marking the order paid makes later confirm clicks show the "already paid" toast
			// instead of paying again.
			mCurrentStatus = STATUS_HAVEPAY;
			checkOrderListDialog();
			Toast.makeText(ActivityRentalPage.this, "支付成功", Toast.LENGTH_SHORT).show();
		} else if (result.equals("\"AMOUNT_NOT_ENOUGH\""))
		{
			Toast.makeText(ActivityRentalPage.this, "余额不足，请先到平台上充值", Toast.LENGTH_SHORT).show();
		} else if (result.equals("\"FROZEN_AMOUNT_NOT_ENOUGH\""))
		{
			Toast.makeText(ActivityRentalPage.this, "押金不足，请先到平台上充值", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * check order status dialog
	 */
	private void checkOrderListDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ActivityRentalPage.this);
		builder.setMessage("您已成功支付相关费用，前往订单列表查看订单状态？");
		builder.setTitle("提示");
		builder.setPositiveButton("立即查看", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Closes every activity registered with either pay line, this one included, before
				// opening the order list.
				ActivityPayLine1.finishAll();
				ActivityPayLine2.finishAll();
				// The flag tells the renter order list which page to load.
				IntentHelper.addObjectForKey("actrental_to_renter", "getcarpage");// 设置标志，租客列表加载租客界面
				Intent intent = new Intent(ActivityRentalPage.this, ActivityRenterOrderList.class);
				ActivityRentalPage.this.startActivity(intent);
			}
		});
		builder.setNegativeButton("暂不查看", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 *  handle the server place order result
	 */
	private void handlePlaceOrderResult(String result)
	{
		// Known error replies show a toast and leave the status unchanged, so the user can query
		// again.
		if (result.equals("\"T_FAIL\"") || result.equals("\"NORESULT\""))
		{
			Toast.makeText(ActivityRentalPage.this, "对不起，服务器正忙，请稍后重试", 
					Toast.LENGTH_SHORT).show();
		} else if (result.equals("\"DATETIME_DISABLE_ERROR\""))
		{
			Toast.makeText(ActivityRentalPage.this,
					"该时间段已被租掉", Toast.LENGTH_SHORT).show();
		} else 
		{
			try
			{
				// Any other reply is treated as the order JSON; if it does not parse, the catch
				// shows the busy message and the status stays at query.
				mOrderJsonObject = new JSONObject(result);
				mCurrentStatus = STATUS_CANPAY;
				mBtnConfirm.setText("立即付款");
				// start_time and stop_time arrive as numeric strings and are passed as longs to
				// getDiffTimeString for the duration text.
				long starttime = Long
						.parseLong(HandleStringAndJson.getJsonString(
								mOrderJsonObject, "start_time"));
				long endtime = Long
						.parseLong(HandleStringAndJson.getJsonString(
								mOrderJsonObject, "stop_time"));

				String diff_time = CalendarUtil.getDiffTimeString(starttime,
						endtime);
				mTotalTime.setText(diff_time);

				float unit_price = Float.parseFloat(HandleStringAndJson
						.getJsonString(mOrderJsonObject, "unit_price"));
				float discount = Float.parseFloat(HandleStringAndJson
						.getJsonString(mOrderJsonObject, "discount"));
				float insure = Float.parseFloat(HandleStringAndJson
						.getJsonString(mOrderJsonObject, "insure"));

				// Java adds the two floats before appending "", so with unit_price 300, discount
				// 50 and insure 20 the rent shows "350.0元" and the total shows "320.0元".
				String rent_price = unit_price + discount + "";
				mRentPrice.setText(rent_price + "元");
				mInsurePrice.setText(insure + "元");
				mTotalPrice.setText(unit_price + insure + "元");
				
				String discountDesc = HandleStringAndJson.getJsonString(
						mOrderJsonObject, "discountDesc");
				// The discount row is shown only when discountDesc has content; an empty value or
				// the text "null" hides it.
				if (discountDesc.equals("") || discountDesc.equals("null"))
				{
					mRelativeDiscount.setVisibility(View.GONE);
				} else 
				{
					mDisDes.setText(discountDesc);
					mDiscountPrice.setText("-"+discount +"元");
					mRelativeDiscount.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
				Toast.makeText(ActivityRentalPage.this, "对不起，服务器正忙，请稍后重试", 
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void setSelectedTimeToTextView()
	{
		// The picker leaves its choice under "select_time"; if nothing is there, only an error is
		// logged and both buttons keep their text.
		SelectedDateEntity dateEntity = (SelectedDateEntity) IntentHelper
				.getObjectForKey("select_time");
		if (null == dateEntity)
		{
			Log.e(LOG_TAG, "setSelectedTimeToTextView, error +++++++++++++");
		} else
		{
			String t_string = "";
			// Empty parts fall back to the time captured in initAll; an empty date with hour "14"
			// gives mCurrentDateStr + " 14".
			if (!dateEntity.getSelectedDate().equals(""))
			{
				t_string += dateEntity.getSelectedDate();
			} else
			{
				t_string += mCurrentDateStr;
			}
			if (!dateEntity.getSelectedHour().equals(""))
			{
				t_string += " " + dateEntity.getSelectedHour();
			} else
			{
				t_string += " " + mCurrentHourStr;
			}
			
			// The entity type sent to the picker decides which button is updated; any other type
			// updates neither.
			if (dateEntity.getEntityType().equals("type_set_start_time"))
			{
				mBtnStartTime.setText(t_string);
			}else if (dateEntity.getEntityType().equals("type_set_end_time"))
			{
				mBtnEndTime.setText(t_string);
			}
		}
	}

	/**
	 * query price or pay the order
	 * @param currentStatus
	 */
	private void qureyPriceOrPay(int currentStatus)
	{
		// The times are checked before every branch, including the already-paid one, so an invalid
		// range only shows the time error.
		if (checkRentTime())
		{
			switch (currentStatus)
			{
				case STATUS_QUERY:
				{
					// Requests an order quote; the reply moves the status to CANPAY in
					// handlePlaceOrderResult.
					sendMsgToServer(MSG_TYPE_PLACE_ORDER, "", "");
					break;
				}
				// payment module
				case STATUS_CANPAY:
				{
	
					double unit_price = Double.parseDouble(HandleStringAndJson.getJsonString(mOrderJsonObject, "unit_price"));
					double insure = Double.parseDouble(HandleStringAndJson.getJsonString(mOrderJsonObject, "insure"));
					// The deposit values are strings kept on the user object, so they are only as
					// current as the last member refresh.
					double enable_deposid = Double.parseDouble(UserInfoAndLoginState.getInstance().getEnable_deposid());
					double unenable_deposid = Double.parseDouble(UserInfoAndLoginState.getInstance().getUnenable_deposid());
					Log.e(LOG_TAG, "enable_deposid = " + enable_deposid + ", unenable_deposid = " + unenable_deposid);
					
					// 余额或违章押金不足时需先充值
					if (unit_price + insure > enable_deposid || unenable_deposid < 2000.0) 
					{
						// 填充充值dialog
						String msg_str = null;
						// Recharge is required if the fee exceeds the available balance or the
						// violation deposit is under 2000; the deposit message wins. Example: unit
						// 300, insure 20, available 500, deposit 1500 gives 320 ≤ 500, but 1500 <
						// 2000, so the deposit message is shown.
						if (unenable_deposid < 2000.0)
						{
							msg_str = "您的违章押金不足 2000 元，请先到平台进行充值";
							
						}else 
						{
							msg_str = "您的可用余额不足，请先到平台进行充值";
						}
						rechargeDialog(msg_str);
					}
					else 
					{
						// Only with enough balance and deposit does the user get the final
						// confirmation before the pay request is sent.
						buildConfirmDialogThenShow(HandleStringAndJson.getJsonString(mOrderJsonObject, "order_sn"), unit_price, insure);
					}
					break;
				}
				case STATUS_HAVEPAY:
				{
					// The paid status is never reset by this branch, so every later press lands
					// here.
					Toast.makeText(ActivityRentalPage.this, "您已付款，不能重复付款",	Toast.LENGTH_SHORT).show();
					break;
				}
				default:
					break;
			}
		}
	}

	private void rechargeDialog(String msg_str)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg_str);
		builder.setTitle("提示");
		builder.setPositiveButton("现在去充值", new android.content.DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Builds a recharge order number from the member id with amount 0.0 and passes the
				// parcel through IntentHelper to the Alipay screen.
				String order_str = AlipayUtil.createOrderNumber(UserInfoAndLoginState.getInstance().getId());
				OrderParcel orderParcel = new OrderParcel("平台充值", order_str, 0.0);
				IntentHelper.addObjectForKey("pay_parcel", orderParcel);
				Intent t_intent_2 = new Intent(ActivityRentalPage.this, ActivityAlipay.class);
				// Request code 24 sends the recharge result to onActivityResult, which reports it
				// to the server.
				ActivityRentalPage.this.startActivityForResult(t_intent_2, 24);
			}
		});
		builder.setNegativeButton("暂不充值", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	public void buildConfirmDialogThenShow(final String order_sn, final double unit_price, final double insure)
	{
		// Nothing is charged until the positive button sends the pay request; cancelling only
		// shows a toast.
		AlertDialog.Builder builder = new AlertDialog.Builder(ActivityRentalPage.this);
		builder.setMessage("确认付款，系统将从平台上扣除相关费用，请小心操作，确认支付？");
		builder.setTitle("安全提示");
		builder.setPositiveButton("确认付款",
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The amount is the double sum as a string, so 300.0 + 20.0 sends "320.0".
						sendMsgToServer(MSG_TYPE_PAY_ORDER, unit_price + insure+"", order_sn);
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("取消操作",
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Toast.makeText(ActivityRentalPage.this, "已取消付款",
								Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
	private Boolean checkRentTime()
	{
		// Checks the range taken from the button texts, each "YYYY-MM-DD HH", and stores the
		// padded times for the order request. Returns false with a toast at the first rule that
		// fails.
		String startTime = (String) mBtnStartTime.getText();
		String endTime = (String) mBtnEndTime.getText();
		String[] t_start = startTime.split(" ");
		String[] t_end = endTime.split(" ");
		
		// Identical texts are rejected first, which also covers the untouched initial state in
		// which both buttons show the current time.
		if (startTime.equals(endTime))
		{
			Toast.makeText(ActivityRentalPage.this, "取车时间和还车时间不能相同",
					Toast.LENGTH_LONG).show();
			return false;
		} else
		{
			// The ":00" suffix is stored even if a later check fails; only a true result leads to
			// a request.
			mStartTime = startTime + ":00";
			mStopTime = endTime + ":00";
			Log.e(LOG_TAG, "startTime = " + startTime + ", endTime = " + endTime);
			Date startDate = CalendarUtil.getDateFromHourLevelString(startTime);
			Date endDate = CalendarUtil.getDateFromHourLevelString(endTime);
			// The end must fall strictly after the start at hour level, by the comparison in
			// CompareUtil.
			if (!CompareUtil.isDate1BeforeDate2(startDate, endDate))
			{
				Toast.makeText(ActivityRentalPage.this, "还车时间不能早于取车时间",
						Toast.LENGTH_LONG).show();
				return false;
			} else
			{
				// When the first list entry is this marker string, the unrentable-day check is
				// skipped entirely.
				if (!mUnRentDayList.get(0).equals("******"))
				{
					ArrayList<String> unRentalDayArr = new ArrayList<>();
					for (String dayStr : mUnRentDayList)
					{
						// "null" entries are dropped; each other entry is reformatted so it can be
						// compared with the day strings built below.
						if (!"null".equals(dayStr))
						{
							unRentalDayArr.add(CalendarUtil
									.getFormatDayStrArrFromSrcDayStrArr(dayStr));
						}
					}
					// Expands the start and end date parts into every day string in the range; any
					// match with an unrentable day rejects the selection.
					ArrayList<String> selected_day_arr = CalendarUtil.getDayLevelStringArrayFromDate(t_start[0], t_end[0]);
					for (String dayStr : selected_day_arr)
					{
						if (unRentalDayArr.contains(dayStr))
						{
							Toast.makeText(ActivityRentalPage.this, "取车时间和还车时间之间不能包括不可租时间",
									Toast.LENGTH_LONG).show();
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		// Sorts results by request code: 21 is the time picker, 24 the recharge screen, 23 a
		// payment.
		switch (requestCode)
		{
			case 21:
			{
				if (Activity.RESULT_OK == resultCode)
				{
					// The reset comes before the new time is shown, so changing a time always
					// forces a new price query.
					resetStatus();
					setSelectedTimeToTextView();
				}
				break;
			}
			case 23:
			{
				if (Activity.RESULT_OK == resultCode)
				{
					// Marks the order paid, then sends a pay request with an empty amount and
					// order number.
					mCurrentStatus = STATUS_HAVEPAY;
					sendMsgToServer(MSG_TYPE_PAY_ORDER, "", "");
				}
				break;
			}
			case 24:
			{
				if (Activity.RESULT_OK == resultCode)
				{
					Toast.makeText(ActivityRentalPage.this, "充值成功", Toast.LENGTH_SHORT).show();
					// The recharge screen returns the paid amount and its order number as extras;
					// both are reported, and the handler then refreshes the member data.
					sendMsgToServer(MSG_TYPE_RECHARGE_OK, data.getStringExtra("alipay_pay_price"),
							data.getStringExtra("alipay_order_num"));
				}
				break;
			}
			default:
				break;
		}
	}

}
