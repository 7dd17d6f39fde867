/*
 * Shows a summary of one of the owner's cars and lets the owner open or close its doors remotely.
 * The car index arrives through IntentHelper's shared key or saved state and selects an entry of
 * ActivityOwnerCarsList.mAllCarsItemList. onResume reads that entry again and refills the views,
 * so the screen reflects the list when the owner returns from a screen opened here. Navigation
 * buttons pass the index to the basic-info, location and rentable-time screens. The door button
 * checks the GPS and auto-pickup flags, then runs a choice list, a confirmation dialog and a
 * background POST. Worker threads report back through the static mHandler by message code: 27 for
 * the thumbnail, and 81 or 82 for door replies.
 */
package cn.velvania.ownerandrenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import appceo.base2.R;

import cn.velvania.commonutil.HandleStringAndJson;
import cn.velvania.commonutil.ImageUtil;
import cn.velvania.commonutil.IntentHelper;
import cn.velvania.registerandlogin.UserInfoAndLoginState;

import info.hoang8f.widget.FButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import me.drakeet.materialdialog.MaterialDialog;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ActivityCarDetail31 extends Activity {
	private final String LOG_TAG = "JsonActivity";

	private final static String POSITION = "position";
	/**
	 * Static index shared by every instance. It must stay within
	 * ActivityOwnerCarsList.mAllCarsItemList, because initAll, onResume and setDataToView all call
	 * get with it.
	 */
	private static int mPosition;

	private ItemOwnerCar mItemOwnerCar;
	/**
	 * Static and cleared in onDestroy. The image thread reads it into a local and checks for null
	 * before sending.
	 */
	private static Handler mHandler;

	private ImageView mCarThumbnail;
	private TextView mCarBrand;
	private TextView mIsAuto;
	private TextView mCarNumber;
	private TextView mPriceDay;
	private TextView mAddress;

	/**
	 * Operation codes for sendMsgToServer. buildConfirmDialogThenShow maps list position 0 to
	 * OPEN_DOOR and position 1 to CLOSE_DOOR.
	 */
	private final static int OPEN_DOOR = 0;
	private final static int CLOSE_DOOR = 1;

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_cardetail_31);
		// The handler must exist before initAll and onResume start the thumbnail thread that posts
		// to it.
		initHandler();
		initAll(saveInstanceState);
	}

	private void tryToRecoverData(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mPosition = savedInstanceState.getInt(POSITION);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(POSITION, mPosition);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Looked up again on every resume, after initAll has set mPosition, so the views show the
		// entry as it is now after returning from a screen opened here.
		mItemOwnerCar = ActivityOwnerCarsList.mAllCarsItemList.get(mPosition);
		// Also starts a new thumbnail download on each resume.
		setDataToView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}

	private void initAll(Bundle savedInstanceState) {
		Object positionObject = IntentHelper
				.getObjectForKey("car_owner_specific_info");
		if (positionObject != null) {
			mPosition = (Integer) positionObject;
		}

		// An index restored from saved state overrides the one read from the shared key.
		tryToRecoverData(savedInstanceState);

		mItemOwnerCar = ActivityOwnerCarsList.mAllCarsItemList.get(mPosition);

		mCarThumbnail = (ImageView) findViewById(R.id.cardetail31_thumbnail);
		mCarBrand = (TextView) findViewById(R.id.cardetail31_brand);
		mIsAuto = (TextView) findViewById(R.id.cardetail31_auto);
		mCarNumber = (TextView) findViewById(R.id.cardetail31_number);
		mAddress = (TextView) findViewById(R.id.cardetail31_address);
		mPriceDay = (TextView) findViewById(R.id.cardetail31_price);

		FButton btn_alter_baseinfo = (FButton) findViewById(R.id.cardetail31_alter_basicinfo);
		FButton btn_check_location = (FButton) findViewById(R.id.cardetail31_checklocation);
		FButton btn_set_rentabletime = (FButton) findViewById(R.id.cardetail31_rentabletime);
		FButton btn_openclose_door = (FButton) findViewById(R.id.cardetail31_openclose_door);

		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the three navigation buttons set intent. The door button handles everything
				// inside its case and leaves intent null, so nothing is started for it.
				Intent intent = null;

				switch (v.getId()) {
				case R.id.cardetail31_alter_basicinfo:
					intent = new Intent(ActivityCarDetail31.this,
							ActivityCarDetail.class);
					break;
				case R.id.cardetail31_checklocation:
					intent = new Intent(ActivityCarDetail31.this,
							ActivityOwnerCheckLoc.class);
					break;
				case R.id.cardetail31_rentabletime:
					intent = new Intent(ActivityCarDetail31.this,
							ActivitySetRentableTime.class);
					break;
				case R.id.cardetail31_openclose_door:
					// Two checks come first: a GPS id of "0" shows the no-GPS notice, and an
					// auto-pickup flag of "0" shows the unsupported notice. The open/close list
					// appears only when both values differ from "0".
					if (mItemOwnerCar.getGps_car_id().equals("0")) {
						showNoGpsDialog();
					} else {
						if (mItemOwnerCar.getAuto_get_car().equals("0")) {
							noSupportDoorOperDialog();
						} else {
							buildDialogThenShow();
						}
					}
					break;
				default:
					break;
				}

				// The index is published just before launch so that the target screen reads this
				// car from the shared key.
				if (intent != null) {
					IntentHelper.addObjectForKey(
							"car_owner_specific_info", mPosition);
					startActivity(intent);
				}
			}
		};

		btn_alter_baseinfo.setOnClickListener(onClickListener);
		btn_check_location.setOnClickListener(onClickListener);
		btn_set_rentabletime.setOnClickListener(onClickListener);
		btn_openclose_door.setOnClickListener(onClickListener);
	}

	private void noSupportDoorOperDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("您的爱车不支持开关门功能，无法进行操作！");
		builder.setTitle("提示");
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alertdialog1 = builder.create();
		alertdialog1.show();
	}

	private void showNoGpsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("您的爱车没有安装GPS哦，无法进行开关门操作！");
		builder.setTitle("提示");
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alertdialog1 = builder.create();
		alertdialog1.show();
	}

	private void setDataToView() {
		// The thumbnail is fetched asynchronously and arrives later through message 27, while the
		// text fields below are filled at once.
		downloadImageFromNetwork(ActivityOwnerCarsList.mAllCarsItemList
				.get(mPosition));
		mCarBrand.setText(mItemOwnerCar.getBrand());
		// Only "1" shows automatic; any other value shows manual.
		if (mItemOwnerCar.getIs_auto().equals("1")) {
			mIsAuto.setText("自动档");
		} else {
			mIsAuto.setText("手动档");
		}
		// The three licence parts are joined with no separator.
		mCarNumber.setText(mItemOwnerCar.getLicence_pro()
				+ mItemOwnerCar.getLicence_code()
				+ mItemOwnerCar.getLicence_number());

		mAddress.setText(mItemOwnerCar.getFormattedAddress());
		// The daily price is followed by a per-day unit suffix.
		mPriceDay.setText(mItemOwnerCar.getPrice_day() + "元/天");
	}

	public void buildDialogThenShow() {
		// The order of this list sets the positions: "open" is 0 and "close" is 1.
		// buildConfirmDialogThenShow maps the position back to a door code, so reordering these
		// entries changes which operation gets sent.
		final ArrayList<String> dataArr = new ArrayList<String>();
		dataArr.add("开门");
		dataArr.add("关门");

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
				R.layout.dialog_list_item);
		for (String str : dataArr) {
			arrayAdapter.add(str);
		}

		final String[] dataArray = new String[dataArr.size()];
		for (int i = 0; i < dataArr.size(); i++) {
			dataArray[i] = dataArr.get(i);
		}

		final MaterialDialog materialDialog = new MaterialDialog(this);
		ListView listView = new ListView(this);
		listView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		int padding_in_dp = 8; // 8 dps
		final float scale = getResources().getDisplayMetrics().density;
		// Converts dp to px and rounds to nearest. At density 2.0, 8 * 2.0 + 0.5 = 16.5, which
		// truncates to 16 px. At density 1.5, 12.5 truncates to 12 px.
		int padding_in_px = (int) (padding_in_dp * scale + 0.5f);

		listView.setPadding(0, padding_in_px, 0, padding_in_px);
		listView.setDividerHeight(1);

		listView.setAdapter(arrayAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Only counter == position matches, so a tap dismisses the list once and opens a
				// confirmation for the tapped label.
				for (int counter = 0; counter < dataArr.size(); counter++) {
					if (counter == position) {
						materialDialog.dismiss();
						buildConfirmDialogThenShow(dataArr.get(position),
								position);
					}
				}
			}

		});

		materialDialog.setTitle("开关门操作");
		materialDialog.setCanceledOnTouchOutside(true);
		// The dialog background is set to opaque white.
		materialDialog.setBackground(new ColorDrawable(Color.rgb(255, 255, 255)));
		materialDialog.setContentView(listView);
		materialDialog.show();
	}

	public void buildConfirmDialogThenShow(final String operstr,
			final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The chosen label appears in the message and on the confirm button, so the owner confirms
		// the exact operation.
		builder.setMessage(operstr + "操作涉及车辆安全问题，请确认是否真的要" + operstr);
		builder.setTitle("安全提示");
		builder.setPositiveButton("确认" + operstr,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Position 0 sends OPEN_DOOR and 1 sends CLOSE_DOOR; any other position
						// sends nothing.
						switch (position) {
						case 0:
							sendMsgToServer(OPEN_DOOR);
							break;
						case 1:
							sendMsgToServer(CLOSE_DOOR);
							break;
						default:
							break;
						}
					}
				});
		builder.setNegativeButton("取消操作",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alertdialog1 = builder.create();
		alertdialog1.show();
	}

	private void sendMsgToServer(final int type) {
		Thread mThread = new Thread(new Runnable() {
			public void run() {
				try {
					Message t_msg = new Message();
					HttpPost t_httppost = null;
					// The message code is picked together with the endpoint (81 for open, 82 for
					// close), so handleMessage can route the reply.
					switch (type) {
					case OPEN_DOOR:
						t_msg.what = 81;
						t_httppost = new HttpPost(
								"https://www.rentcar.example/app.php/Car/doOpenDoor");
						break;
					case CLOSE_DOOR:
						t_msg.what = 82;
						t_httppost = new HttpPost(
								"https://www.rentcar.example/app.php/Car/doCloseDoor");
						break;
					}

					ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
					// The form carries the owner id, the car id and the stored password from
					// UserInfoAndLoginState, under the field names shown.
					t_nameValuePair
							.add(new BasicNameValuePair("owner_id",
									UserInfoAndLoginState.getInstance()
											.getId()));
					t_nameValuePair.add(new BasicNameValuePair("car_id",
							mItemOwnerCar.getCar_id()));
					t_nameValuePair.add(new BasicNameValuePair("epw",
							UserInfoAndLoginState.getInstance().getPassword()));
					t_httppost.setEntity(new UrlEncodedFormEntity(
							t_nameValuePair));

					HttpClient t_client = new DefaultHttpClient();
					HttpResponse t_response = t_client.execute(t_httppost);
					BufferedReader t_reader = new BufferedReader(
							new InputStreamReader(t_response.getEntity()
									.getContent()));
					String result_str = HandleStringAndJson
							.getStringFromBufferReader(t_reader).toString();

					// The raw reply text travels as msg.obj, and hanleDoorOperRet compares it as a
					// String.
					t_msg.obj = result_str;
					mHandler.sendMessage(t_msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		mThread.start();
	}

	/**
	 * 下载车辆封面图片（无封面时使用默认图片），缩放并做圆角处理后交给 mHandler 显示
	 * 
	 * @param carItem
	 */
	private void downloadImageFromNetwork(final ItemOwnerCar carItem) {
		Thread t_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap t_bitmap = null;

				// If the cover string is empty, the default car drawable is scaled to 200x160 and
				// rounded with radius 20. The download branch below is then skipped, because
				// url_str is that same empty string, so the default bitmap is what gets sent.
				if (carItem.getCover_list().equals("")) {
					t_bitmap = ImageUtil
							.adjustBitmapSize(BitmapFactory.decodeResource(
									getResources(),
									R.drawable.car_owner_defaultcar), 200, 160);
					t_bitmap = ImageUtil.toRoundCorner(t_bitmap, 20);
				}

				String url_str = carItem.getCover_list();
				if (url_str == null || url_str.equals("")) {
					Log.e(LOG_TAG, "url is null +++");
				} else {
					HttpGet t_http_request = new HttpGet(url_str);
					HttpClient t_httpclient = new DefaultHttpClient();
					HttpResponse t_httpresponse;
					try {
						t_httpresponse = t_httpclient.execute(t_http_request);
						// Only an HTTP 200 reply replaces the bitmap. For any other status, or an
						// exception, the code logs and t_bitmap stays null, so message 27 sets a
						// null bitmap on the thumbnail.
						if (HttpStatus.SC_OK == t_httpresponse.getStatusLine()
								.getStatusCode()) {
							HttpEntity t_httpEntity = t_httpresponse
									.getEntity();
							InputStream input_stream = t_httpEntity.getContent();
							t_bitmap = BitmapFactory.decodeStream(input_stream);

							// Uses the same 200x160 size and radius of 20 as the default image, so
							// both look alike.
							t_bitmap = ImageUtil.adjustBitmapSize(t_bitmap,
									200, 160);
							t_bitmap = ImageUtil.toRoundCorner(t_bitmap, 20);

							input_stream.close();
						} else {
							Log.e(LOG_TAG,
									"error in downloadImageFromNetwork(), result code = "
											+ t_httpresponse.getStatusLine()
													.getStatusCode());
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// Sent on every path, even when t_bitmap is null.
				Message t_msg = new Message();
				t_msg.what = 27;
				t_msg.obj = t_bitmap;
				// 界面已销毁时handler为null
				Handler t_handler = mHandler;
				if (t_handler != null)
					t_handler.sendMessage(t_msg);
			}
		});
		t_thread.start();
	}

	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 27:
					// The handler was created on the main thread in onCreate, so these view
					// updates run on the UI thread.
					mCarThumbnail.setImageBitmap((Bitmap) msg.obj);
					break;
				case 81:
					hanleDoorOperRet(msg);
					break;
				case 82:
					hanleDoorOperRet(msg);
					break;
				default:
					break;
				}
			}
		};
	}

	private void hanleDoorOperRet(Message msg) {
		// The operation counts as a success only when the reply is exactly T_OK with the
		// surrounding double quotes, as a JSON string encodes it. Any other text, including extra
		// whitespace, shows the failure toast.
		if (((String) msg.obj).equals("\"T_OK\"")) {
			Toast.makeText(this, "操作成功", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "操作失败，请稍后重试", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed() {
		// Reports RESULT_OK to the caller whenever the user leaves with back.
		setResult(RESULT_OK);
		finish();
	}
}
