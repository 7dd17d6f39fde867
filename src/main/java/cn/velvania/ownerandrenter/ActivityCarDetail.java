/*
 * Shows a settings menu for one of the owner's cars. The car index comes from IntentHelper's
 * shared "car_owner_specific_info" key, or from saved state after recreation, and it picks an
 * entry of ActivityOwnerCarsList.mAllCarsItemList; that entry's brand becomes the title. Each of
 * six buttons puts the index back under the same key and opens an editing screen. The location
 * button first checks the car's GPS id and shows a notice instead when the car has none. The index
 * and the handler are static, so every instance of this class shares them.
 */
package cn.velvania.ownerandrenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import appceo.base2.R;

import cn.velvania.commonutil.HandleStringAndJson;
import cn.velvania.commonutil.IntentHelper;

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

public class ActivityCarDetail extends Activity {
	private final String LOG_TAG = "ActivityCarDetail";

	private final static String POSITION = "position";
	/**
	 * Static, so the value outlives an instance and is read by initView, the click listener and
	 * tryToCheckCarLocation. It must stay a valid index into
	 * ActivityOwnerCarsList.mAllCarsItemList, or the get calls in onCreate and initView throw.
	 */
	private static int mPosition;

	private ItemOwnerCar mItemOwnerCar;
	/**
	 * Static handler created in initHandler; onDestroy drops its queued messages and sets it to
	 * null.
	 */
	private static Handler mHandler;
	private TextView mTitleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_owner_cardetail);
		// The handler is created before any worker thread can post to it.
		initHandler();

		// Index published by the caller under the shared key. When the key yields null, mPosition
		// keeps the static value left by an earlier instance.
		Object positionObject = IntentHelper
				.getObjectForKey("car_owner_specific_info");
		if (positionObject != null) {
			mPosition = (Integer) positionObject;
		}

		// Runs after the IntentHelper read, so an index saved by onSaveInstanceState wins when the
		// activity is recreated.
		tryToRecoverData(savedInstanceState);

		// Kept for tryToCheckCarLocation's GPS check; initView reads the list again to get the
		// title.
		mItemOwnerCar = ActivityOwnerCarsList.mAllCarsItemList.get(mPosition);

		initView();
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {}

	private void tryToRecoverData(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mPosition = savedInstanceState.getInt(POSITION);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that tryToRecoverData restores the same car after the activity is recreated.
		outState.putInt(POSITION, mPosition);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView() {
		mTitleText = (TextView) findViewById(R.id.register_top_title);
		mTitleText.setText(ActivityOwnerCarsList.mAllCarsItemList
				.get(mPosition).getBrand());

		FButton btn_carimg = (FButton) findViewById(R.id.owner_setdetail_carimg);
		FButton btn_detail = (FButton) findViewById(R.id.owner_setdetail_detail);
		FButton btn_auth = (FButton) findViewById(R.id.owner_setdetail_auth);
		FButton btn_setprice = (FButton) findViewById(R.id.owner_setdetail_price);
		FButton btn_decribe = (FButton) findViewById(R.id.owner_setdetail_describe);
		FButton btn_curposition = (FButton) findViewById(R.id.owner_setdetail_curposition);

		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every editor button publishes the index here. The location button is excluded
				// because tryToCheckCarLocation publishes the index only when it actually opens
				// the location screen.
				if (v.getId() != R.id.owner_setdetail_curposition) {
					IntentHelper.addObjectForKey(
							"car_owner_specific_info", mPosition);
				}

				switch (v.getId()) {
				case R.id.owner_setdetail_auth:
					Intent intent1 = new Intent(ActivityCarDetail.this,
							ActivityAuthForCar.class);
					startActivityForResult(intent1, -1);
					break;
				case R.id.owner_setdetail_carimg:
					Intent intent2 = new Intent(ActivityCarDetail.this,
							ActivitySubCarImages.class);
					startActivityForResult(intent2, -1);
					break;
				case R.id.owner_setdetail_detail:
					Intent intent3 = new Intent(ActivityCarDetail.this,
							ActivityAddOrModifyCar.class);
					startActivityForResult(intent3, -1);
					break;
				case R.id.owner_setdetail_price:
					Intent intent4 = new Intent(ActivityCarDetail.this,
							ActivitySetRentPrice.class);
					startActivityForResult(intent4, -1);
					break;
				case R.id.owner_setdetail_describe:
					Intent intent5 = new Intent(ActivityCarDetail.this,
							ActivitySetLocAndDescribe.class);
					startActivityForResult(intent5, -1);
					break;
				case R.id.owner_setdetail_curposition:
					tryToCheckCarLocation();
					break;
				default:
					break;
				}
			}
		};

		btn_carimg.setOnClickListener(onClickListener);
		btn_detail.setOnClickListener(onClickListener);
		btn_auth.setOnClickListener(onClickListener);
		btn_setprice.setOnClickListener(onClickListener);
		btn_decribe.setOnClickListener(onClickListener);
		btn_curposition.setOnClickListener(onClickListener);
	}

	private void tryToCheckCarLocation() {
		// A GPS id of "0" means the car has no GPS unit, so a dismiss-only notice is shown instead
		// of the location screen.
		if (mItemOwnerCar.getGps_car_id().equals("0") == true) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("您的爱车没有安装GPS，无法查看爱车实时位置哦！");
			builder.setTitle("提示");
			builder.setPositiveButton("确定",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}
				);
			AlertDialog alertdialog1 = builder.create();
			alertdialog1.show();
		} else {
			// The index is published again so that ActivityOwnerCheckLoc reads this car from the
			// shared key.
			IntentHelper.addObjectForKey(
					"car_owner_specific_info", mPosition);
			Intent intent = new Intent(ActivityCarDetail.this,
					ActivityOwnerCheckLoc.class);
			startActivity(intent);
		}
	}

	/**
	 * On a worker thread, posts a form with a single "phone" field and reads the whole reply into
	 * result_str. It then sends an empty message with what = 14 to mHandler; any exception is only
	 * printed.
	 */
	private void getSpecificCarInfo() {
		Thread mThread = new Thread(new Runnable() {
			public void run() {
				try {
					ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
					t_nameValuePair.add(new BasicNameValuePair("phone", null));
					HttpClient t_client = new DefaultHttpClient();

					HttpPost t_httppost = new HttpPost(
							"http://www.rentcar.example/app.php/Car/doGetRentedDays");
					t_httppost.setEntity(new UrlEncodedFormEntity(
							t_nameValuePair));
					HttpResponse t_response = t_client.execute(t_httppost);
					BufferedReader t_reader = new BufferedReader(
							new InputStreamReader(t_response.getEntity()
									.getContent()));
					String result_str = HandleStringAndJson
							.getStringFromBufferReader(t_reader).toString();

					Message t_msg = new Message();
					t_msg.what = 14;
					mHandler.sendMessage(t_msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		mThread.start();
	}

	private void initHandler() {
		// Every message reaches the default branch and is ignored, including code 14.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				default:
					break;
				}
			}
		};
	}

	@Override
	public void onBackPressed() {
		// Reports RESULT_OK to the caller on back, whether or not anything was edited.
		setResult(RESULT_OK);
		finish();
	}
}
