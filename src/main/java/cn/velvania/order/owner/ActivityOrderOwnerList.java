/*
 * Lists the owner's orders for one status at a time. Each RadioGroup tab calls loadOrderInfo,
 * which posts the matching PROC status code on a worker thread and sends the response body, or
 * null on failure, to the static mHandler. On the main thread, handleResult drops replies for a
 * tab that is no longer selected. It then clears the adapter and fills it from the parsed JSON
 * array. Clicking an item hands that order's JSONObject to ActivityOrderOwnerModel through
 * IntentHelper.
 */
package cn.velvania.order.owner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import appceo.base2.R;

import cn.velvania.commonutil.HandleStringAndJson;
import cn.velvania.commonutil.IntentHelper;
import cn.velvania.registerandlogin.UserInfoAndLoginState;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @category 订单列表页面，显示车主所有的订单信息，每个订单信息都有他独特的订单状态
 */
public class ActivityOrderOwnerList extends Activity
{
	private final String LOG_TAG = "ActivityOrderOwnerModel";

	private ListView mListView;																		//显示订单列表的ListView
	private JSONArray mJsonArray;																	//接收从服务器发送过来的消息，车主信息列表从接收到的JSONArray解析
	private ArrayList<JSONObject> mOrderList;														//mJsonArray中的元素被加入到了mOrderList中
	private AdapterOwnerOrderList mAdapterOwnerOrderList;											//使用到的Adapter
	private static Handler mHandler;																//自定义Handler
	/**
	 * It is set before each request starts. The TYPE values 0 to 4 line up with the what codes 60
	 * to 64, because handleResult recovers the type as what minus 60.
	 */
	private int mSelectedType;																		//当前显示的订单类型，其他类型的返回结果不再显示

	/**
	 * @category 车主订单的类型
	 */
	private final int TYPE_WAITCONFIRM	 = 0;														//订单还未被车主已确认
	private final int TYPE_GETCAR  		 = 1;														//订单已被车主确认，但还未到租用的起始时间，显示待接车字眼
	private final int TYPE_RETURNED		 = 2;														//订单已被车主确认，并已到接车时间，显示待还车字眼
	private final int TYPE_FINISHED 	 = 3;														//订单已被车主确认，并已还车，显示已归还字眼
	private final int TYPE_CANCELED 	 = 4;														//订单取消


	/**
	 * @category 向服务器端传送数据的字段 必须与服务器端一致
	 */
	private final String PROC1 = "PROC1";
	/**
	 * The status field is sent as PROCn, which loadOrderInfo pairs with TYPE value n-1.
	 */
	private final String PROC2 = "PROC2";
	private final String PROC3 = "PROC3";
	private final String PROC4 = "PROC4";
	private final String PROC5 = "PROC5";

	@Override
	protected void onCreate(Bundle saveInstanceState)
	{
		super.onCreate(saveInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ownerorder_list);
		initHandler();
		initAll();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mAdapterOwnerOrderList.stopRequestQueue();
		if (mHandler != null)
		{
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}

	/**
	 * @category 初始化组件
	 */
	private void initAll()
	{
		mOrderList = new ArrayList<JSONObject>();												//初始化ArrayList
		// This runs before the adapter is created, which works only because the reply is handled
		// through the main-thread queue after initAll has returned.
		loadOrderInfo(TYPE_WAITCONFIRM);														//开启默认的列表显示模式
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.order_owner_radiogroup);			//初始化选择订单类型的RadioGroup

		// An id outside the five tabs starts no request.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
												{
													@Override
													public void onCheckedChanged(RadioGroup group, int checkedId)
													{
														switch (checkedId)
														{
														case R.id.order_owner_waitconfirm:
															loadOrderInfo(TYPE_WAITCONFIRM);
															break;
														case R.id.order_owner_waitgetcar:
															loadOrderInfo(TYPE_GETCAR);
															break;
														case R.id.order_owner_waitreturn:
															loadOrderInfo(TYPE_RETURNED);
															break;
														case R.id.order_owner_finished:
															loadOrderInfo(TYPE_FINISHED);
															break;
														case R.id.order_owner_canceled:
															loadOrderInfo(TYPE_CANCELED);
															break;
														}
													}
												});

		mListView = (ListView) findViewById(R.id.order_owner_listview);								//车主订单列表的ListView
		mAdapterOwnerOrderList = new AdapterOwnerOrderList(this);
		mListView.setAdapter(mAdapterOwnerOrderList);												//设置显示列表初始化的样子
		
		
		/**
		 * @category 添加点击ListView的单个Item时的监听器
		 * @category 点击指定的订单后传递订单信息，并开启订单详情Activity
		 * @category 传递的数据有：JSONObject（整个订单的全部信息）
		 */
		mListView.setOnItemClickListener(new OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				// The order is handed over under the key "order_info" through IntentHelper, not as
				// an Intent extra.
				IntentHelper.addObjectForKey("order_info", (mAdapterOwnerOrderList.getItem(position)));		//获取指定order_info的JSONObject数据
				Intent intent = new Intent(ActivityOrderOwnerList.this,ActivityOrderOwnerModel.class);			//开启带有指定订单信息的OwnerOrderActivity
				startActivity(intent);
			}

		});
	}

	/**
	 * @category 车主订单列表显示信息加载
	 * @category 分为五种加载列表
	 * @category 1.待确认
	 * @category 2.待接车
	 * @category 3.待还车
	 * @category 4.已还车
	 * @category 5.已取消
	 */
	private void loadOrderInfo(final int orderType)
	{
		// Setting the type on the UI thread first marks any reply still in flight for an earlier
		// tab as stale.
		mSelectedType = orderType;
		Thread mThread = new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					// The Message is created outside the try so the catch path can still send it.
					// Its what code is set by the switch before any network call, so a failure is
					// still routed to the right type, with obj left null.
					Message t_msg = new Message();
					try
					{
				String status_flag = "";
				switch (orderType) {
				case TYPE_WAITCONFIRM:
					t_msg.what = 60;
					status_flag = PROC1;
					break;
				case TYPE_GETCAR:
					t_msg.what = 61;
					status_flag = PROC2;
					break;
				case TYPE_RETURNED:
					t_msg.what = 62;
					status_flag = PROC3;
					break;
				case TYPE_FINISHED:
					t_msg.what = 63;
					status_flag = PROC4;
					break;
				case TYPE_CANCELED:
					t_msg.what = 64;
					status_flag = PROC5;
					break;
				}
				/**
				 * @category 传输数据类型： ownerId ,password, status
				 * @category 服务器端收到上述信息后，返回对应的ownerOrders列表
				 **/
				ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
				t_nameValuePair.add(new BasicNameValuePair("ownerId", UserInfoAndLoginState.getInstance().getId()));
				t_nameValuePair.add(new BasicNameValuePair("epw", UserInfoAndLoginState.getInstance().getPassword()));
				t_nameValuePair.add(new BasicNameValuePair("status", status_flag));

				HttpClient t_client = new DefaultHttpClient();
				HttpPost t_httppost = new HttpPost("https://www.rental.example/app.php/Order/doGetOwnerOrderList");
				t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
				// 接收从服务器端接收到的是一个JsonArray
				HttpResponse t_response = t_client.execute(t_httppost);
				BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
				
				/*
				 * 把JSON文本扔从BufferReader到StringBuilder中去
				 * 因为BufferReader获取到的JSON文本是一行一行的，必须把增大成一整行，才能正常结
				 */
				String result_str = HandleStringAndJson.getStringFromBufferReader(t_reader).toString();
				
				// The raw body goes to the handler unparsed; parsing happens on the main thread in
				// handleResult.
				t_msg.obj = result_str;
				mHandler.sendMessage(t_msg);
					}catch(Exception e)
					{
						e.printStackTrace();
						// A local copy is taken because onDestroy may null the static field on the
						// main thread at any moment; the null test and the send then use the same
						// reference.
						Handler t_handler = mHandler;										//网络出错时也通知Handler（obj为null），以清空列表并提示用户
						if (t_handler != null)
							t_handler.sendMessage(t_msg);
					}
				}
			});
		mThread.start();
	}

	/**
	 * @category 初始化Handler
	 * @category 此Handler是用在主线程中的
	 * @category 每个case与mThread中msg.what对应
	 * @category 每个case的处理的消息都是列表信息，故调用handlerResult方法时，都传入列表信息参数
	 */
	private void initHandler()
	{
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// obj is null on the error path, and handleResult checks for that before using it.
				String result = (String) msg.obj;
				switch (msg.what)
				{
				// All five codes go to handleResult unchanged; any other what value is ignored.
				case 60:
					handleResult(result, 60);
					break;
				case 61:
					handleResult(result, 61);
					break;
				case 62:
					handleResult(result, 62);
					break;
				case 63:
					handleResult(result, 63);
					break;
				case 64:
					handleResult(result, 64);
					break;
				}
			}
		};
	}

	/**
	 * @category 列表消息的公共处理方法
	 * @category 处理的消息有：待确认，待接车，待还车，已归还，已取消
	 */
	private void handleResult(String result, int type)
	{
		// For example, if the user has switched to the canceled tab (4) and a reply with what 60
		// arrives, 60-60 is 0, which does not equal 4, so the reply is dropped without touching
		// the list.
		if (type - 60 != mSelectedType)																//不是当前显示类型的返回结果（用户已切换到其他类型），不处理
			return;
		/**
		 * @category 刷新显示列表
		 * @category 清空之前数据
		 */
		refreshListView();

		/**
		 * @category 消息从服务器端传来，如果为“\"NORESULT\"”，弹出"没有相关订单"，并且控制函数流直接结束
		 */
		if (result == null)
		{
			// A null result comes only from the exception path in loadOrderInfo.
			Toast.makeText(this, "由于网络原因，加载订单失败，请稍后重试", Toast.LENGTH_SHORT).show();
		} else if (result.equals("\"NORESULT\""))
		{
			// The match is literal, quotes included, as with the reply checks in the deposit
			// screen.
			Toast.makeText(this, "没有相关订单", Toast.LENGTH_SHORT).show();
		} else
		{
			try
			{
				// If the body is not a JSON array, the JSONException is only printed and the list
				// stays empty after the earlier refresh.
				mJsonArray = new JSONArray(result);														//将从服务器接收到的JSON文本生成一个JSONArray
				// mOrderList is reused across loads, so it is cleared before being filled;
				// otherwise orders from earlier tabs would be handed to the adapter again.
				mOrderList.clear();																		//清除mOrderList中的数据
				for (int index = 0; index < mJsonArray.length(); ++index)								//循环读取mJsonArray中的每一个JSONObject，之后加入到mOrderList中
					mOrderList.add(mJsonArray.getJSONObject(index));
				mAdapterOwnerOrderList.addDataListToLast(mOrderList);											//把mOrderList中的数据都添加到了mAdapterOwnerOrderList的元素列表中
				mAdapterOwnerOrderList.notifyDataSetChanged();													//通知mAdapterOwnerOrderList的元素列表已发生改变,ListView要作相应的刷新
				// Clicking is turned back on only after a successful parse; the null, NORESULT and
				// parse-error paths leave the list unclickable as refreshListView set it.
				mListView.setClickable(true);															//设置订单列表可点击
			} catch (JSONException e)
			{
				e.printStackTrace();																//捕获异常，如果JSON文本有问题
			}
		}
	}

	/**
	 * @category 禁止ListView的点击消息
	 * @category 清空列表数据
	 * @category 刷新UI
	 */
	private void refreshListView()
	{	
		// Clicking is disabled while the list is empty, so a tap cannot reach getItem for an order
		// that has just been removed.
		mListView.setClickable(false);																//对显示订单信息的ListView禁止点击
		mAdapterOwnerOrderList.removeAllItems();														//清空mAdapterOwnerOrderList的数据items
		mAdapterOwnerOrderList.notifyDataSetChanged();													//刷新显示订单信息的ListView
	}
}
