/*
 * Shows the photos already stored on the server for one order and lets the user add more from the
 * album or the camera. On start it reads an order JSON and a type string from IntentHelper, then
 * fetches the photo list on a worker thread and posts the body to mHandler as message 84. That
 * message fills the grid with full image URLs plus a trailing "last_pic_flag" cell. Tapping that
 * cell opens a chooser, and onActivityResult with request code 25 sends the picked image through a
 * 16:9 crop and an 800x450 scale before uploading it as Base64. A successful upload posts message
 * 85, which clears the grid and fetches the list again; mTypeStr picks the insurance or car
 * endpoints for both requests.
 */
package cn.velvania.order.renter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import appceo.base2.R;

import cn.velvania.commonutil.Base64Camera;
import cn.velvania.commonutil.HandleStringAndJson;
import cn.velvania.commonutil.ImageUtil;
import cn.velvania.commonutil.IntentHelper;
import cn.velvania.registerandlogin.UserInfoAndLoginState;

import info.hoang8f.widget.FButton;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import me.drakeet.materialdialog.MaterialDialog;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTakeInsurePhoto extends Activity {
	private final String LOG_TAG = "ActivityTakeInsurePhoto";
	/**
	 * Compared against mTypeStr: only an exact match selects the insurance title and endpoints,
	 * and any other value gets the car ones.
	 */
	public static final String PHOTO_INSUERE = "photo_insure";
	public static final String PHOTO_CAR = "photo_car";
	private JSONObject mJsonObject;
	private AdapterPhotoItem mAdapter;
	private GridView mGridView;
	private FButton mBtnSubmit;
	private TextView mTitleText;
	private String mTypeStr;
	/**
	 * Static, so the count is shared by every instance and survives until the process ends; each
	 * camera capture bumps it before naming the file, so the first capture is pic1.jpg.
	 */
	private static int mCounter = 0;
	/**
	 * The public Pictures directory, resolved once when the activity instance is constructed.
	 */
	private final String mSavePicPath = Environment
			.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
			.getAbsolutePath();
	/**
	 * Set only when the camera is chosen and read back in previewCapturedImage, because the
	 * captured photo is found through this file rather than through the returned Intent.
	 */
	private Uri mOutputFileUri = null;

	private final String TYPE_IMAGE = "image/*";
	private String mFilePath = "";
	private final static int TYPE_SELECT_ALBUM = 0;
	private final static int TYPE_SELECT_CAMERAM = 1;
	/**
	 * Written in the chooser before launching and read in onActivityResult; any value other than
	 * TYPE_SELECT_ALBUM takes the camera path.
	 */
	private int mSelectType;// 用户选择是打开相册还是打开相机，0：相册 1：相机

	/**
	 * Static and replaced by each onCreate; onDestroy clears it, and a worker thread that posts
	 * afterwards fails inside its own try block, where the exception is only printed.
	 */
	private static Handler mHandler = null;

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_take_sure_photo);
		// Must run before initAll, since initAll starts getInsurePhoto and its thread posts to
		// mHandler.
		initHandler();
		initAll();
	}

	private void tryToRecoverData(Bundle savedInstanceState) {
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mAdapter.stopRequestQueue();
		if (mHandler != null) {
			// Dropping every pending message keeps messages 84 and 85 from touching the adapter
			// after the screen is gone.
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}

	private void initAll() {
		mAdapter = new AdapterPhotoItem(this);
		mGridView = (GridView) findViewById(R.id.photo_insure_grid);
		mGridView.setAdapter(mAdapter);
		mBtnSubmit = (FButton) findViewById(R.id.photo_insure_submit);
		mTitleText = (TextView) findViewById(R.id.photo_insure_title);
		// The order JSON supplies order_sn to both the fetch and the upload; mTypeStr must not be
		// null, since equals is called on it here and on each request.
		mJsonObject = (JSONObject) IntentHelper
				.getObjectForKey("renterorder_to_takephoto");
		mTypeStr = (String) IntentHelper
				.getObjectForKey("photo_title");
		if (mTypeStr.equals(PHOTO_INSUERE)) {
			mTitleText.setText("拍摄出险照片");
		} else {
			mTitleText.setText("拍摄车辆照片");
		}

		mGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Only the last cell, the "last_pic_flag" entry that handleGetResult appends,
				// opens the chooser; with three photos the count is 4, so only position 3 reacts.
				if ((mAdapter.getCount() - 1) == position) {
					ArrayList<String> arrlist = new ArrayList<String>();
					arrlist.add("相册");
					arrlist.add("相机");
					// 25 is the request code onActivityResult matches; any other code is ignored
					// there.
					buildDialogThenShow(arrlist, 25);
				}
			}
		});

		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.photo_insure_submit:
					finish();
					break;

				default:
					break;
				}
			}
		};
		mBtnSubmit.setOnClickListener(onClickListener);
		getInsurePhoto();
	}

	// dataArr是所有用户可选项
	public void buildDialogThenShow(ArrayList<String> dataArr, final int requestCode) {
		// Position 0 is treated as the album and every other position as the camera, so dataArr
		// must list the album choice first.
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		for (String str : dataArr) {
			arrayAdapter.add(str);
		}

		final MaterialDialog mMaterialDialog = new MaterialDialog(this);
		ListView listView = new ListView(this);
		listView.setLayoutParams(new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		float scale = getResources().getDisplayMetrics().density;
		// Converts 8dp to pixels with rounding; at density 2.0 it is 8 * 2.0 + 0.5 = 16.5,
		// truncated to 16.
		int dpAsPixels = (int) (8 * scale + 0.5f);
		listView.setPadding(0, dpAsPixels, 0, dpAsPixels);
		listView.setDividerHeight(1);
		listView.setAdapter(arrayAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0) {// 打开相册
					mSelectType = TYPE_SELECT_ALBUM;
					Intent t_intent = new Intent(Intent.ACTION_GET_CONTENT);
					t_intent.setType(TYPE_IMAGE);
					startActivityForResult(t_intent, requestCode);
				} else {// 打开相机
					mSelectType = TYPE_SELECT_CAMERAM;
					File t_file;
					mCounter++;
					mFilePath = mSavePicPath + "/pic" + mCounter + ".jpg";
					t_file = new File(mFilePath);
					try {
						// A failure here is only logged, and the camera is still launched with
						// this file's URI.
						t_file.createNewFile();
					} catch (IOException e) {
						Log.e(LOG_TAG, "Error when createNewFile()");
						e.printStackTrace();
					}
					mOutputFileUri = Uri.fromFile(t_file);
					Intent t_intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// With EXTRA_OUTPUT the camera writes the full image to this file, which
					// previewCapturedImage later decodes.
					t_intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputFileUri);
					startActivityForResult(t_intent, requestCode);
				}
				mMaterialDialog.dismiss();
			}
		});

		mMaterialDialog.setTitle("请选择操作方式");
		mMaterialDialog.setContentView(listView);
		mMaterialDialog.show();
		return;
	}

	/**
	 * Decodes the captured file at one eighth of each side (a 4000x3000 photo becomes 500x375),
	 * then crops and scales it like the album path and uploads it; a null mOutputFileUri raises a
	 * NullPointerException that the outer catch prints.
	 */
	private void previewCapturedImage() {
		Bitmap t_bitmap = null;
		try {
			BitmapFactory.Options t_options = new BitmapFactory.Options();
			t_options.inSampleSize = 8;
			t_bitmap = BitmapFactory.decodeFile(mOutputFileUri.getPath(),
					t_options);
			
			File t_src_file = new File(mFilePath); 
			
			t_src_file.mkdirs();
			mFilePath = mFilePath + "pic" + mCounter + ".jpg";
			File t_save_file = new File(mOutputFileUri.getPath());// 所生成文件的地址
			try {
				FileOutputStream t_out = new FileOutputStream(t_save_file, true);// 追加方式打开，不清空相机已写入的照片
				t_bitmap = ImageUtil.adjustBitmapSize(
						ImageUtil.cropToRectWithScaleParam(t_bitmap, 16, 9),
						800, 450);
				t_out.flush();
				t_out.close();
				// Starts the upload thread and returns at once, so upload errors never reach this
				// method.
				submitAuthImage(t_bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
			

		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes the full-size image behind the returned content URI before cropping; any failure,
	 * including a missing URI, is only logged and nothing is uploaded.
	 */
	private void selectedAlbumImage(Intent data) {
		ContentResolver t_resolver = getContentResolver();
		try {
			Uri t_uri = data.getData();
			Bitmap t_bitmap = ImageUtil.adjustBitmapSize(
					ImageUtil.cropToRectWithScaleParam(
							MediaStore.Images.Media.getBitmap(t_resolver,
									t_uri), 16, 9), 800, 450);
			submitAuthImage(t_bitmap);
		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString());
		}
	}

	/**
	 * Posts the raw body as message 84 whatever the HTTP status; if the request throws, nothing is
	 * posted and the grid stays empty with no add cell.
	 */
	private void getInsurePhoto() {

		Thread mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpClient t_client = new DefaultHttpClient();
					ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();

					t_nameValuePair.add(new BasicNameValuePair("id",
							UserInfoAndLoginState.getInstance().getId()));
					t_nameValuePair
							.add(new BasicNameValuePair("order_sn",
									HandleStringAndJson
											.getJsonString(mJsonObject,
													"order_sn")));
					HttpPost t_httppost;
					// The type picks the insurance-photo or car-photo list endpoint, matching the
					// pair used in submitAuthImage.
					if (mTypeStr.equals(PHOTO_INSUERE)) {
						t_httppost = new HttpPost(
								"http://www.rental.example/app.php/File/doGetInsurancePhoto");
					} else {
						t_httppost = new HttpPost(
								"http://www.rental.example/app.php/File/doGetCollectCarPhoto");
					}

					t_httppost.setEntity(new UrlEncodedFormEntity(
							t_nameValuePair));
					HttpResponse t_response = t_client.execute(t_httppost);

					BufferedReader t_reader = new BufferedReader(
							new InputStreamReader(t_response.getEntity()
									.getContent()));

					String result_str = HandleStringAndJson
							.getStringFromBufferReader(t_reader).toString();
					Message t_msg = new Message();
					t_msg.what = 84;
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
	 * Sends the bitmap as a quality-90 JPEG, Base64-encoded, in the "img" form field with the user
	 * id, order_sn and format "JPG"; only status 200 posts message 85, other statuses are just
	 * logged.
	 */
	private void submitAuthImage(final Bitmap bitmap) {
		Thread t_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Message t_msg = new Message();
				try {
					// initializing bitmap stream to upload
					ByteArrayOutputStream t_bitmap_stream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90,
							t_bitmap_stream);
					byte[] t_byte_arr = t_bitmap_stream.toByteArray();
					String t_image_str = Base64Camera.encodeBytes(t_byte_arr);
					ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
					t_nameValuePair.add(new BasicNameValuePair("id",
							UserInfoAndLoginState.getInstance().getId()));
					t_nameValuePair.add(new BasicNameValuePair("img",
							t_image_str));
					t_nameValuePair.add(new BasicNameValuePair("format", "JPG"));
					t_nameValuePair
							.add(new BasicNameValuePair("order_sn",
									HandleStringAndJson
											.getJsonString(mJsonObject,
													"order_sn")));
					HttpClient t_client = new DefaultHttpClient();
					HttpPost t_httppost;
					if (mTypeStr.equals(PHOTO_INSUERE)) {
						t_httppost = new HttpPost(
								"https://www.rental.example/app.php/File/doInsurancePhoto");
					} else {
						t_httppost = new HttpPost(
								"https://www.rental.example/app.php/File/doCollectCarPhoto");
					}
					t_httppost.setEntity(new UrlEncodedFormEntity(
							t_nameValuePair));
					HttpResponse t_response = t_client.execute(t_httppost);

					if (HttpStatus.SC_OK == t_response.getStatusLine()
							.getStatusCode()) {
						// everything is OK
						InputStreamReader t_inReader = new InputStreamReader(
								t_response.getEntity().getContent());
						BufferedReader t_bReader = new BufferedReader(
								t_inReader);
						String result_str = HandleStringAndJson
								.getStringFromBufferReader(t_bReader)
								.toString();
						t_msg.what = 85;

						// Strips every backslash and double quote from the body; the handler for
						// message 85 never reads obj.
						result_str = result_str.replaceAll("\\\\", "");
						result_str = result_str.replaceAll("\"", "");
						t_msg.obj = result_str;
						mHandler.sendMessage(t_msg);
					} else {
						Log.e(LOG_TAG,
								"error in loadCarsListJsonData(), result code = "
										+ t_response.getStatusLine()
												.getStatusCode());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		t_thread.start();
	}

	private void initHandler() {
		// Created in onCreate on the main thread, so handleMessage runs there and can update the
		// adapter directly.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 84: {
					handleGetResult((String) msg.obj);
				}
					break;
				case 85:
					// Clearing before the refetch matters because addDataList only appends;
					// without it the old photos and a second add cell would stay in the grid.
					mAdapter.removeAllItem();
					mAdapter.notifyDataSetChanged();
					getInsurePhoto();
					break;
				default:
					break;
				}
			}
		};
	}

	private void handleGetResult(String str) {
		// 添加到Adapter里面
		ArrayList<String> list = new ArrayList<String>();
		// The quoted string "NORESULT" means the order has no photos, so only the add cell is
		// shown.
		if (str.equals("\"NORESULT\"")) {
			list.add("last_pic_flag");
			mAdapter.addDataList(list);
			mAdapter.notifyDataSetChanged();
		} else {
			try {
				// Expects an array of objects, each with a relative "pic" path; [{"pic":"/a.jpg"}]
				// yields the site root plus "/a.jpg" and then "last_pic_flag". A parse error adds
				// nothing, not even the add cell.
				JSONArray jsonArray = new JSONArray(str);
				for (int index = 0; index < jsonArray.length(); index++) {
					JSONObject t_jsonobjet = (JSONObject) jsonArray.get(index);
					String t_str = HandleStringAndJson.getJsonString(
							t_jsonobjet, "pic");
					list.add("http://www.rental.example" + t_str);
				}
				list.add("last_pic_flag");
				mAdapter.addDataList(list);
				mAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick returns here, leaving mSelectType and mOutputFileUri as they were.
		if (Activity.RESULT_OK != resultCode) {
			return;
		}
		switch (requestCode) {
		case 25:
			// mSelectType, set when the chooser item was tapped, decides how the result is read.
			if (mSelectType == TYPE_SELECT_ALBUM) {
				selectedAlbumImage(data);
			} else {
				previewCapturedImage();
			}
			break;
		}
	}
}
