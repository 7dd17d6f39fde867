/*
 * Lets an owner edit a car's pickup location, description and pickup instructions and send them to
 * the server. onCreate picks the car from ActivityOwnerCarsList.mAllCarsItemList by an index from
 * IntentHelper or the saved state, and initAll fills the form from it. The map button opens
 * ActivitySetLocation, whose result in onActivityResult replaces the coordinates and address. The
 * submit button writes the edits into the shared list item, then posts them on a worker thread.
 * The reply reaches handleResult through the static mHandler, which closes the screen on success.
 */
package cn.velvania.ownerandrenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import appceo.base2.R;

import cn.velvania.amap.ActivitySetLocation;
import cn.velvania.commonutil.HandleStringAndJson;
import cn.velvania.commonutil.IntentHelper;
import cn.velvania.registerandlogin.UserInfoAndLoginState;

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

public class ActivitySetLocAndDescribe extends Activity {
	private final String LOG_TAG = "ActSetLocAndDescribe";
	/** 页面控件 */
	private TextView mAddress;
	private FButton mBtnMap;
	private FButton mBtnSubmit;
	private EditText mDescript;
	private EditText mHowTo;
	/** 地址：格式化后 */
	private String mAddressStr;
	/**
	 * Start as the car's stored coordinates, so a submit without a map pick resends them;
	 * onActivityResult replaces them.
	 */
	private String mLatitude;
	private String mLongitude;
	/**
	 * This and mOldProvinceCity are used only to shorten the displayed address by dropping the
	 * province and city part.
	 */
	private String mOldAddress;
	private String mOldProvinceCity;

	private ItemOwnerCar mItemOwnerCar;
	/**
	 * Static and set to null in onDestroy after pending messages are dropped, so a reply arriving
	 * after the screen closes is not handled.
	 */
	private static Handler mHandler;// 接收提交结果
	/**
	 * mPosition:列表中的位置
	 */
	private int mPosition;
	/**
	 * 生命周期Bundle键
	 */
	private static final String POSITION = "position";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_setloc_describe);

		/**
		 * 获取对应下标( mPosition)
		 */
		Object positionObject = IntentHelper.getObjectForKey("car_owner_specific_info");
		if (null != positionObject)
			mPosition = (Integer) positionObject;
		// The saved state overrides the IntentHelper index, and must do so before the list lookup.
		tryToRecoverData(savedInstanceState);
		mItemOwnerCar = ActivityOwnerCarsList.mAllCarsItemList.get(mPosition);

		initHandler();
		initAll();
	}

	private void tryToRecoverData(Bundle savedInstanceState) {
		if (null != savedInstanceState) {
			mPosition = savedInstanceState.getInt(POSITION);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(POSITION, mPosition);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != mHandler) {
			// Removing pending result messages keeps handleResult from running on a finished
			// activity.
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}

	/**
	 * 初始化全部组件
	 */
	private void initAll() {
		mLatitude = mItemOwnerCar.getLat();
		mLongitude = mItemOwnerCar.getLng();
		mAddress = (TextView) findViewById(R.id.setloc_address);
		mBtnMap = (FButton) findViewById(R.id.setloc_location);
		mBtnSubmit = (FButton) findViewById(R.id.setloc_submit);
		mDescript = (EditText) findViewById(R.id.setloc_describe);
		mHowTo = (EditText) findViewById(R.id.setloc_howto);
		mDescript.setText(mItemOwnerCar.getDescription());
		mHowTo.setText(mItemOwnerCar.getGet_explain());

		/**************设置停放地址*******************/
		mOldAddress = mItemOwnerCar.getFormattedAddress();
		mAddressStr = mOldAddress;
		mOldProvinceCity = mItemOwnerCar.getProvince() + mItemOwnerCar.getCity();
		// Example: province 广东省, city 广州市 and address 广东省广州市天河路1号 shows 天河路1号; an address equal to
		// province plus city is shown whole, because stripping it would leave nothing.
		if (mOldAddress.equals(mOldProvinceCity))
			mAddress.setText("交车地点:" + mOldProvinceCity);
		else {
			String addr = mOldAddress.replace(mOldProvinceCity, "");
			mAddress.setText("交车地点:" + addr);
		}

		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.setloc_location:
						// Hands the same index to ActivitySetLocation through IntentHelper;
						// request code 18 is matched again in onActivityResult.
						IntentHelper.addObjectForKey("car_owner_specific_info", mPosition);
						Intent intent = new Intent(ActivitySetLocAndDescribe.this,
								ActivitySetLocation.class);
						startActivityForResult(intent, 18);
						break;
					case R.id.setloc_submit:
						submitData();
						break;
				}
			}
		};
		mBtnMap.setOnClickListener(onClickListener);
		mBtnSubmit.setOnClickListener(onClickListener);
	}

	/**
	 * 提交数据至服务器
	 */
	private void submitData() {
		String describe_src = mDescript.getText().toString();
		String howTo_src = mHowTo.getText().toString();
		// Both texts are cut to their first 255 characters before they are saved and sent.
		if (describe_src.length() > 255)
			describe_src = describe_src.substring(0, 255);
		if (howTo_src.length() > 255)
			howTo_src = howTo_src.substring(0, 255);

		// Final copies are needed because the anonymous Runnable can only capture effectively
		// final locals.
		final String describe = describe_src;
		final String howTo = howTo_src;
		// The shared list item is updated before the request, so it holds the edits even if the
		// server call later fails.
		ActivityOwnerCarsList.mAllCarsItemList.get(mPosition).setFormattedAddress(mAddressStr);
		ActivityOwnerCarsList.mAllCarsItemList.get(mPosition).setDescription(describe_src);
		ActivityOwnerCarsList.mAllCarsItemList.get(mPosition).setGet_explain(howTo);

		Thread mThread = new Thread(new Runnable() {
			public void run() {
				try {
					/** 添加雇主ID */
					ArrayList<NameValuePair> t_nameValuePair = new ArrayList<>();
					// Form fields are the car's member id, the stored password, the new address
					// and coordinates, the car id and the two texts.
					t_nameValuePair.add(new BasicNameValuePair("memberId", mItemOwnerCar.getMember_id()));
					t_nameValuePair.add(new BasicNameValuePair("epw", UserInfoAndLoginState.getInstance().getPassword()));
					t_nameValuePair.add(new BasicNameValuePair("formattedAddress", mAddressStr));
					Log.e(LOG_TAG, "mAddressStr = " + mAddressStr);
					t_nameValuePair.add(new BasicNameValuePair("lat", mLatitude));
					t_nameValuePair.add(new BasicNameValuePair("lng", mLongitude));
					/** 保存车编号 */
					t_nameValuePair.add(new BasicNameValuePair("carId", mItemOwnerCar.getCar_id()));
					/** 添加车描述 */
					t_nameValuePair.add(new BasicNameValuePair("description", describe));
					/** 添加取车说明 */
					t_nameValuePair.add(new BasicNameValuePair("get_explain", howTo));

					HttpClient t_client = new DefaultHttpClient();
					HttpPost t_httppost = new HttpPost("https://www.rental-service.example/app.php/CarRegistration/doUpdateCarDescription");
					// Explicit UTF-8, instead of the entity's default charset, keeps non-ASCII
					// text such as Chinese addresses intact.
					t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair, "UTF-8"));
					HttpResponse t_response = t_client.execute(t_httppost);
					BufferedReader t_reader = new BufferedReader(new InputStreamReader(
							t_response.getEntity().getContent()));
					String result_str = HandleStringAndJson.getStringFromBufferReader(t_reader).toString();

					Message t_msg = new Message();
					// 54 is the only code the handler from initHandler acts on.
					t_msg.what = 54;
					t_msg.obj = result_str;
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
				switch (msg.what) {
					case 54:
						handleResult(msg);
						break;
					default:
						break;
				}
			}
		};
	}

	private void handleResult(Message msg) {
		String result_str = (String) msg.obj;
		Log.e(LOG_TAG, "++++++ result_str = " + result_str);
		// Only the JSON-quoted status T_OK counts as success; any other body shows the
		// network-failure toast and keeps the form open.
		if (result_str.equals("\"T_OK\"")) {
			Toast.makeText(ActivitySetLocAndDescribe.this, "设置已成功提交到系统", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			Toast.makeText(ActivitySetLocAndDescribe.this, "由于网络原因，设置失败，请稍后重试", Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 18:
				if (RESULT_OK == resultCode) {
					// The lat, lng and addr extras from ActivitySetLocation are held here and sent
					// on the next submit.
					mLatitude = data.getStringExtra("lat");
					mLongitude = data.getStringExtra("lng");
					mAddressStr = data.getStringExtra("addr");
					// Shows only the text after the first 市: 广州市天河路1号 shows 天河路1号; with no 市,
					// indexOf gives -1 and the whole address is shown.
					int index = mAddressStr.indexOf("市");
					String addressTail = mAddressStr.substring(index + 1, mAddressStr.length());
					mAddress.setText("交车地点:" + addressTail);
				}
				break;
			default:
				break;
		}
	}
}
