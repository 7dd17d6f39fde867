/*
 * Lets a car owner attach four verification photos (ID front, ID back, insurance, licence) to the
 * car picked by index in ActivityOwnerCarsList.mAllCarsItemList. Each image button opens an
 * album-or-camera dialog whose choice launches an activity with request code 5 to 8.
 * onActivityResult then decodes the picture, shows a 16:9 crop on the button and uploads it on a
 * worker thread. Worker threads post to the static mHandler: codes 44 to 47 store the server's
 * reply in the shared car item, and 48 to 51 show pictures submitted earlier, downloaded at start.
 * onCreate builds the widgets and the handler before starting those downloads, since their replies
 * touch both.
 */
package cn.velvania.ownerandrenter;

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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import appceo.base2.R;

import cn.velvania.commonutil.Base64Camera;
import cn.velvania.commonutil.HandleStringAndJson;
import cn.velvania.commonutil.ImageUtil;
import cn.velvania.commonutil.IntentHelper;
import cn.velvania.commonutil.PhoneInfo;

import info.hoang8f.widget.FButton;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import me.drakeet.materialdialog.MaterialDialog;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * @Description 车主添加车辆时，提交信息
 */
public class ActivityAuthForCar extends Activity {

	/* constant */
	private final String LOG_TAG = "ActivityAuthForCar";
	/**
	 * Stored in mSelectType so onActivityResult knows whether the result carries a content Uri
	 * (album) or the picture sits in the file at mOutputFileUri (camera).
	 */
	private static final int TYPE_SELECT_ALBUM = 0;
	private static final int TYPE_SELECT_CAMERAM = 1;
	/**
	 * Sent as the upload's type field and mapped in submitAuthImage to handler codes 44 to 47.
	 */
	private static final String TYPE_ID_FRONT = "ID_FRONT";
	private static final String TYPE_ID_BACK = "ID_BACK";
	private static final String TYPE_LICENCE = "LICENCE";
	private static final String TYPE_INSURANCE = "INSURANCE";
	/**
	 * Bundle keys shared by onSaveInstanceState and tryToRecoverData.
	 */
	private static final String POSITION = "position";
	private static final String SELECT_TYPE = "select_type";
	private static final String OUTPUT_URI = "output_uri";
	
	/* widget */
	private ImageButton mBtnSubmitFront;
	private ImageButton mBtnSubmitBack;
	private ImageButton mBtnSubmitSure;
	private ImageButton mBtnSubmitLicense;
	private Button mBtnComplete;

	/* variable */
	private int mPosition = 0;
	private int mSelectType;
	private int mScreenWidth;
	private int mScreenHeight;
	/**
	 * Static, so the count keeps rising across instances of this activity in one process; each
	 * camera pick bumps it to name a fresh file, e.g. the third shot becomes pic3.jpg in the
	 * public Pictures folder.
	 */
	private static int mCounter = 0;
	private String mFilePath = "";
	private final String mSavePicPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
	private ArrayList<String> mDialogContentArr;
	private Uri mOutputFileUri = null;
	/**
	 * Static and shared with the worker threads; once onDestroy sets it to null, a worker that
	 * finishes later throws on sendMessage and only its catch block sees it.
	 */
	private static Handler mHandler;
	private final String TYPE_IMAGE = "image/*";

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_auth_forcar);

		// Without this extra, mPosition stays 0 and the first car in the list is used.
		Object position = IntentHelper.getObjectForKey("car_owner_specific_info");
		if (null != position) {
			mPosition = (Integer) position;
		}

		// Runs after the intent read so a saved position wins when the activity is recreated.
		tryToRecoverData(saveInstanceState);
		initAll();
		initHandler();
		tryToDownLoadSubmmittedPic();
	}

	private void tryToRecoverData(Bundle savedInstanceState) {
		if (null != savedInstanceState) {
			mPosition = savedInstanceState.getInt(POSITION);
			// 相机在前台时界面可能被系统重建，拍照结果要用到这两项
			mSelectType = savedInstanceState.getInt(SELECT_TYPE);
			mOutputFileUri = savedInstanceState.getParcelable(OUTPUT_URI);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(POSITION, mPosition);
		outState.putInt(SELECT_TYPE, mSelectType);
		outState.putParcelable(OUTPUT_URI, mOutputFileUri);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != mHandler) {
			// Drops queued upload and download messages so none are handled after the views are
			// gone.
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}

	@SuppressWarnings("deprecation")
	private void initAll() {
		mScreenWidth = PhoneInfo.getScreenWidth(this);
		mScreenHeight = PhoneInfo.getScreenHeight(this);

		mDialogContentArr = new ArrayList<String>();
		mDialogContentArr.add("相册");
		mDialogContentArr.add("相机");

		mBtnComplete = (FButton) findViewById(R.id.auth_forcar_commit);
		mBtnSubmitFront = (ImageButton) findViewById(R.id.auth_forcar_identity_front);
		mBtnSubmitBack = (ImageButton) findViewById(R.id.auth_forcar_identity_back);
		mBtnSubmitSure = (ImageButton) findViewById(R.id.auth_forcar_insure);
		mBtnSubmitLicense = (ImageButton) findViewById(R.id.auth_forcar_license);

		View.OnClickListener mClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.auth_forcar_identity_front:
					// Codes 5 to 8 tell the buttons apart; onActivityResult and
					// setBitmapToImageButton switch on the same numbers.
					buildDialogThenShow(mDialogContentArr, 5);
					break;

				case R.id.auth_forcar_identity_back:
					buildDialogThenShow(mDialogContentArr, 6);
					break;

				case R.id.auth_forcar_insure:
					buildDialogThenShow(mDialogContentArr, 7);
					break;

				case R.id.auth_forcar_license:
					buildDialogThenShow(mDialogContentArr, 8);
					break;

				case R.id.auth_forcar_commit:

					// Each picture is uploaded as soon as it is picked, so completing only closes
					// the screen.
					finish();
					break;

				default:
					break;
				}
			}
		};

		mBtnSubmitFront.setOnClickListener(mClickListener);
		mBtnSubmitBack.setOnClickListener(mClickListener);
		mBtnSubmitSure.setOnClickListener(mClickListener);
		mBtnSubmitLicense.setOnClickListener(mClickListener);
		mBtnComplete.setOnClickListener(mClickListener);
	}

	/**
	 * 创建对话选择框并设置监听和显示Item.
	 *
	 * @param dataArr
	 *            需要显示的各个item.
	 * @param requestCode
	 *            requestCode以区分选择对象.
	 */
	public void buildDialogThenShow(ArrayList<String> dataArr, final int requestCode) {
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		for (String str : dataArr) {
			arrayAdapter.add(str);
		}

		final MaterialDialog mMaterialDialog = new MaterialDialog(this);
		ListView listView = new ListView(this);

		listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		final float scale = getResources().getDisplayMetrics().density;
		// Converts 8dp to pixels with rounding, e.g. density 2.0 gives 8*2+0.5 = 16.5, truncated
		// to 16 px.
		int dpAsPixels = (int) (8 * scale + 0.5f);
		listView.setPadding(0, dpAsPixels, 0, dpAsPixels);
		listView.setDividerHeight(1);
		listView.setAdapter(arrayAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the album entry and any other position is the camera, matching the
				// order of mDialogContentArr.
				if (0 == position) {
					mSelectType = TYPE_SELECT_ALBUM;
					Intent t_intent = new Intent(Intent.ACTION_GET_CONTENT);
					t_intent.setType(TYPE_IMAGE);
					startActivityForResult(t_intent, requestCode);
				} else {
					mSelectType = TYPE_SELECT_CAMERAM;
					mCounter++;
					mFilePath = mSavePicPath + File.separator + "pic" + mCounter + ".jpg";
					final File t_file = new File(mFilePath);
					try {
						// Created ahead as the camera's target; a failure is only logged and the
						// capture still starts.
						t_file.createNewFile();
					} catch (IOException e) {
						Log.e(LOG_TAG, "Error when createNewFile()");
					}
					// Kept in a field and saved across recreation because previewCapturedImage
					// reads the picture back from this Uri, not from the result intent.
					mOutputFileUri = Uri.fromFile(t_file);
					Intent t_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					t_intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputFileUri);
					startActivityForResult(t_intent, requestCode);
				}
				mMaterialDialog.dismiss();
			}
		});

		mMaterialDialog.setTitle("请选择操作方式");
		mMaterialDialog.setContentView(listView);
		mMaterialDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick arrives with a non-OK code and is only logged, so the button keeps its
		// image.
		if (RESULT_OK != resultCode) {
			Log.e(LOG_TAG, "No Select ActivityResult resultCode error, resultCode = " + resultCode);
		} else {
			switch (requestCode) {
			case 5: // 身份认证正面
				// The source chosen in the dialog, not the request code, decides how the picture
				// is read.
				if (TYPE_SELECT_ALBUM == mSelectType) {
					selectedAlbumImage(5, data, TYPE_ID_FRONT);
				} else {
					previewCapturedImage(5, TYPE_ID_FRONT);
				}
				break;

			case 6: // 身份认证反面
				if (TYPE_SELECT_ALBUM == mSelectType) {
					selectedAlbumImage(6, data, TYPE_ID_BACK);
				} else {
					previewCapturedImage(6, TYPE_ID_BACK);
				}
				break;

			case 7: // 车辆保险
				if (TYPE_SELECT_ALBUM == mSelectType) {
					selectedAlbumImage(7, data, TYPE_INSURANCE);
				} else {
					previewCapturedImage(7, TYPE_INSURANCE);
				}
				break;

			case 8: // 行驶证
				if (TYPE_SELECT_ALBUM == mSelectType) {
					selectedAlbumImage(8, data, TYPE_LICENCE);
				} else {
					previewCapturedImage(8, TYPE_LICENCE);
				}
				break;

			default:
				break;
			}
		}
	}

	private void selectedAlbumImage(int position, Intent data, String type) {
		ContentResolver t_resolver = getContentResolver();
		try {
			Uri t_uri = data.getData();
			// 按要缩放到的800*450采样解码，不解整张高像素原图，以免耗尽内存
			Bitmap t_bitmap = ImageUtil.decodeSampledBitmap(t_resolver, t_uri, 800, 450);
			// Receives the bitmap as decoded, before the 16:9 crop below.
			submitAuthImage(t_bitmap, type);
			t_bitmap = ImageUtil.cropToRectWithScaleParam(t_bitmap, 16, 9);
			setBitmapToImageButton(position, t_bitmap);
		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString());
		}
	}

	private void previewCapturedImage(int position, String type) {
		try {
			// Bitmap的inSampleSize是2的多少次方，因此必须是2的倍数
			BitmapFactory.Options t_options = new BitmapFactory.Options();
			// With 8 each side is cut to an eighth, e.g. a 4000x3000 shot decodes to 500x375, 1/64
			// of the pixels.
			t_options.inSampleSize = 8;

			// 由于所有的Android设备都需要解码并本地显示图片，使用系统自带的BitmapFactory.decodeFile方法解析图像是非常占用资源的，建议使用Bitmap的inSampleSize属性来缩放图像
			Bitmap t_bitmap = BitmapFactory.decodeFile(mOutputFileUri.getPath(), t_options);

			File t_src_file = new File(mFilePath);
			t_src_file.mkdirs();

			mFilePath = mFilePath + "pic" + mCounter + ".jpg";
			File t_save_file = new File(mOutputFileUri.getPath());

			try {
				// 用FileOutputStream将位图转化为文件
				FileOutputStream t_out = new FileOutputStream(t_save_file);

				// 裁剪图片并显示
				t_bitmap = ImageUtil.cropToRectWithScaleParam(t_bitmap, 16, 9);
				setBitmapToImageButton(position, t_bitmap);

				// 上传到服务器
				submitAuthImage(t_bitmap, type);

				// 调用compress()方法记得flush()和close()
				t_bitmap.compress(Bitmap.CompressFormat.JPEG, 45, t_out); // 参数一是规定格式，二是图像质量（0～100），三是输出流
				t_out.flush();
				t_out.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * set the image to ImageButton.
	 */
	private void setBitmapToImageButton(int position, Bitmap bitmap) {
		switch (position) {
		case 5: // 身份认证正面
			mBtnSubmitFront.setImageBitmap(bitmap);
			break;

		case 6: // 身份认证反面
			mBtnSubmitBack.setImageBitmap(bitmap);

			break;

		case 7: // 车辆保险
			mBtnSubmitSure.setImageBitmap(bitmap);
			break;

		case 8: // 行驶证
			mBtnSubmitLicense.setImageBitmap(bitmap);
			break;

		default:
			break;
		}
	}

	/**
	 * Runs on its own thread because it does network I/O. The bitmap becomes a quality-90 JPEG,
	 * then Base64 text, and is posted with the car id and type as form fields. On HTTP 200 the
	 * reply body goes to mHandler under the code for its type; other statuses are only logged.
	 */
	private void submitAuthImage(final Bitmap bitmap, final String type) {
		Thread t_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ByteArrayOutputStream t_bitmap_stream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, t_bitmap_stream);
					byte[] t_byte_arr = t_bitmap_stream.toByteArray();
					String t_image_str = Base64Camera.encodeBytes(t_byte_arr);

					ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
					// Reads the shared list from this worker thread, using mPosition to pick the
					// car.
					t_nameValuePair.add(new BasicNameValuePair("carId", ActivityOwnerCarsList.mAllCarsItemList.get(mPosition).getCar_id()));
					t_nameValuePair.add(new BasicNameValuePair("format", "JPG"));
					t_nameValuePair.add(new BasicNameValuePair("type", type));
					t_nameValuePair.add(new BasicNameValuePair("img", t_image_str));

					HttpClient t_client = new DefaultHttpClient();
					HttpPost t_httppost = new HttpPost("https://www.carrental.example/app.php/File/doCarOwnerFileUpload");
					t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
					HttpResponse t_response = t_client.execute(t_httppost);

					if (HttpURLConnection.HTTP_OK == t_response.getStatusLine().getStatusCode()) {
						InputStreamReader t_inReader = new InputStreamReader(t_response.getEntity().getContent());
						BufferedReader t_bReader = new BufferedReader(t_inReader);
						String result_str = HandleStringAndJson.getStringFromBufferReader(t_bReader).toString();
						Message t_msg = new Message();
						// Maps the upload type to codes 44 to 47; an unknown type leaves what at
						// 0, which the handler ignores.
						if (type.equals(TYPE_ID_FRONT)) {
							t_msg.what = 44;
						} else if (type.equals(TYPE_ID_BACK)) {
							t_msg.what = 45;
						} else if (type.equals(TYPE_LICENCE)) {
							t_msg.what = 46;
						} else if (type.equals(TYPE_INSURANCE)) {
							t_msg.what = 47;
						}
						// Strips backslashes and quotes from a JSON string reply, e.g.
						// "pics\/1.jpg" becomes pics/1.jpg.
						result_str = result_str.replaceAll("\\\\", "");
						result_str = result_str.replaceAll("\"", "");

						t_msg.obj = result_str;
						// Handled on the main thread, where mHandler was created.
						mHandler.sendMessage(t_msg);
					} else {
						Log.e(LOG_TAG, "error in loadCarsListJsonData(), result code = " + t_response.getStatusLine().getStatusCode());
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		t_thread.start();
	}

	/**
	 * Download the images which have been submitted before.
	 */
	private void tryToDownLoadSubmmittedPic() {
		// Called after initHandler, so download replies always find a handler.
		ItemOwnerCar mItemOwnerCar = ActivityOwnerCarsList.mAllCarsItemList.get(mPosition);
		if (null != mItemOwnerCar) {

			// An empty value or the bare site address means nothing was submitted, so the
			// placeholder drawable is shown and nothing is downloaded.
			if (mItemOwnerCar.getIdcard_pic().equals("") || mItemOwnerCar.getIdcard_pic().equals("http://www.rental.example")) {
				mBtnSubmitFront.setImageResource(R.drawable.sub_identity_front);
			} else {
				getSubmitAuthPic(mItemOwnerCar.getIdcard_pic(), 48);
			}

			if (mItemOwnerCar.getIdcard_bpic().equals("") || mItemOwnerCar.getIdcard_bpic().equals("http://www.rental.example")) {
				mBtnSubmitBack.setImageResource(R.drawable.sub_identity_back);
			} else {
				getSubmitAuthPic(mItemOwnerCar.getIdcard_bpic(), 49);
			}

			if (mItemOwnerCar.getLicence_pic().equals("") || mItemOwnerCar.getLicence_pic().equals("http://www.rental.example")) {
				mBtnSubmitSure.setImageResource(R.drawable.sub_identity_sure);
			} else {
				getSubmitAuthPic(mItemOwnerCar.getLicence_pic(), 50);
			}

			if (mItemOwnerCar.getInsure_pic().equals("") || mItemOwnerCar.getInsure_pic().equals("http://www.rental.example")) {
				mBtnSubmitLicense.setImageResource(R.drawable.sub_identity_licence);
			} else {
				getSubmitAuthPic(mItemOwnerCar.getInsure_pic(), 51);
			}
		}
	}

	/**
	 * Download a submitted picture and pass it to the handler.
	 * 
	 * @param img_url
	 * @param type 48 49 50 51
	 */
	private void getSubmitAuthPic(final String img_url, final int type) {
		// Fetches the picture with a POST that has an empty form body and decodes the response
		// stream. If the body is not an image, decodeStream returns null, and that null is sent on
		// as the message object.
		Thread mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
					HttpClient t_client = new DefaultHttpClient();
					HttpPost t_httppost = new HttpPost(img_url);
					t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
					HttpResponse t_response = t_client.execute(t_httppost);

					HttpEntity t_httpEntity = t_response.getEntity();
					InputStream t_inStream = t_httpEntity.getContent();
					Bitmap bitmap = BitmapFactory.decodeStream(t_inStream);

					Message t_msg = new Message();
					t_msg.what = type;
					t_msg.obj = bitmap;
					mHandler.sendMessage(t_msg);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		mThread.start();
	}

	/**
	 * Deal with the msgs which from others.
	 */
	private void initHandler() {
		// Created on the main thread in onCreate, so handleMessage runs there and may touch views
		// and the shared car list. Codes 44 to 47 write the server's reply into the car item, so
		// the list activity sees the new upload; 48 to 51 display downloaded pictures.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 44:
					// mPosition is read when the message is handled, not when the upload began.
					ActivityOwnerCarsList.mAllCarsItemList.get(mPosition).setIdcard_pic((String) msg.obj);
					break;
				case 45:
					ActivityOwnerCarsList.mAllCarsItemList.get(mPosition).setIdcard_bpic((String) msg.obj);
					break;
				case 46:
					ActivityOwnerCarsList.mAllCarsItemList.get(mPosition).setLicence_pic((String) msg.obj);
					break;
				case 47:
					ActivityOwnerCarsList.mAllCarsItemList.get(mPosition).setInsure_pic((String) msg.obj);
					break;
				case 48:
					mBtnSubmitFront.setImageBitmap((Bitmap) msg.obj);
					break;
				case 49:
					mBtnSubmitBack.setImageBitmap((Bitmap) msg.obj);
					break;
				case 50:
					mBtnSubmitLicense.setImageBitmap((Bitmap) msg.obj);
					break;
				case 51:
					mBtnSubmitSure.setImageBitmap((Bitmap) msg.obj);
					break;
				default:
					break;
				}
			}
		};
	}
}
