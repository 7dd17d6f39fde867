/*
 * Shows one rental order from the renter's side as a column of step panels, and moves the order
 * forward through payment, pickup, return and rating. The order JSON comes from IntentHelper under
 * "order_info", or from the saved Bundle. initTopItemAndStep1 fills the header and step 1, and
 * resetOtherItem picks a status method from the order's "flag" that sets which panels are visible.
 * Button clicks start the payment or photo activities, or POST to the server on a new thread each
 * time. Replies come back to the main thread through the static mHandler as Messages with codes
 * 65–69 or 86, and these show toasts and re-render the steps. onCreate has to find the views
 * before filling them and create the handler before any request is sent.
 */
package cn.velvania.order.renter;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import appceo.base2.R;

import cn.velvania.alipay.ActivityAlipay;
import cn.velvania.alipay.AlipayUtil;
import cn.velvania.commonutil.BitmapLruCache;
import cn.velvania.commonutil.CalendarUtil;
import cn.velvania.commonutil.HandleStringAndJson;
import cn.velvania.commonutil.IntentHelper;
import cn.velvania.order.OrderParcel;
import cn.velvania.rangebar.RangeBar;
import cn.velvania.registerandlogin.UserInfoAndLoginState;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import info.hoang8f.widget.FButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityOrderRenterModel extends Activity{
	
	/**
	 * Tag for Log output; JSON_DATA is the Bundle key under which the order JSON is saved as a
	 * string.
	 */
	private final String LOG_TAG = "OrderRenterModel";
	private final String JSON_DATA = "json_data";
	
	/**
	 * Request kinds for postMessageToServer; each one picks an endpoint and a reply code:
	 * PAYRENT→65, PAYRULE→66, CONFIRM_GETCAR→67, CONFIRM_RETURNCAR→69.
	 */
	private final int MSG_TYPE_PAYRENT = 0;
	private final int MSG_TYPE_PAYRULE = 1;
	private final int MSG_CONFIRM_GETCAR = 2;
	private final int MSG_CONFIRM_RETURNCAR = 3;
	private final int MSG_SUB_COMMENT = 4;
	
	//图片加载控件
	private RequestQueue mRequestQueue;
	/**
	 * Built in initTopItemAndStep1 over mRequestQueue with a BitmapLruCache, and used only for the
	 * car thumbnail NetworkImageView.
	 */
	private ImageLoader mImageLoader;
	
	/**
	 * Step panels, numbered after the order steps; the status methods switch them between VISIBLE
	 * and GONE to show how far the order has got.
	 */
	private LinearLayout mContent2;
	private RelativeLayout mContent4;
	private RelativeLayout mContent5;
	private RelativeLayout mContent6;
	private RelativeLayout mContent7;
	private RelativeLayout mContent10;
	private RelativeLayout mContent10Ebody;
	private RelativeLayout mContent11;
	/**
	 * Sub-views of step 2: the payment status block, the rent and insurance price lines (filled in
	 * initTopItemAndStep1) and the pay button that opens payRent.
	 */
	private LinearLayout mCon2PayStatusBody;
	private TextView mCon2RentPrice;
	private TextView mCon2Insurance;
	private TextView mCon2HavePay;
	private FButton mCon2BtnConfirmPay;
	private TextView mCon4HaveAccepted;
	private FButton mCon5BtnPhoto;
	private FButton mCon6BtnPhoto;
	private FButton mCon5BtnConfirmGet;
	private FButton mCon7BtnConfirmRet;
	private TextView mCon5ConfirmGet;
	private TextView mCon5Top;
	private TextView mCon7ConfirmRet;
	private LinearLayout mCon5BtnLinear;
	
	/**
	 * Per-step state icons, switched to the checkmark drawable once a step counts as done.
	 */
	private ImageView mStep2Img;
	private ImageView mStep4Img;
	private ImageView mStep5Img;
	private ImageView mStep6Img;
	private ImageView mStep7Img;
	private ImageView mStep10Img;
	
	private TextView mCon10Finish;
	private EditText mCon10Evaluate;
	/**
	 * Rating bars for the rent and the car; their right index plus one is sent as the mark, so
	 * index 4 sends "5".
	 */
	private RangeBar mRangeBar1;
	private RangeBar mRangeBar2;
	private FButton mCon10BtnSubmit;
	
	/**
	 * Parsed from the order's "flag" field; resetOtherItem uses it once, in onCreate, to choose
	 * the first view.
	 */
	private int mOrderStatusFlag;
	/**
	 * Raw reply body of the pickup status request, quotes included, for example
	 * "\"CAR_COLLECTED\""; set by the handler just before setStatu5View reads it.
	 */
	private String mStep5ResultStr;
	
	/**
	 * The order data; read on the main thread and, for order_sn and id, on the worker threads that
	 * build requests.
	 */
	private JSONObject mJsonObject;
	/**
	 * Static, so worker threads can post to it; created in initHandler and set to null in
	 * onDestroy, after which a late reply's sendMessage throws and the worker's catch only prints
	 * it.
	 */
	private static Handler mHandler;

	/**
	 * Order matters: the handler must exist before any request, initOtherItem must find the views
	 * before initTopItemAndStep1 writes mCon2RentPrice and mCon2Insurance, and resetOtherItem
	 * needs the flag parsed there.
	 */
	@Override
	protected void onCreate(Bundle saveInstanceState){
		super.onCreate(saveInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_renterorder_model);
		initHandler();
		initOtherItem();
		initTopItemAndStep1(saveInstanceState);
		resetOtherItem(mOrderStatusFlag);
	}
	
	@Override 
	protected void onDestroy(){
		super.onDestroy();
		// Stops the Volley dispatcher threads started by Volley.newRequestQueue.
		mRequestQueue.stop();	//结束图片请求队列的线程
		if(mHandler != null){
			// Passing null removes every pending message; clearing the reference then stops later
			// worker replies from reaching a destroyed activity's views.
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}

	/**
	 * When a saved Bundle exists, its JSON string replaces the object taken from IntentHelper; a
	 * JSONException is only printed and leaves mJsonObject as it was.
	 */
	private void tryToRecoverData(Bundle savedInstanceState){
		if(savedInstanceState != null){
			try{
    			mJsonObject = new JSONObject(savedInstanceState.getString(JSON_DATA));
    		}catch(JSONException e){
    			e.printStackTrace();
    		}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// Stored as a string, because a JSONObject can't be put into a Bundle directly;
		// tryToRecoverData parses it back.
		outState.putString(JSON_DATA, mJsonObject.toString());
	}
	
	private void initTopItemAndStep1(final Bundle saveInstanceState){
		// IntentHelper holds the object from the calling screen; tryToRecoverData runs next, so
		// saved state wins over it after recreation.
		Object json_object = IntentHelper.getObjectForKey("order_info");
		if(json_object != null){
			mJsonObject = (JSONObject) json_object;
		}
		tryToRecoverData(saveInstanceState);
		mRequestQueue = Volley.newRequestQueue(this);
		mImageLoader=new ImageLoader(mRequestQueue, new BitmapLruCache());
		mOrderStatusFlag = Integer.parseInt(HandleStringAndJson.getJsonString(mJsonObject, "flag"));
		
		NetworkImageView imageView = (NetworkImageView)findViewById(R.id.order_renter_detail_carthumb);
		JSONObject object = HandleStringAndJson.getJsonObject(mJsonObject, "cover");
		// The JSON's "list_pic" is a relative path, so the host is prefixed to make a full image
		// URL.
		String img_url = "http://www.carhire.example" + HandleStringAndJson.getJsonString(object, "list_pic");
		imageView.setImageUrl(img_url, mImageLoader);
		imageView.setDefaultImageResId(R.drawable.car_owner_defaultcar);
		
		TextView carBrand = (TextView) findViewById(R.id.order_renter_detail_carbrand);
		TextView orderCode = (TextView) findViewById(R.id.order_renter_detail_ordercode);
		TextView orderTime = (TextView) findViewById(R.id.order_renter_detail_ordertime);
		TextView totalTime = (TextView) findViewById(R.id.order_renter_detail_totaltime);

		String pay_status = HandleStringAndJson.getJsonString(mJsonObject, "pay_status");
		// The owner's phone number is added after the brand only when pay_status is "1" or "3";
		// any other value shows the brand alone.
		if(pay_status.equals("1") || pay_status.equals("3")){
			carBrand.setText(HandleStringAndJson.getJsonString(mJsonObject, "brand") + "(车主手机号 : " + HandleStringAndJson.getJsonString(mJsonObject, "owner_phone") + ")");
		}else{
			carBrand.setText(HandleStringAndJson.getJsonString(mJsonObject, "brand"));
		}
		orderCode.setText("订单号:" + HandleStringAndJson.getJsonString(mJsonObject, "order_sn"));
		// The creation, start and stop times arrive as numeric strings and are turned into display
		// text by CalendarUtil; the start–stop difference is computed once and used in both the
		// header and step 1.
		long order_time = Integer.parseInt(HandleStringAndJson.getJsonString(mJsonObject, "create_time"));
		orderTime.setText("下单时间:" + CalendarUtil.getTimeStrFromTimestamp(order_time));
		long starttime = Long.parseLong(HandleStringAndJson.getJsonString(mJsonObject, "start_time"));
		long endtime = Long.parseLong(HandleStringAndJson.getJsonString(mJsonObject, "stop_time"));
		String diff_time = CalendarUtil.getDiffTimeString(starttime, endtime);
		totalTime.setText("租用总时长:" + diff_time);
		
		//=============================== Step 1 ===========================
		
		TextView start_time = (TextView) findViewById(R.id.orderrenter_step1_detail_starttime);
		TextView end_time = (TextView) findViewById(R.id.orderrenter_step1_detail_returntime);
		TextView total_time = (TextView) findViewById(R.id.orderrenter_step1_detail_totaltime);
		TextView rent_price = (TextView) findViewById(R.id.orderrenter_step1_detail_rentprice);
		TextView oil_type = (TextView) findViewById(R.id.orderrenter_step1_detail_oiltype);
		TextView total_price = (TextView) findViewById(R.id.orderrenter_step1_detail_allprice);
		
		start_time.setText(CalendarUtil.getTimeStrFromTimestamp(starttime));
		end_time.setText(CalendarUtil.getTimeStrFromTimestamp(endtime));
		total_time.setText(diff_time);
		String rent_price_str = HandleStringAndJson.getJsonString(mJsonObject, "unit_price");
		rent_price.setText(rent_price_str + "元");
		
		// oil_pay "1" selects the return-at-original-fuel-level text; any other value shows the
		// mileage-based text.
		if(HandleStringAndJson.getJsonString(mJsonObject, "oil_pay").equals("1")){
			oil_type.setText("按原油位还车");			
		}else{
			oil_type.setText("按里程计算");
		}
		
		// The total is shown as a sum expression and not added up: unit_price "300" and insure
		// "50" display as "300+50元"; payRent does the numeric sum.
		String total_price_str = rent_price_str + "+" + HandleStringAndJson.getJsonString(mJsonObject, "insure") + "元";
		total_price.setText(total_price_str);
		
		// These two views belong to step 2 and are non-null only because onCreate calls
		// initOtherItem first.
		mCon2RentPrice.setText("租车租金:"+rent_price_str+"元");
		mCon2Insurance.setText("租车保险费:"+HandleStringAndJson.getJsonString(mJsonObject, "insure")+"元");
	}
	
	/**
	 * Finds every step view and routes the six action buttons through one listener that switches
	 * on the clicked view's id.
	 */
	private void initOtherItem(){
		mContent2 = (LinearLayout) findViewById(R.id.orderrenter_step2_content);
		mContent4 = (RelativeLayout) findViewById(R.id.orderrenter_step4_content);
		mContent5 = (RelativeLayout) findViewById(R.id.orderrenter_step5_content);
		mContent6 = (RelativeLayout) findViewById(R.id.orderrenter_step6_content);
		mContent7 = (RelativeLayout) findViewById(R.id.orderrenter_step7_content);
		mContent10 = (RelativeLayout) findViewById(R.id.orderrenter_step10_content);
		mContent11 = (RelativeLayout) findViewById(R.id.orderrenter_step11_content);
		
		mStep2Img = (ImageView) findViewById(R.id.order_step2_stateimg);
		mStep4Img = (ImageView) findViewById(R.id.order_step4_stateimg);
		mStep5Img = (ImageView) findViewById(R.id.order_step5_stateimg);
		mStep6Img = (ImageView) findViewById(R.id.order_step6_stateimg);
		mStep7Img = (ImageView) findViewById(R.id.order_step7_stateimg);
		mStep10Img = (ImageView) findViewById(R.id.order_step10_stateimg);

		mCon2PayStatusBody = (LinearLayout) findViewById(R.id.orderrenter_step2_statusbody);
		mCon2RentPrice = (TextView) findViewById(R.id.orderrenter_step2_rentprice);
		mCon2Insurance = (TextView) findViewById(R.id.orderrenter_step2_insuranceprice);
		mCon2HavePay = (TextView) findViewById(R.id.orderrenter_step2_paystatus);
		mCon2BtnConfirmPay = (FButton) findViewById(R.id.orderrenter_step2_payconfirm);
		
		mCon4HaveAccepted = (TextView) findViewById(R.id.orderrenter_step4_isaccepted);
		mCon5BtnLinear = (LinearLayout) findViewById(R.id.orderrenter_step5_twobtn);
		mCon5Top = (TextView) findViewById(R.id.orderrenter_step5_top);
		mCon5BtnPhoto = (FButton) findViewById(R.id.orderrenter_step5_takephoto);
		mCon5ConfirmGet = (TextView) findViewById(R.id.orderrenter_step5_confirmget);
		
		mCon5BtnLinear = (LinearLayout) findViewById(R.id.orderrenter_step5_twobtn);
		mCon5BtnPhoto = (FButton) findViewById(R.id.orderrenter_step5_takephoto);
		mCon5BtnConfirmGet = (FButton) findViewById(R.id.orderrenter_step5_congetcar);
		mCon6BtnPhoto = (FButton) findViewById(R.id.orderrenter_step6_takephoto);
		mCon7ConfirmRet = (TextView) findViewById(R.id.orderrenter_confirmget);
		mCon7BtnConfirmRet = (FButton) findViewById(R.id.orderrenter_step7_conretcar);
		
		mContent10Ebody = (RelativeLayout) findViewById(R.id.orderrenter_step10_ebody);
		mCon10Finish = (TextView) findViewById(R.id.orderrenter_step10_finish);
		mCon10Evaluate = (EditText) findViewById(R.id.orderrenter_step10_evaluate);
		
		mCon10BtnSubmit = (FButton) findViewById(R.id.orderrenter_step10_submit);
		mRangeBar1 = (RangeBar)findViewById(R.id.orderrenter_step10_rate_1);
		mRangeBar2 = (RangeBar)findViewById(R.id.orderrenter_step10_rate_2);
		
		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.orderrenter_step2_payconfirm:
					payRent();
					break;
				// Both photo buttons hand a title key and the order JSON to
				// ActivityTakeInsurePhoto through IntentHelper; steps 5 and 6 differ only in the
				// "photo_title" value.
				case R.id.orderrenter_step5_takephoto:
					IntentHelper.addObjectForKey("photo_title", "photo_car");
					IntentHelper.addObjectForKey("renterorder_to_takephoto", mJsonObject);
					Intent intent = new Intent(ActivityOrderRenterModel.this, ActivityTakeInsurePhoto.class);
					startActivity(intent);
					break;
				case R.id.orderrenter_step5_congetcar:
					// The three nulls fill the order_sn_seq, amount and status parameters, which
					// only the payment request kinds read.
					postMessageToServer(MSG_CONFIRM_GETCAR, null, null ,null);
					break;
				case R.id.orderrenter_step6_takephoto:
					IntentHelper.addObjectForKey("photo_title", "photo_insure");
					IntentHelper.addObjectForKey("renterorder_to_takephoto", mJsonObject);
					Intent intent2 = new Intent(ActivityOrderRenterModel.this, ActivityTakeInsurePhoto.class);
					startActivity(intent2);
					break;
				case R.id.orderrenter_step7_conretcar:
					postMessageToServer(MSG_CONFIRM_RETURNCAR, null, null, null);
					break;
				case R.id.orderrenter_step10_submit:
					// Marks are 1-based: the bar's right index is 0-based, so one is added before
					// sending.
					int rent_mark = mRangeBar1.getRightIndex()+1;
					int car_mark = mRangeBar2.getRightIndex()+1;
					sendCommentToServer(mCon10Evaluate.getText().toString(), "" + rent_mark, "" + car_mark, "");
					break;
				}
			}
		};
		
		mCon2BtnConfirmPay.setOnClickListener(onClickListener);
		mCon5BtnPhoto.setOnClickListener(onClickListener);
		mCon5BtnConfirmGet.setOnClickListener(onClickListener);
		mCon6BtnPhoto.setOnClickListener(onClickListener);
		mCon7BtnConfirmRet.setOnClickListener(onClickListener);
		mCon10BtnSubmit.setOnClickListener(onClickListener);
	}	
	
	/**
	 * Sums unit_price and insure as doubles (300 + 50 gives 350.0) and passes an OrderParcel with
	 * a new order number made from the user id to ActivityAlipay through IntentHelper
	 * "pay_parcel". The request code 19 is what onActivityResult matches on.
	 */
	private void payRent(){		
		double total_price = Double.parseDouble(HandleStringAndJson.getJsonString(mJsonObject, "unit_price"))
				+ Double.parseDouble(HandleStringAndJson.getJsonString(mJsonObject, "insure"));
		OrderParcel orderParcel = new OrderParcel("租车租金及保险费", AlipayUtil.createOrderNumber(UserInfoAndLoginState.getInstance().getId()), total_price);
		IntentHelper.addObjectForKey("pay_parcel", orderParcel);
		Intent intent = new Intent(ActivityOrderRenterModel.this, ActivityAlipay.class);
		startActivityForResult(intent, 19);
	}	
	
	/**
	 * Maps the order flag to a view. Flag 5 renders nothing at once but starts loadStatus5Info,
	 * whose reply renders through setStatu5View; flag 7 shows the finished view. Flags not listed
	 * leave the layout as inflated.
	 */
	private void resetOtherItem(int statusFlag){
		/*
		Flag = 1 提交订单
		Flag = 2 确认支付
		Flag = 4 车主是否已接受 
		Flag = 5 确认取车页面
		Flag = 8 拒绝接受
		Flag = 9 未接受被取消
		Flag = 10 租客确认还车
		*/
		switch(statusFlag){
		case 1: status1(); break;
		case 2: status2(); break;
		case 4: status4(); break;
		case 5: loadStatus5Info(); break;
		case 7: status7(); break;
		case 8: status8(); break;
		case 9: status9(); break;
		case 10: status10(); break;
		}
	}
	
	/**
	 * Posts the rating and comment text with the user's id, password and order_sn on a new thread;
	 * the reply body goes to the handler as code 86, and a failed request is only printed, with no
	 * toast.
	 */
	private void sendCommentToServer(final String rent_com, final String rent_mark, final String car_mark, final String composite_mark){
		Thread mThread = new Thread(new Runnable(){

			@Override
			public void run() {
				try{
					ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
					t_nameValuePair.add(new BasicNameValuePair(
			                "member_id", UserInfoAndLoginState.getInstance().getId()));
					t_nameValuePair.add(new BasicNameValuePair(
			                "epw", UserInfoAndLoginState.getInstance().getPassword()));
					t_nameValuePair.add(new BasicNameValuePair(
			                "order_sn", HandleStringAndJson.getJsonString(mJsonObject, "order_sn")));
					t_nameValuePair.add(new BasicNameValuePair(
			                "rent_com", rent_com));
					t_nameValuePair.add(new BasicNameValuePair(
			                "rent_mark", rent_mark));
					t_nameValuePair.add(new BasicNameValuePair(
			                "car_mark", car_mark));
					// The composite_mark parameter is not taken from the method's argument; the
					// request always carries "10".
					t_nameValuePair.add(new BasicNameValuePair(
			                "composite_mark","10"));
					HttpClient t_client = new DefaultHttpClient();
					HttpPost t_httppost = new HttpPost(
			                "https://www.carhire.example/app.php/Order/doMemberComment");
					// The charset is given as UTF-8, so the free-text comment is form-encoded as
					// UTF-8.
					t_httppost.setEntity(new UrlEncodedFormEntity(
			                t_nameValuePair, "UTF-8"));
					HttpResponse t_response = t_client.execute(t_httppost);
					BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
					String result_str = HandleStringAndJson.getStringFromBufferReader(t_reader).toString();
					Message t_msg = new Message();
					t_msg.what = 86;
					t_msg.obj = result_str;
					mHandler.sendMessage(t_msg);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
		});
		mThread.start();
	}
	
	/**
	 * Success means the reply body is exactly the JSON string literal "T_OK", quotes included.
	 * Success switches to the finished view with status7 and offers the lottery dialog; anything
	 * else only shows a failure toast.
	 */
	private void handleCommontRet(String result){
		Log.e(LOG_TAG, "+++++++++++++ result_str = " + result);
		if(result.equals("\"T_OK\"")){
			Toast.makeText(ActivityOrderRenterModel.this, "评价提交成功", Toast.LENGTH_SHORT).show();
			status7();
			showLotteryAlert();
		}else{
			Toast.makeText(ActivityOrderRenterModel.this, "评价提交操失败，请稍后重试", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Both buttons just dismiss the dialog; neither one starts anything.
	 */
	private void showLotteryAlert(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("亲！评论提交成功，您获得抽奖机会，马上去试试运气吧！");
		builder.setTitle("提示");
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}
	/**
	 * msg_type picks the endpoint, the form fields and the reply code stored in t_msg.what. The
	 * payment kinds send order_sn, the amount, the payment seq and SUCCESS/FAIL status with blank
	 * bank fields and is_pre "0"; the confirm kinds send the user credentials and the order id.
	 * Any other type leaves t_httppost null, so setEntity throws and the catch only prints it.
	 */
	private void postMessageToServer(final int msg_type, final String order_sn_seq,
								final String amount, final String status){
		Thread mThread = new Thread(new Runnable(){

			@Override
			public void run() {
				try{
					Message t_msg = new Message();
					HttpClient t_client = new DefaultHttpClient();
					HttpPost t_httppost = null;
					ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
					switch(msg_type){
					case MSG_TYPE_PAYRENT:
						t_httppost = new HttpPost("https://www.carhire.example/app.php/Pay/doPayRental");
						t_nameValuePair.add(new BasicNameValuePair(
								"order_sn", HandleStringAndJson.getJsonString(mJsonObject, "order_sn")));
						t_nameValuePair.add(new BasicNameValuePair(
								"method", "ALIPAY"));
						t_nameValuePair.add(new BasicNameValuePair(
								"order_sn_seq", order_sn_seq));
						t_nameValuePair.add(new BasicNameValuePair(
								"amount", amount));
						t_nameValuePair.add(new BasicNameValuePair(
								"status", status));
						t_nameValuePair.add(new BasicNameValuePair(
								"up_bank_tran_seq", ""));
						t_nameValuePair.add(new BasicNameValuePair(
								"up_tran_seq", ""));
						t_nameValuePair.add(new BasicNameValuePair(
								"bank_id", ""));
						t_nameValuePair.add(new BasicNameValuePair(
								"is_pre", "0"));
						t_msg.what = 65;
						break;
					case MSG_TYPE_PAYRULE:
						t_httppost = new HttpPost("https://www.carhire.example/app.php/Pay/doPayRule");
						t_nameValuePair.add(new BasicNameValuePair(
								"order_sn", HandleStringAndJson.getJsonString(mJsonObject, "order_sn")));
						t_nameValuePair.add(new BasicNameValuePair(
								"method", "ALIPAY"));
						t_nameValuePair.add(new BasicNameValuePair(
								"order_sn_seq", order_sn_seq));
						t_nameValuePair.add(new BasicNameValuePair(
								"amount", amount));
						t_nameValuePair.add(new BasicNameValuePair(
								"status", status));
						t_nameValuePair.add(new BasicNameValuePair(
								"up_bank_tran_seq", ""));
						t_nameValuePair.add(new BasicNameValuePair(
								"up_tran_seq", ""));
						t_nameValuePair.add(new BasicNameValuePair(
								"bank_id", ""));
						t_nameValuePair.add(new BasicNameValuePair(
								"is_pre", "0"));
						t_msg.what = 66;
						break;
					case MSG_CONFIRM_GETCAR:
						t_httppost = new HttpPost("https://www.carhire.example/app.php/Order/doCollectCar");
						t_nameValuePair.add(new BasicNameValuePair(
				                "member_id", UserInfoAndLoginState.getInstance().getId()));
						t_nameValuePair.add(new BasicNameValuePair(
				                "epw", UserInfoAndLoginState.getInstance().getPassword()));
						t_nameValuePair.add(new BasicNameValuePair(
				                "order_sn", HandleStringAndJson.getJsonString(mJsonObject, "order_sn")));
						t_nameValuePair.add(new BasicNameValuePair(
				                "oid", HandleStringAndJson.getJsonString(mJsonObject, "id")));
						t_msg.what = 67;
						break;
					case MSG_CONFIRM_RETURNCAR:
						t_httppost = new HttpPost("https://www.carhire.example/app.php/Order/doMemberReturnCar");
						t_nameValuePair.add(new BasicNameValuePair(
				                "member_id", UserInfoAndLoginState.getInstance().getId()));
						t_nameValuePair.add(new BasicNameValuePair(
				                "epw", UserInfoAndLoginState.getInstance().getPassword()));
						t_nameValuePair.add(new BasicNameValuePair(
				                "oid", HandleStringAndJson.getJsonString(mJsonObject, "id")));
						t_msg.what = 69;
						break;
					}

					// No charset is passed here, unlike sendCommentToServer, so HttpClient's
					// default form encoding applies.
					t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
					HttpResponse t_response = t_client.execute(t_httppost);
					BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
					String result_str = HandleStringAndJson.getStringFromBufferReader(t_reader).toString();
					t_msg.obj = result_str;
					// The reply string goes through the handler because the Handler was created on
					// the main thread, so the toasts and view changes run there and not on this
					// worker.
					mHandler.sendMessage(t_msg);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		
		mThread.start();
	}
	
	/**
	 * Created on the main thread in onCreate, so it is bound to the main Looper. Each reply is
	 * matched on the code set by the request that sent it: 65/66 payment report, 67 pickup, 69
	 * return, 68 pickup status, 86 comment.
	 */
	private void initHandler(){
		mHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 65:
					if("\"T_OK\"".equals(msg.obj)){
						Toast.makeText(ActivityOrderRenterModel.this, "支付结果已成功提交到系统", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(ActivityOrderRenterModel.this, "支付结果无法提交到系统", Toast.LENGTH_SHORT).show();
					}
					break;
				case 66:
					if("\"T_OK\"".equals(msg.obj)){
						Toast.makeText(ActivityOrderRenterModel.this, "支付结果已成功提交到系统", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(ActivityOrderRenterModel.this, "支付结果无法提交到系统", Toast.LENGTH_SHORT).show();
					}
					break;
				case 67:
					// After a successful pickup or return confirmation the status is fetched
					// again, and its reply (code 68) redraws steps 5–10.
					if("\"T_OK\"".equals(msg.obj)){
						Toast.makeText(ActivityOrderRenterModel.this, "确认取车操作成功", Toast.LENGTH_SHORT).show();
						loadStatus5Info();
					}else{
						Toast.makeText(ActivityOrderRenterModel.this, "确认取车操作失败，请稍后重试", Toast.LENGTH_SHORT).show();
					}
					break;
				case 69:
					if("\"T_OK\"".equals(msg.obj)){
						Toast.makeText(ActivityOrderRenterModel.this, "确认还车操作成功", Toast.LENGTH_SHORT).show();
						loadStatus5Info();
					}else{
						Toast.makeText(ActivityOrderRenterModel.this, "确认还车操作失败，请稍后重试", Toast.LENGTH_SHORT).show();
					}
					break;
				case 86:
					handleCommontRet((String)msg.obj);
					break;
				case 68:
					// The status string must be stored before setStatu5View runs, because that
					// method reads the field and not the message.
					mStep5ResultStr = (String)msg.obj;
					setStatu5View();
					break;
				}
				
			}
			
		};
	}
	
	/**
	 * New order, not yet paid: only step 2 is visible, with its pay button and without the payment
	 * status block.
	 */
	private void status1(){
		mContent2.setVisibility(View.VISIBLE);
		mCon2PayStatusBody.setVisibility(View.GONE);
		mContent4.setVisibility(View.GONE);
		mContent5.setVisibility(View.GONE);
		mContent6.setVisibility(View.GONE);
		mContent7.setVisibility(View.GONE);
		mContent10.setVisibility(View.GONE);
		mContent11.setVisibility(View.GONE);
	}
	
	/**
	 * Paid and waiting for the owner: step 2 is checked and loses its pay button, and step 4 is
	 * shown without acceptance text.
	 */
	private void status2(){
		mContent2.setVisibility(View.VISIBLE);
		mCon2PayStatusBody.setVisibility(View.VISIBLE);
		mCon2BtnConfirmPay.setVisibility(View.GONE);
		mStep2Img.setImageResource(R.drawable.order_checkmark);
		mContent4.setVisibility(View.VISIBLE);
		mContent5.setVisibility(View.GONE);
		mContent6.setVisibility(View.GONE);
		mContent7.setVisibility(View.GONE);
		mContent10.setVisibility(View.GONE);
		mContent11.setVisibility(View.GONE);
	}
	
	/**
	 * Owner accepted: steps 2 and 4 are checked, and step 5 is shown without the confirmed-pickup
	 * line.
	 */
	private void status4(){
		mContent2.setVisibility(View.VISIBLE);
		mCon2PayStatusBody.setVisibility(View.VISIBLE);
		mCon2BtnConfirmPay.setVisibility(View.GONE);
		mStep2Img.setImageResource(R.drawable.order_checkmark);
		mContent4.setVisibility(View.VISIBLE);
		mCon4HaveAccepted.setText("车主已接受订单");
		mStep4Img.setImageResource(R.drawable.order_checkmark);
		mContent5.setVisibility(View.VISIBLE);
		mCon5ConfirmGet.setVisibility(View.GONE);
		mContent6.setVisibility(View.GONE);
		mContent7.setVisibility(View.GONE);
		mContent10.setVisibility(View.GONE);
		mContent11.setVisibility(View.GONE);
	}
	
	/**
	 * Asks the server for the pickup and return status of this order id on a new thread and posts
	 * the quoted status word to the handler as code 68.
	 */
	private void loadStatus5Info() {
		Thread t_thread = new Thread(new Runnable(){

			@Override
			public void run() {
				try{
					ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
					t_nameValuePair.add(new BasicNameValuePair(
				                "member_id", UserInfoAndLoginState.getInstance().getId()));
					t_nameValuePair.add(new BasicNameValuePair(
				                "epw", UserInfoAndLoginState.getInstance().getPassword()));
					t_nameValuePair.add(new BasicNameValuePair(
			                "oid", HandleStringAndJson.getJsonString(mJsonObject, "id")));
					HttpClient t_client = new DefaultHttpClient();
					HttpPost t_httppost = new HttpPost("https://www.carhire.example/app.php/Order/doGetCollectCarStatus");
					t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
					HttpResponse t_response = t_client.execute(t_httppost);
					BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
					String result_str = HandleStringAndJson.getStringFromBufferReader(t_reader).toString();
					Message t_msg = new Message();
					t_msg.what = 68;
					t_msg.obj = result_str;
					mHandler.sendMessage(t_msg);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
		});
		t_thread.start();
	}

	/**
	 * Always marks steps 2 and 4 done, then branches on the quoted status word. A status word that
	 * matches no branch leaves steps 5–7 as they were.
	 */
	private void setStatu5View() {
		mContent2.setVisibility(View.VISIBLE);
		mCon2PayStatusBody.setVisibility(View.VISIBLE);
		mCon2BtnConfirmPay.setVisibility(View.GONE);
		mStep2Img.setImageResource(R.drawable.order_checkmark);
		mContent4.setVisibility(View.VISIBLE);
		mCon4HaveAccepted.setText("车主已接受订单");
		mStep4Img.setImageResource(R.drawable.order_checkmark);
		mContent5.setVisibility(View.VISIBLE);
		
		mContent10.setVisibility(View.GONE);
		mContent11.setVisibility(View.GONE);
		
		// Picked up: step 5 is checked, and the insurance-photo step 6 and the return button of
		// step 7 are shown.
		if(mStep5ResultStr.equals("\"CAR_COLLECTED\"")){			
			mCon5Top.setVisibility(View.GONE);
			mCon5ConfirmGet.setVisibility(View.VISIBLE);
			mCon5BtnLinear.setVisibility(View.GONE);
			mStep5Img.setImageResource(R.drawable.order_checkmark);
			
			mContent6.setVisibility(View.VISIBLE);
			mContent7.setVisibility(View.VISIBLE);
			
			mCon7ConfirmRet.setVisibility(View.GONE);
			mCon7BtnConfirmRet.setVisibility(View.VISIBLE);
		}else if(mStep5ResultStr.equals("\"CAR_NOT_COLLECTED\"")){
			mCon5Top.setVisibility(View.VISIBLE);
			mCon5ConfirmGet.setVisibility(View.GONE);
			mCon5BtnLinear.setVisibility(View.VISIBLE);
			
			mContent6.setVisibility(View.GONE);
			mContent7.setVisibility(View.GONE);
		}else if(mStep5ResultStr.equals("\"MEMBER_RETURNED\"")){			
			mCon5Top.setVisibility(View.GONE);
			mCon5ConfirmGet.setVisibility(View.VISIBLE);
			mCon5BtnLinear.setVisibility(View.GONE);
			mStep5Img.setImageResource(R.drawable.order_checkmark);
			
			mContent6.setVisibility(View.VISIBLE);
			mCon6BtnPhoto.setVisibility(View.GONE);
			mStep6Img.setImageResource(R.drawable.order_checkmark);
			
			mContent7.setVisibility(View.VISIBLE);
			mCon7ConfirmRet.setVisibility(View.VISIBLE);
			mCon7BtnConfirmRet.setVisibility(View.GONE);
			mStep7Img.setImageResource(R.drawable.order_checkmark);
			
			mStep10Img.setVisibility(View.VISIBLE);
			mContent10.setVisibility(View.VISIBLE);
			mCon10Finish.setVisibility(View.GONE);
			// rent_mark_status "0" shows the rating form; any other value goes to the finished
			// view through status7, the same split status10 makes.
			if(HandleStringAndJson.getJsonString(mJsonObject, "rent_mark_status").equals("0")){
				mContent2.setVisibility(View.VISIBLE);
				mCon2PayStatusBody.setVisibility(View.VISIBLE);
				mCon2BtnConfirmPay.setVisibility(View.GONE);
				mStep2Img.setImageResource(R.drawable.order_checkmark);
				mContent4.setVisibility(View.VISIBLE);
				mCon4HaveAccepted.setText("车主已接受订单");
				mStep4Img.setImageResource(R.drawable.order_checkmark);
				mContent5.setVisibility(View.VISIBLE);
				mCon5ConfirmGet.setVisibility(View.VISIBLE);
				mCon5BtnLinear.setVisibility(View.GONE);
				mStep5Img.setImageResource(R.drawable.order_checkmark);
				mContent6.setVisibility(View.VISIBLE);
				mCon6BtnPhoto.setVisibility(View.GONE);
				mStep6Img.setImageResource(R.drawable.order_checkmark);
				mContent7.setVisibility(View.VISIBLE);
				mCon7BtnConfirmRet.setVisibility(View.GONE);
				mStep7Img.setImageResource(R.drawable.order_checkmark);
				mContent10.setVisibility(View.VISIBLE);
				mCon10Finish.setVisibility(View.GONE);
				mCon10Evaluate.setVisibility(View.VISIBLE);
				mCon10BtnSubmit.setVisibility(View.VISIBLE);
				mCon10Finish.setVisibility(View.GONE);
				mContent11.setVisibility(View.GONE);
			}else{
				status7();				
			}
		}else if(mStep5ResultStr.equals("\"OWNER_RETURNED\"")){			
			mCon5Top.setVisibility(View.GONE);
			mCon5ConfirmGet.setVisibility(View.GONE);
			mCon5BtnLinear.setVisibility(View.GONE);
			
			mContent6.setVisibility(View.VISIBLE);
			mContent7.setVisibility(View.VISIBLE);
			mCon7ConfirmRet.setVisibility(View.VISIBLE);
			mCon7BtnConfirmRet.setVisibility(View.GONE);
		}else if(mStep5ResultStr.equals("\"UNKNOWN_STATUS\"")){
			// Error replies hide steps 5–7 and only log the status, with no message to the user.
			mContent5.setVisibility(View.GONE);
			mContent6.setVisibility(View.GONE);
			mContent7.setVisibility(View.GONE);
			Log.e(LOG_TAG, "+++ UNKNOWN_STATUS");
		}else if(mStep5ResultStr.equals("\"AUTHENICATION_ERROR\"")){
			mContent5.setVisibility(View.GONE);
			mContent6.setVisibility(View.GONE);
			mContent7.setVisibility(View.GONE);
			Log.e(LOG_TAG, "+++ AUTHENICATION_ERROR");
		}
	}
	
	/**
	 * Finished order: steps 2–10 are checked with every action button hidden, the rating body is
	 * replaced by the finish text, and step 11 is shown.
	 */
	private void status7(){
		Log.e(LOG_TAG, "------------------ rent_mark_status = " + HandleStringAndJson.getJsonString(mJsonObject, "rent_mark_status"));
		
		mContent2.setVisibility(View.VISIBLE);
		mCon2PayStatusBody.setVisibility(View.VISIBLE);
		mCon2BtnConfirmPay.setVisibility(View.GONE);
		mStep2Img.setImageResource(R.drawable.order_checkmark);
		mContent4.setVisibility(View.VISIBLE);
		mCon4HaveAccepted.setText("车主已接受订单");
		mStep4Img.setImageResource(R.drawable.order_checkmark);
		mContent5.setVisibility(View.VISIBLE);
		mCon5ConfirmGet.setVisibility(View.VISIBLE);
		mCon5BtnLinear.setVisibility(View.GONE);
		mStep5Img.setImageResource(R.drawable.order_checkmark);
		mContent6.setVisibility(View.VISIBLE);
		mCon6BtnPhoto.setVisibility(View.GONE);
		mStep6Img.setImageResource(R.drawable.order_checkmark);
		mContent7.setVisibility(View.VISIBLE);
		mCon7BtnConfirmRet.setVisibility(View.GONE);
		mStep7Img.setImageResource(R.drawable.order_checkmark);
		mContent10.setVisibility(View.VISIBLE);
		mContent10Ebody.setVisibility(View.GONE);
		mCon10Finish.setVisibility(View.VISIBLE);
		mStep10Img.setImageResource(R.drawable.order_checkmark);
		mContent11.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Owner refused: step 2 shows the refund text, and step 4 stays visible while later steps are
	 * hidden.
	 */
	private void status8(){
		mContent2.setVisibility(View.VISIBLE);
		mCon2PayStatusBody.setVisibility(View.VISIBLE);
		mCon2HavePay.setText("您已支付租车租金和保险费，车主已拒绝订单，平台将退回您的租金和保险费");
		mCon2BtnConfirmPay.setVisibility(View.GONE);
		mStep2Img.setImageResource(R.drawable.order_checkmark);
		mContent4.setVisibility(View.VISIBLE);
		mContent5.setVisibility(View.GONE);
		mContent6.setVisibility(View.GONE);
		mContent7.setVisibility(View.GONE);
		mContent10.setVisibility(View.GONE);
		mContent11.setVisibility(View.GONE);
	}
	
	/**
	 * Cancelled because the owner did not accept in time: refund text in step 2, and step 4 is
	 * hidden as well.
	 */
	private void status9(){
		mContent2.setVisibility(View.VISIBLE);
		mCon2PayStatusBody.setVisibility(View.VISIBLE);
		mCon2HavePay.setText("您已支付租车租金和保险费，由于车主超过30分钟没有接受订单，订单已被系统自动取消，平台将如数返回您的租金和保险费");
		mCon2BtnConfirmPay.setVisibility(View.GONE);
		mStep2Img.setImageResource(R.drawable.order_checkmark);
		mContent4.setVisibility(View.GONE);
		mContent5.setVisibility(View.GONE);
		mContent6.setVisibility(View.GONE);
		mContent7.setVisibility(View.GONE);
		mContent10.setVisibility(View.GONE);
		mContent11.setVisibility(View.GONE);
	}
	
	/**
	 * Returned by the renter: rent_mark_status "0" opens the rating form with steps 2–7 checked;
	 * otherwise the finished view is shown.
	 */
	private void status10(){
		Log.e(LOG_TAG, "+++++++++++++ rent_mark_status = " + HandleStringAndJson.getJsonString(mJsonObject, "rent_mark_status"));
		
		if(HandleStringAndJson.getJsonString(mJsonObject, "rent_mark_status").equals("0")){
			mContent2.setVisibility(View.VISIBLE);
			mCon2PayStatusBody.setVisibility(View.VISIBLE);
			mCon2BtnConfirmPay.setVisibility(View.GONE);
			mStep2Img.setImageResource(R.drawable.order_checkmark);
			mContent4.setVisibility(View.VISIBLE);
			mCon4HaveAccepted.setText("车主已接受订单");
			mStep4Img.setImageResource(R.drawable.order_checkmark);
			mContent5.setVisibility(View.VISIBLE);
			mCon5ConfirmGet.setVisibility(View.VISIBLE);
			mCon5BtnLinear.setVisibility(View.GONE);
			mStep5Img.setImageResource(R.drawable.order_checkmark);
			mContent6.setVisibility(View.VISIBLE);
			mCon6BtnPhoto.setVisibility(View.GONE);
			mStep6Img.setImageResource(R.drawable.order_checkmark);
			mContent7.setVisibility(View.VISIBLE);
			mCon7BtnConfirmRet.setVisibility(View.GONE);
			mStep7Img.setImageResource(R.drawable.order_checkmark);
			mContent10.setVisibility(View.VISIBLE);
			mCon10Finish.setVisibility(View.GONE);
			mCon10Evaluate.setVisibility(View.VISIBLE);
			mCon10BtnSubmit.setVisibility(View.VISIBLE);
			mCon10Finish.setVisibility(View.GONE);
			mContent11.setVisibility(View.GONE);
		}else{
			status7();			
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		switch(requestCode){
		case 19:
			if(data != null){
				String alipay_order_num = data.getStringExtra("alipay_order_num");
				String total_price = data.getStringExtra("alipay_pay_price");
				if(Activity.RESULT_OK == resultCode){
					Toast.makeText(ActivityOrderRenterModel.this, "支付成功，等待车主接受订单", Toast.LENGTH_SHORT).show();
					postMessageToServer(MSG_TYPE_PAYRENT, alipay_order_num, total_price, "SUCCESS");
					status2();
				}else{
					Toast.makeText(ActivityOrderRenterModel.this, "支付失败，请稍后重试", Toast.LENGTH_SHORT).show();
					postMessageToServer(MSG_TYPE_PAYRENT, alipay_order_num, total_price, "FAIL");
				}
			}
			break;
		}
	}
}
