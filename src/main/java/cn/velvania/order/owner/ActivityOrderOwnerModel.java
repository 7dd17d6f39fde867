/*
 * The order JSON arrives through IntentHelper under "order_info" or, after recreation, from the
 * saved state. It fills the header views once, and its "flag" decides which action panel
 * resetOtherItem shows. Each button calls postMessageToServer, which posts a form on a new thread
 * and sends the reply text with a code from 90 to 94 to mHandler. On the main thread, the handler
 * then updates the flag, the JSON and the panels. onCreate's call order matters: the handler and
 * views must exist before resetOtherItem, because flag 5 posts a request at once.
 */
package cn.velvania.order.owner;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import appceo.base2.R;

import cn.velvania.commonutil.BitmapLruCache;
import cn.velvania.commonutil.CalendarUtil;
import cn.velvania.commonutil.HandleStringAndJson;
import cn.velvania.commonutil.IntentHelper;
import cn.velvania.commonutil.ReqeustUrlList;
import cn.velvania.order.OrderStatusMap;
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

/**
 * 车主的订单详情：接受或拒绝已支付的订单，租客还车后确认收车，订单结束后评价租客
 */
public class ActivityOrderOwnerModel extends Activity {

	private final String LOG_TAG = "OrderOwnerModel";
	private final String JSON_DATA = "json_data";
	/**
	 * This host is prepended both to image paths and to every API path.
	 */
	private final String HOST_URL = "https://www.rental.example";

	/**
	 * The MSG_ constants choose the endpoint in postMessageToServer. The matching handler codes
	 * are 90 to 94, in the same order.
	 */
	private final int MSG_ACCEPT_ORDER = 0;
	private final int MSG_REFUSE_ORDER = 1;
	private final int MSG_CONFIRM_RETURNCAR = 2;
	private final int MSG_GET_CARSTATUS = 3;
	private final int MSG_SUB_COMMENT = 4;

	//图片加载控件
	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;

	private TextView mStatusText;
	private LinearLayout mAcceptBody;
	private LinearLayout mReturnBody;
	private LinearLayout mCommentBody;
	private TextView mCommentFinish;
	private FButton mBtnAccept;
	private FButton mBtnRefuse;
	private FButton mBtnReturnCar;
	private FButton mBtnComment;
	private EditText mCommentText;
	private RangeBar mRangeBar;

	/**
	 * This mirrors the JSON "flag"; setOrderStatusFlag keeps the two in step.
	 */
	private int mOrderStatusFlag;
	private OrderStatusMap mOrderStatusMap;
	/**
	 * This holds the whole order: every displayed field comes from it, and it is the only state
	 * saved across recreation.
	 */
	private JSONObject mJsonObject;
	/**
	 * Created on the UI thread in onCreate, so its handleMessage runs there while worker threads
	 * send into it.
	 */
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ownerorder_model);
		mOrderStatusMap = new OrderStatusMap();
		initHandler();
		initOtherItem();
		// initTopItem sets mOrderStatusFlag, so it must come before resetOtherItem.
		initTopItem(saveInstanceState);
		resetOtherItem(mOrderStatusFlag);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mRequestQueue.stop();	//结束图片请求队列的线程
		if (mHandler != null) {
			// Pending replies are dropped. A worker that finishes later finds mHandler null; the
			// exception this raises is caught in the worker, and the reply is lost.
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}

	private void tryToRecoverData(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			try {
				mJsonObject = new JSONObject(savedInstanceState.getString(JSON_DATA));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The JSON saved here includes flag and owner_mark_status changes made by the handler, so
		// a recreated screen shows the updated state.
		outState.putString(JSON_DATA, mJsonObject.toString());
	}

	private void initTopItem(Bundle saveInstanceState) {
		// IntentHelper removes the object on read, so after recreation this is null and the saved
		// JSON is used instead.
		Object json_object = IntentHelper.getObjectForKey("order_info");
		if (json_object != null) {
			mJsonObject = (JSONObject) json_object;
		}
		// This runs after the IntentHelper lookup, so when saved state exists it overrides that
		// object.
		tryToRecoverData(saveInstanceState);
		mRequestQueue = Volley.newRequestQueue(this);
		mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache());
		// The flag is stored as text; a non-numeric value throws NumberFormatException and
		// onCreate fails.
		mOrderStatusFlag = Integer.parseInt(HandleStringAndJson.getJsonString(mJsonObject, "flag"));

		NetworkImageView imageView = (NetworkImageView) findViewById(R.id.ownerorder_carthumb);
		JSONObject object = HandleStringAndJson.getJsonObject(mJsonObject, "cover");
		// "list_pic" holds a path that is joined to HOST_URL.
		String img_url = HOST_URL + HandleStringAndJson.getJsonString(object, "list_pic");
		imageView.setImageUrl(img_url, mImageLoader);
		imageView.setDefaultImageResId(R.drawable.car_owner_defaultcar);

		TextView carBrand = (TextView) findViewById(R.id.ownerorder_carbrand);
		TextView orderCode = (TextView) findViewById(R.id.ownerorder_ordercode);
		TextView orderTime = (TextView) findViewById(R.id.ownerorder_ordertime);
		TextView startTime = (TextView) findViewById(R.id.ownerorder_starttime);
		TextView endTime = (TextView) findViewById(R.id.ownerorder_endtime);
		TextView totalTime = (TextView) findViewById(R.id.ownerorder_totaltime);
		TextView rentPrice = (TextView) findViewById(R.id.ownerorder_rentprice);

		carBrand.setText(HandleStringAndJson.getJsonString(mJsonObject, "brand"));
		orderCode.setText("订单号:" + HandleStringAndJson.getJsonString(mJsonObject, "order_sn"));
		long order_time = Long.parseLong(HandleStringAndJson.getJsonString(mJsonObject, "create_time"));
		orderTime.setText("下单时间:" + CalendarUtil.getTimeStrFromTimestamp(order_time));
		long starttime = Long.parseLong(HandleStringAndJson.getJsonString(mJsonObject, "start_time"));
		long endtime = Long.parseLong(HandleStringAndJson.getJsonString(mJsonObject, "stop_time"));
		startTime.setText("取车时间:" + CalendarUtil.getTimeStrFromTimestamp(starttime));
		endTime.setText("还车时间:" + CalendarUtil.getTimeStrFromTimestamp(endtime));
		totalTime.setText("租用总时长:" + CalendarUtil.getDiffTimeString(starttime, endtime));
		rentPrice.setText("租金:" + HandleStringAndJson.getJsonString(mJsonObject, "unit_price") + "元");
	}

	private void initOtherItem() {
		mStatusText = (TextView) findViewById(R.id.ownerorder_status);
		mAcceptBody = (LinearLayout) findViewById(R.id.ownerorder_accept_body);
		mReturnBody = (LinearLayout) findViewById(R.id.ownerorder_return_body);
		mCommentBody = (LinearLayout) findViewById(R.id.ownerorder_comment_body);
		mCommentFinish = (TextView) findViewById(R.id.ownerorder_comment_finish);
		mBtnAccept = (FButton) findViewById(R.id.ownerorder_btn_accept);
		mBtnRefuse = (FButton) findViewById(R.id.ownerorder_btn_refuse);
		mBtnReturnCar = (FButton) findViewById(R.id.ownerorder_btn_returncar);
		mBtnComment = (FButton) findViewById(R.id.ownerorder_btn_comment);
		mCommentText = (EditText) findViewById(R.id.ownerorder_comment_text);
		mRangeBar = (RangeBar) findViewById(R.id.ownerorder_comment_rate);

		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.ownerorder_btn_accept:
					postMessageToServer(MSG_ACCEPT_ORDER, null, null);
					break;
				case R.id.ownerorder_btn_refuse:
					postMessageToServer(MSG_REFUSE_ORDER, null, null);
					break;
				case R.id.ownerorder_btn_returncar:
					postMessageToServer(MSG_CONFIRM_RETURNCAR, null, null);
					break;
				case R.id.ownerorder_btn_comment:
					// getRightIndex is zero-based, so 1 is added to make the mark start at 1;
					// index 4 is sent as "5".
					int owner_mark = mRangeBar.getRightIndex() + 1;
					postMessageToServer(MSG_SUB_COMMENT, mCommentText.getText().toString(), "" + owner_mark);
					break;
				}
			}
		};

		mBtnAccept.setOnClickListener(onClickListener);
		mBtnRefuse.setOnClickListener(onClickListener);
		mBtnReturnCar.setOnClickListener(onClickListener);
		mBtnComment.setOnClickListener(onClickListener);
	}

	/*
	Flag = 2 已支付，等待车主接受或拒绝
	Flag = 5 用车中，租客还车后车主确认收车
	Flag = 7、10 订单结束，车主评价租客
	*/
	private void resetOtherItem(int statusFlag) {
		// Every panel is hidden first, so only the panel for the current flag is shown. Any other
		// flag shows just the status text.
		mStatusText.setText(mOrderStatusMap.getStatusString(statusFlag));
		mAcceptBody.setVisibility(View.GONE);
		mReturnBody.setVisibility(View.GONE);
		mCommentBody.setVisibility(View.GONE);
		mCommentFinish.setVisibility(View.GONE);
		switch (statusFlag) {
		case 2:
			mAcceptBody.setVisibility(View.VISIBLE);
			break;
		case 5:
			// For flag 5 no panel appears until the car-status reply arrives; setCarStatusView
			// then decides what to show.
			postMessageToServer(MSG_GET_CARSTATUS, null, null);
			break;
		case 7:
		case 10:
			showCommentItem();
			break;
		}
	}

	private void showCommentItem() {
		// Only the exact string "0" shows the comment form; any other value shows the finished
		// notice.
		if (HandleStringAndJson.getJsonString(mJsonObject, "owner_mark_status").equals("0")) {
			mCommentBody.setVisibility(View.VISIBLE);
			mCommentFinish.setVisibility(View.GONE);
		} else {
			mCommentBody.setVisibility(View.GONE);
			mCommentFinish.setVisibility(View.VISIBLE);
		}
	}

	private void postMessageToServer(final int msg_type, final String owner_com, final String owner_mark) {
		Thread mThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Message t_msg = new Message();
					HttpClient t_client = new DefaultHttpClient();
					HttpPost t_httppost = null;
					ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
					// Every request carries the member id, password, order number and order id; a
					// comment adds two more fields.
					t_nameValuePair.add(new BasicNameValuePair(
							"member_id", UserInfoAndLoginState.getInstance().getId()));
					t_nameValuePair.add(new BasicNameValuePair(
							"epw", UserInfoAndLoginState.getInstance().getPassword()));
					t_nameValuePair.add(new BasicNameValuePair(
							"order_sn", HandleStringAndJson.getJsonString(mJsonObject, "order_sn")));
					t_nameValuePair.add(new BasicNameValuePair(
							"oid", HandleStringAndJson.getJsonString(mJsonObject, "id")));
					switch (msg_type) {
					case MSG_ACCEPT_ORDER:
						t_httppost = new HttpPost(HOST_URL + ReqeustUrlList.ORDER_OWNER_ACCEPT);
						// The what code is set together with the endpoint, so the handler knows
						// which action a reply belongs to.
						t_msg.what = 90;
						break;
					case MSG_REFUSE_ORDER:
						t_httppost = new HttpPost(HOST_URL + ReqeustUrlList.ORDER_OWNER_REFUSE);
						t_msg.what = 91;
						break;
					case MSG_CONFIRM_RETURNCAR:
						t_httppost = new HttpPost(HOST_URL + ReqeustUrlList.ORDER_OWNER_RETURNCAR);
						t_msg.what = 92;
						break;
					case MSG_GET_CARSTATUS:
						t_httppost = new HttpPost(HOST_URL + ReqeustUrlList.ORDER_GETCAT_STATUS);
						t_msg.what = 93;
						break;
					case MSG_SUB_COMMENT:
						t_httppost = new HttpPost(HOST_URL + ReqeustUrlList.ORDER_OWNER_COMMENT);
						t_nameValuePair.add(new BasicNameValuePair("owner_com", owner_com));
						t_nameValuePair.add(new BasicNameValuePair("owner_mark", owner_mark));
						t_msg.what = 94;
						break;
					}

					t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair, "UTF-8"));
					HttpResponse t_response = t_client.execute(t_httppost);
					// The reply is read with the platform's default charset, because no charset is
					// passed to InputStreamReader.
					BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
					String result_str = HandleStringAndJson.getStringFromBufferReader(t_reader).toString();
					t_msg.obj = result_str;
					// A message is sent only on success. After any exception, nothing reaches the
					// handler, so no failure toast appears and the view stays as it was.
					mHandler.sendMessage(t_msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		mThread.start();
	}

	private void initHandler() {
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				String result = (String) msg.obj;
				switch (msg.what) {
				case 90:
					// Success is the literal JSON string "T_OK", including its quotes, compared as
					// raw reply text.
					if ("\"T_OK\"".equals(result)) {
						Toast.makeText(ActivityOrderOwnerModel.this, "已接受订单，请等待租客取车", Toast.LENGTH_SHORT).show();
						// The new flag is written back into the JSON and the panels are redrawn
						// for it.
						setOrderStatusFlag(OrderStatusMap.STATUS_4);
						resetOtherItem(mOrderStatusFlag);
					} else {
						Toast.makeText(ActivityOrderOwnerModel.this, "接受订单操作失败，请稍后重试", Toast.LENGTH_SHORT).show();
					}
					break;
				case 91:
					if ("\"T_OK\"".equals(result)) {
						Toast.makeText(ActivityOrderOwnerModel.this, "已拒绝订单，平台将退回租客的费用", Toast.LENGTH_SHORT).show();
						setOrderStatusFlag(OrderStatusMap.STATUS_8);
						resetOtherItem(mOrderStatusFlag);
					} else {
						Toast.makeText(ActivityOrderOwnerModel.this, "拒绝订单操作失败，请稍后重试", Toast.LENGTH_SHORT).show();
					}
					break;
				case 92:
					if ("\"T_OK\"".equals(result)) {
						Toast.makeText(ActivityOrderOwnerModel.this, "确认收车操作成功", Toast.LENGTH_SHORT).show();
						// A confirmed return triggers a fresh car-status query, and that reply,
						// code 93, decides the next view.
						postMessageToServer(MSG_GET_CARSTATUS, null, null);
					} else {
						Toast.makeText(ActivityOrderOwnerModel.this, "确认收车操作失败，请稍后重试", Toast.LENGTH_SHORT).show();
					}
					break;
				case 93:
					setCarStatusView(result);
					break;
				case 94:
					if ("\"T_OK\"".equals(result)) {
						Toast.makeText(ActivityOrderOwnerModel.this, "评价提交成功", Toast.LENGTH_SHORT).show();
						try {
							// Marking the comment as done locally lets showCommentItem swap the
							// form for the finished notice without refetching, and the saved state
							// keeps this change.
							mJsonObject.put("owner_mark_status", "1");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						showCommentItem();
					} else {
						Toast.makeText(ActivityOrderOwnerModel.this, "评价提交失败，请稍后重试", Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
		};
	}

	/**
	 * 订单状态改变后同时写回订单json，界面重建时按新状态显示
	 */
	private void setOrderStatusFlag(int flag) {
		mOrderStatusFlag = flag;
		try {
			mJsonObject.put("flag", "" + flag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setCarStatusView(String result) {
		Log.e(LOG_TAG, "+++ car status = " + result);
		mReturnBody.setVisibility(View.GONE);
		mCommentBody.setVisibility(View.GONE);
		mCommentFinish.setVisibility(View.GONE);
		// A reply that matches none of these values leaves the return, comment and finished panels
		// hidden and the status text unchanged.
		if (result.equals(OrderStatusMap.RE_MEMBER_RETURNED)) {
			mStatusText.setText("租客已还车，请确认收车");
			mReturnBody.setVisibility(View.VISIBLE);
		} else if (result.equals(OrderStatusMap.RE_OWNER_RETURNED)) {
			// Once the owner has taken the car back, the order counts as finished: the flag
			// becomes STATUS_10 and the comment panel logic runs, as in resetOtherItem's case 10.
			setOrderStatusFlag(OrderStatusMap.STATUS_10);
			mStatusText.setText(mOrderStatusMap.getStatusString(mOrderStatusFlag));
			showCommentItem();
		} else if (result.equals(OrderStatusMap.RE_CAR_NOT_COLLECTED)) {
			mStatusText.setText("等待租客取车");
		} else if (result.equals(OrderStatusMap.RE_CAR_COLLECTED)) {
			mStatusText.setText("租客已取车，正在用车过程中");
		}
	}
}
