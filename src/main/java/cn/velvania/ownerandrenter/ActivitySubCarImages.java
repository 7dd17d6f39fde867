/*
 * Lets the owner attach five photos of one car, the entry at index mPosition in
 * ActivityOwnerCarsList.mAllCarsItemList. Each photo button opens a dialog to pick the album or
 * the camera, and the result comes back through onActivityResult under request code 12 to 16. The
 * chosen image becomes three JPEG variants, which are Base64-encoded and posted on a worker
 * thread; the reply is routed through mHandler with what 36 to 40, which writes the returned
 * picture URLs back into the car item. On start, stored URLs are downloaded on worker threads and
 * delivered with what 31 to 35 as button backgrounds.
 */
package cn.velvania.ownerandrenter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import appceo.base2.R;

import cn.velvania.commonutil.Base64Camera;
import cn.velvania.commonutil.HandleStringAndJson;
import cn.velvania.commonutil.ImageUtil;
import cn.velvania.commonutil.IntentHelper;
import cn.velvania.commonutil.PhoneInfo;
import cn.velvania.registerandlogin.UserInfoAndLoginState;

import info.hoang8f.widget.FButton;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import me.drakeet.materialdialog.MaterialDialog;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySubCarImages extends Activity {
	private final String LOG_TAG = "ActivityAutoForCar";

	/**
	 * Bundle keys shared by onSaveInstanceState and tryToRecoverData; both must use the same key
	 * for each value.
	 */
	private static final String POSITION = "position";
	private static final String SELECT_TYPE = "select_type";
	private static final String OUTPUT_URI = "output_uri";

	/**
	 * Serves as the upload endpoint prefix and as the prefix added to paths returned by the
	 * server. A stored URL equal to this value alone is treated as no picture.
	 */
	private static final String AUTH_PIC_URL = "http://www.carshare.example";

	/**
	 * Values for mSelectType, which onActivityResult reads to decide whether the result is an
	 * album Uri or a photo written to mOutputFileUri.
	 */
	private static final int TYPE_SELECT_ALBUM = 0;
	private static final int TYPE_SELECT_CAMERAM = 1;
	
	/**
	 * Sent as the "type" form field, and matched in submitAuthImage to pick the handler code:
	 * COVER gives 36 through SIDE_PIC giving 40.
	 */
	private static final String TYPE_FRONTLEFT = "COVER";
	private static final String TYPE_BACKRIGHT = "LBA_PIC";
	private static final String TYPE_FRONTINNER = "FRONT_PIC";
	private static final String TYPE_BACKINNER = "BACK_PIC";
	private static final String TYPE_SIDE = "SIDE_PIC";

	private ImageButton mBtnSubFrontLeft;
	private ImageButton mBtnSubBackRigth;
	private ImageButton mBtnSubFrontInner;
	private ImageButton mBtnSuBackInner;
	private ImageButton mBtnSubSide;

	private int mScreenWidth;
	private int mScreenHeight;
	private int mSelectType;
	private String mFilePath = "";
	/**
	 * Static, so it keeps counting across instances in the same process. It is incremented before
	 * each capture so each capture gets a new file name.
	 */
	private static int mCounter = 0;
	/**
	 * Static and shared with the worker threads, which post results through it. It is created in
	 * initHandler and cleared in onDestroy.
	 */
	private static Handler mHandler;
	/**
	 * Static index into ActivityOwnerCarsList.mAllCarsItemList, read by the worker threads and by
	 * handleMessage to find the car to upload for and update.
	 */
	private static int mPosition;
	private final String mSavePicPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
	private Uri mOutputFileUri = null;
	private final String TYPE_IMAGE = "image/*";
	
	private ArrayList<String> mDialogContentArr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_submit_carimgs);

		// The index is only overwritten when the helper returns a value; otherwise the static
		// value from an earlier instance stays in place.
		Object obj = null;
		obj = IntentHelper.getObjectForKey("car_owner_specific_info");
		if(obj != null){
			mPosition = (Integer) obj;
		}

		// Saved state is applied after the intent lookup, so it wins on recreation. The handler
		// must exist before initAll, because initAll starts downloads that post to mHandler.
		tryToRecoverData(savedInstanceState);
		initHandler();
		initAll();
	}

	private void tryToRecoverData(Bundle savedInstanceState){
		if(null != savedInstanceState){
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
		// Drops queued download and upload messages so they are not handled after the activity is
		// gone.
		if (mHandler != null) {  
	        mHandler.removeCallbacksAndMessages(null);
	        mHandler = null;
		}  
	}

	private void initAll() {
		mScreenWidth = PhoneInfo.getScreenWidth(this);
		mScreenHeight = PhoneInfo.getScreenHeight(this);
		mDialogContentArr = new ArrayList<String>();
		// Order matters: the item click handler treats index 0 as the album and any other index as
		// the camera.
		mDialogContentArr.add("相册");
		mDialogContentArr.add("相机");
		
		FButton mBtnComplete = (FButton) findViewById(R.id.submit_carimg_commit);
		mBtnSubFrontLeft = (ImageButton) findViewById(R.id.submit_carimg_frontleft);
		mBtnSubBackRigth = (ImageButton) findViewById(R.id.submit_carimg_backright);
		mBtnSubFrontInner = (ImageButton) findViewById(R.id.submit_carimg_direction);
		mBtnSuBackInner = (ImageButton) findViewById(R.id.submit_carimg_backinner);
		mBtnSubSide = (ImageButton) findViewById(R.id.submit_carimg_side);
		

		// Request codes 12 to 16 identify the five photo slots. onActivityResult and
		// setBitmapToImageButton use the same codes, so all three places must change together.
		OnClickListener mClickListener = new OnClickListener(){
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.submit_carimg_frontleft:
					buildDialogThenShow(mDialogContentArr, 12);
					break;
				case R.id.submit_carimg_backright:
					buildDialogThenShow(mDialogContentArr, 13);
					break;
				case R.id.submit_carimg_direction:
					buildDialogThenShow(mDialogContentArr, 14);
					break;
				case R.id.submit_carimg_backinner:
					buildDialogThenShow(mDialogContentArr, 15);
					break;
				case R.id.submit_carimg_side:
					buildDialogThenShow(mDialogContentArr, 16);
					break;
				case R.id.submit_carimg_commit:
					setResult(RESULT_OK);
					finish();
					break;
				default:
					break;
				}
			}
		};

		mBtnSubFrontLeft.setOnClickListener(mClickListener);
		mBtnSubBackRigth.setOnClickListener(mClickListener);
		mBtnSubFrontInner.setOnClickListener(mClickListener);
		mBtnSuBackInner.setOnClickListener(mClickListener);
		mBtnSubSide.setOnClickListener(mClickListener);
		mBtnComplete.setOnClickListener(mClickListener);

		tryToDownLoadSubmmittedPic();
	}

	/**
	 * Shows the source choices. The picked item starts an activity with requestCode, and its
	 * result arrives in onActivityResult under that code.
	 */
	public void buildDialogThenShow(ArrayList<String> dataArr, int requestCode) {
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		for (String string : dataArr) {
			arrayAdapter.add(string);
		}

		final int t_requestCode = requestCode;
		final MaterialDialog mMaterialDialog = new MaterialDialog(
				ActivitySubCarImages.this);
		ListView listView = new ListView(ActivitySubCarImages.this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		listView.setLayoutParams(params);

		final float scale = getResources().getDisplayMetrics().density;
		// Converts 8dp to pixels with rounding; at density 2.0 this gives 8 * 2.0 + 0.5 = 16.5,
		// truncated to 16px.
		int padding = (int) (8.0f * scale + 0.5f);
		listView.setPadding(0, padding, 0, padding);
		listView.setDividerHeight(1);
		listView.setAdapter(arrayAdapter);

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0) {
					// Must be set before the activity starts, since onActivityResult branches on
					// it; it is also saved in the instance state.
					mSelectType = TYPE_SELECT_ALBUM;

					Intent t_intent = new Intent(Intent.ACTION_GET_CONTENT);
					t_intent.setType(TYPE_IMAGE);
					startActivityForResult(t_intent, t_requestCode);
				} else {
					mSelectType = TYPE_SELECT_CAMERAM;

					mCounter++;
					// With mCounter at 2, the name ends in "pic2.jpg".
					mFilePath = mSavePicPath + "pic" + mCounter + ".jpg";
					File t_file = new File(mFilePath);
					try {
						// A failure here is only logged; the Uri is still built and passed to the
						// camera.
						t_file.createNewFile();
					} catch (IOException e) {
						Log.e(LOG_TAG, "Error when createNewFile()");
					}

					// The camera writes the photo to this Uri, and previewCapturedImage reads it
					// back from the field rather than from the result intent. That is why the
					// field is saved across recreation.
					mOutputFileUri = Uri.fromFile(t_file);
					Intent t_intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					t_intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputFileUri);
					startActivityForResult(t_intent, t_requestCode);
				}
				// Runs after either branch, so the dialog closes whichever source was picked.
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
		// On cancel or failure the slot is left unchanged and nothing is uploaded.
		if (Activity.RESULT_OK != resultCode) {
			Log.e(LOG_TAG,
					"No Select ActivityResult resultCode error, resultCode = "
							+ resultCode);
			return;
		}

		// The request code fixes the slot and its type string; mSelectType fixes how the image is
		// obtained.
		switch (requestCode) {
		case 12:
			if (TYPE_SELECT_ALBUM == mSelectType) {
				selectedAlbumImage(12, data, TYPE_FRONTLEFT);
			} else {
				previewCapturedImage(12, TYPE_FRONTLEFT);
			}
			break;
		case 13:
			if (TYPE_SELECT_ALBUM == mSelectType) {
				selectedAlbumImage(13, data, TYPE_BACKRIGHT);
			} else {
				previewCapturedImage(13, TYPE_BACKRIGHT);
			}
			break;
		case 14:
			if (TYPE_SELECT_ALBUM == mSelectType) {
				selectedAlbumImage(14, data, TYPE_FRONTINNER);
			} else {
				previewCapturedImage(14, TYPE_FRONTINNER);
			}
			break;
		case 15:
			if (TYPE_SELECT_ALBUM == mSelectType) {
				selectedAlbumImage(15, data, TYPE_BACKINNER);
			} else {
				previewCapturedImage(15, TYPE_BACKINNER);
			}
			break;
		case 16:
			if (TYPE_SELECT_ALBUM == mSelectType) {
				selectedAlbumImage(16, data, TYPE_SIDE);
			} else {
				previewCapturedImage(16, TYPE_SIDE);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back behaves like the commit button: the caller gets RESULT_OK either way.
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Decodes the picked image, builds the three upload variants, starts the upload and then
	 * previews. Any exception is logged and aborts the rest, so a failed decode leaves both the
	 * server and the button untouched.
	 */
	private void selectedAlbumImage(int position, Intent data, String type) {
		ContentResolver t_resolver = getContentResolver();
		try {
			Uri t_uri = data.getData();
			// 按要缩放到的800*450采样解码，不解整张高像素原图，以免耗尽内存
			Bitmap	t_bitmap_src = ImageUtil.decodeSampledBitmap(t_resolver, t_uri, 800, 450);
			
			// List variant: cropped to 5:4, then sized to 200x160, which is also 5:4.
			Bitmap t_bitmap_list = ImageUtil
					.cropToRectWithScaleParam(t_bitmap_src, 5, 4);
			t_bitmap_list = ImageUtil
					.adjustBitmapSize(t_bitmap_list, 200, 160);
			
			// PC variant: cropped to 5:4, then sized to 800x450. App variant: cropped to 16:9 and
			// sized to 800x450, which keeps its ratio.
			Bitmap t_bitmap_pc = ImageUtil
					.cropToRectWithScaleParam(t_bitmap_src, 5, 4);
			t_bitmap_pc = ImageUtil
					.adjustBitmapSize(t_bitmap_pc, 800, 450);
			
			Bitmap t_bitmap_app = ImageUtil
					.cropToRectWithScaleParam(t_bitmap_src, 16,  9);
			t_bitmap_app = ImageUtil
					.adjustBitmapSize(t_bitmap_app, 800, 450);

			// Each variant is compressed as JPEG at quality 60, and the Base64 text is sent as a
			// form field.
			ByteArrayOutputStream t_stream_list = new ByteArrayOutputStream();
			t_bitmap_list.compress(CompressFormat.JPEG, 60, t_stream_list);
			byte[] t_byte_arr = t_stream_list.toByteArray();
			String t_image_list = Base64Camera.encodeBytes(t_byte_arr);

			ByteArrayOutputStream t_stream_pc = new ByteArrayOutputStream();
			t_bitmap_pc.compress(CompressFormat.JPEG, 60, t_stream_pc);
			byte[] t_byte_pc = t_stream_pc.toByteArray();
			String t_image_pc = Base64Camera.encodeBytes(t_byte_pc);

			ByteArrayOutputStream t_stream_app = new ByteArrayOutputStream();
			t_bitmap_app.compress(CompressFormat.JPEG, 60, t_stream_app);
			byte[] t_byte_app = t_stream_app.toByteArray();
			String t_image_app = Base64Camera.encodeBytes(t_byte_app);

			// The upload string must be built before setBitmapToImageButton, because that method
			// recycles t_bitmap_app after scaling its preview.
			submitAuthImage(t_image_list, t_image_pc, t_image_app, type);
			setBitmapToImageButton(position, t_bitmap_app);
		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString());
		}
	}

	/**
	 * Reads the photo the camera wrote to mOutputFileUri, overwrites that file with a smaller
	 * copy, then uploads and previews the same three variants as the album path. The outer catch
	 * handles a NullPointerException, such as a null Uri or a file that fails to decode.
	 */
	private void previewCapturedImage(int position, String type) {
		try {
			BitmapFactory.Options t_options = new BitmapFactory.Options();
			// Decodes at 1/8 in each dimension, so a 4000x3000 photo becomes 500x375 and uses
			// about 1/64 of the memory.
			t_options.inSampleSize = 8;
			Bitmap t_bitmap_src = BitmapFactory.decodeFile(
					mOutputFileUri.getPath(), t_options);
			
			File t_file = new File(mFilePath);
			t_file.mkdirs();
			mFilePath = mFilePath + "pic" + mCounter + ".jpg";

			// Replaces the full-size camera file with the downsampled bitmap at JPEG quality 45.
			File t_save_file = new File(mOutputFileUri.getPath());
			try {
				FileOutputStream t_out = new FileOutputStream(t_save_file);
				t_bitmap_src.compress(Bitmap.CompressFormat.JPEG, 45, t_out);
				t_out.flush();
				t_out.close();
				
				Bitmap t_bitmap_list = ImageUtil
						.cropToRectWithScaleParam(t_bitmap_src, 5, 4);
				t_bitmap_list = ImageUtil
						.adjustBitmapSize(t_bitmap_list, 200, 160);
				
				Bitmap t_bitmap_pc = ImageUtil
						.cropToRectWithScaleParam(t_bitmap_src, 5, 4);
				t_bitmap_pc = ImageUtil
						.adjustBitmapSize(t_bitmap_pc, 800, 450);
				
				Bitmap t_bitmap_app = ImageUtil
						.cropToRectWithScaleParam(t_bitmap_src, 16,  9);
				t_bitmap_app = ImageUtil
						.adjustBitmapSize(t_bitmap_app, 800, 450);

				ByteArrayOutputStream t_stream_list = new ByteArrayOutputStream();
				t_bitmap_list.compress(CompressFormat.JPEG, 60, t_stream_list);
				String t_image_list = Base64Camera
						.encodeBytes(t_stream_list.toByteArray());

				ByteArrayOutputStream t_stream_pc = new ByteArrayOutputStream();
				t_bitmap_pc.compress(CompressFormat.JPEG, 60, t_stream_pc);
				String t_image_pc = Base64Camera
						.encodeBytes(t_stream_pc.toByteArray());

				ByteArrayOutputStream t_stream_app = new ByteArrayOutputStream();
				t_bitmap_app.compress(CompressFormat.JPEG, 60, t_stream_app);
				String t_image_app = Base64Camera
						.encodeBytes(t_stream_app.toByteArray());
				
				submitAuthImage(t_image_list, t_image_pc, t_image_app, type);
				setBitmapToImageButton(position, t_bitmap_app);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scales the bitmap to 3/4 of the screen width by 1/4 of its height; a 1080x1920 screen gives
	 * 810x480. It then recycles the passed bitmap, so callers must be finished with it before
	 * calling.
	 */
	private void setBitmapToImageButton(int position, Bitmap bitmap) {
		switch (position) {
		case 12:
			mBtnSubFrontLeft.setImageBitmap(ImageUtil
					.adjustBitmapSize(bitmap, mScreenWidth * 3 / 4,
							mScreenHeight / 4));
			break;
		case 13:
			mBtnSubBackRigth.setImageBitmap(ImageUtil
					.adjustBitmapSize(bitmap, mScreenWidth * 3 / 4,
							mScreenHeight / 4));
			break;
		case 14:
			mBtnSubFrontInner.setImageBitmap(ImageUtil
					.adjustBitmapSize(bitmap, mScreenWidth * 3 / 4,
							mScreenHeight / 4));
			break;
		case 15:
			mBtnSuBackInner.setImageBitmap(ImageUtil
					.adjustBitmapSize(bitmap, mScreenWidth * 3 / 4,
							mScreenHeight / 4));
			break;
		case 16:
			mBtnSubSide.setImageBitmap(ImageUtil.adjustBitmapSize(bitmap,
							mScreenWidth * 3 / 4, mScreenHeight / 4));
			break;
		default:
			break;
		}
		bitmap.recycle();
	}

	/**
	 * Posts the three Base64 images as a URL-encoded form on a new thread. The carId comes from
	 * the car at mPosition. On HTTP 200 the body text goes to mHandler; other statuses are only
	 * logged and exceptions only printed, so nothing on screen reports a failure.
	 */
	private void submitAuthImage(final String t_image_list,
			final String t_image_pc, final String t_image_app, final String type) {
		Thread t_thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();

					t_nameValuePair
							.add(new BasicNameValuePair("carId",
									ActivityOwnerCarsList.mAllCarsItemList
											.get(mPosition).getCar_id()));
					t_nameValuePair.add(new BasicNameValuePair("format", "JPG"));
					t_nameValuePair.add(new BasicNameValuePair("pc_img",
							t_image_pc));
					t_nameValuePair.add(new BasicNameValuePair("list_img",
							t_image_list));
					t_nameValuePair.add(new BasicNameValuePair("app_img",
							t_image_app));
					t_nameValuePair.add(new BasicNameValuePair("type", type));
					HttpClient t_client = new DefaultHttpClient();
					HttpPost t_httppost = new HttpPost(
							AUTH_PIC_URL + "/app.php/File/doCarFileUpload");
					t_httppost.setEntity(new UrlEncodedFormEntity(
							t_nameValuePair));
					HttpResponse t_response = t_client.execute(t_httppost);

					if (HttpStatus.SC_OK == t_response.getStatusLine()
							.getStatusCode()) {
						InputStreamReader t_inReader = new InputStreamReader(
								t_response.getEntity().getContent());
						BufferedReader t_bReader = new BufferedReader(t_inReader);

						String result_str = HandleStringAndJson
								.getStringFromBufferReader(t_bReader)
								.toString();
						Log.e(LOG_TAG, "id = "
								+ UserInfoAndLoginState.getInstance().getId()
								+ ", result_str = " + result_str);
						Message t_msg = new Message();
						// Any type other than the first four, including SIDE_PIC, falls through to
						// 40.
						if(type.equals(TYPE_FRONTLEFT)){
							t_msg.what = 36;
						} else if(type.equals(TYPE_BACKRIGHT)){
							t_msg.what = 37;
						} else if(type.equals(TYPE_FRONTINNER)){
							t_msg.what = 38;
						} else if(type.equals(TYPE_BACKINNER)){
							t_msg.what = 39;
						} else {
							t_msg.what = 40;
						}
						// The raw body is passed on unparsed; handleMessage parses it on the UI
						// thread.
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

	/**
	 * Created in onCreate on the main thread, so the no-argument Handler binds to the main looper
	 * and handleMessage may touch views. Codes 31 to 35 carry downloaded bitmaps; codes 36 to 40
	 * carry upload replies.
	 */
	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 31:
					mBtnSubFrontLeft.setBackgroundDrawable(ImageUtil
							.bitmapToDrawable((Bitmap) msg.obj));
					break;
				case 32:
					mBtnSubBackRigth.setBackgroundDrawable(ImageUtil
							.bitmapToDrawable((Bitmap) msg.obj));
					break;
				case 33:
					mBtnSubFrontInner.setBackgroundDrawable(ImageUtil
							.bitmapToDrawable((Bitmap) msg.obj));
					break;
				case 34:
					mBtnSuBackInner.setBackgroundDrawable(ImageUtil
							.bitmapToDrawable((Bitmap) msg.obj));
					break;
				case 35:
					mBtnSubSide.setBackgroundDrawable(ImageUtil
							.bitmapToDrawable((Bitmap) msg.obj));
					break;

				case 36:
					// The cover slot also stores "list_pic" as the cover list URL; the other slots
					// store only "app_pic". Returned paths are prefixed with AUTH_PIC_URL, so a
					// path like "/a.jpg" becomes AUTH_PIC_URL + "/a.jpg".
					JSONObject jsonObject = getJsonObject(((String) msg.obj));
					String value_str = HandleStringAndJson.getJsonString(jsonObject, "app_pic");
					ActivityOwnerCarsList.mAllCarsItemList.get(mPosition)
					.setCover_app(AUTH_PIC_URL + value_str);
					value_str = HandleStringAndJson.getJsonString(jsonObject, "list_pic");
					ActivityOwnerCarsList.mAllCarsItemList.get(mPosition)
					.setCover_list(AUTH_PIC_URL + value_str);
					break;
				case 37:
					jsonObject = getJsonObject(((String) msg.obj));
					value_str = HandleStringAndJson.getJsonString(jsonObject, "app_pic");
					ActivityOwnerCarsList.mAllCarsItemList.get(mPosition)
					.setLba_pic_app(AUTH_PIC_URL + value_str);
					break;
				case 38:
					jsonObject = getJsonObject(((String) msg.obj));
					value_str = HandleStringAndJson.getJsonString(jsonObject, "app_pic");
					ActivityOwnerCarsList.mAllCarsItemList.get(mPosition)
					.setFront_pic_app(AUTH_PIC_URL + value_str);
					break;
				case 39:
					jsonObject = getJsonObject(((String) msg.obj));
					value_str = HandleStringAndJson.getJsonString(jsonObject, "app_pic");
					ActivityOwnerCarsList.mAllCarsItemList.get(mPosition)
					.setBack_pic_app(AUTH_PIC_URL + value_str);
					break;
				case 40:
					jsonObject = getJsonObject(((String) msg.obj));
					value_str = HandleStringAndJson.getJsonString(jsonObject, "app_pic");
					ActivityOwnerCarsList.mAllCarsItemList.get(mPosition)
					.setSide_pic_app(AUTH_PIC_URL + value_str);
					break;
				default:
					break;
				}
			}
		};
	}

	private static final String RESPONSE_SUB_PARAMETER_ERROR = "SUB_CARIMG_PARAMETER_ERROR";
	/**
	 * Returns null when the reply is exactly the error token wrapped in double quotes, for example
	 * the text "SUB_CARIMG_PARAMETER_ERROR" including its quotes. Any other text is parsed as a
	 * JSON object, and a parse failure also returns null.
	 */
	private JSONObject getJsonObject(String jsonstring) {
		if(jsonstring.equals("\"" + RESPONSE_SUB_PARAMETER_ERROR + "\"")){
			Log.e(LOG_TAG, "sub parameter error");
			return null;
		}
		try {
			return new JSONObject(jsonstring);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * For each of the five slots, a null, empty or bare-base-URL value shows the built-in
	 * placeholder drawable. Any other value starts a download that posts back with the slot's
	 * code, 31 to 35.
	 */
	private void tryToDownLoadSubmmittedPic(){
		if (ActivityOwnerCarsList.mAllCarsItemList.get(mPosition) == null) {
			return;
		}
		String value_str = ActivityOwnerCarsList.mAllCarsItemList.get(mPosition).getCover_app();
		if(value_str == null){
			value_str = "";
		}
		if (value_str.equals(AUTH_PIC_URL) || value_str.equals("")) {
			mBtnSubFrontLeft.setImageResource(R.drawable.sub_carimg_frontleft);
		} else {
			getSubmitAuthPic(ActivityOwnerCarsList.mAllCarsItemList.get(mPosition)
					.getCover_app(), 31);
		}
		value_str = ActivityOwnerCarsList.mAllCarsItemList.get(mPosition).getLba_pic_app();
		if(value_str == null){
			value_str = "";
		}
		if (value_str.equals(AUTH_PIC_URL) || value_str.equals("")) {
			mBtnSubBackRigth.setImageResource(R.drawable.sub_carimg_backright);
		} else {
			getSubmitAuthPic(ActivityOwnerCarsList.mAllCarsItemList
					.get(mPosition).getLba_pic_app(),
					32);
		}
		value_str = ActivityOwnerCarsList.mAllCarsItemList.get(mPosition).getFront_pic_app();
		if(value_str == null){
			value_str = "";
		}
		if (value_str.equals(AUTH_PIC_URL) || value_str.equals("")) {
			mBtnSubFrontInner.setImageResource(R.drawable.sub_carimg_frontinner);
		} else {
			getSubmitAuthPic(ActivityOwnerCarsList.mAllCarsItemList
					.get(mPosition).getFront_pic_app(),
					33);
		}
		value_str = ActivityOwnerCarsList.mAllCarsItemList.get(mPosition).getBack_pic_app();
		if(value_str == null){
			value_str = "";
		}
		if (value_str.equals(AUTH_PIC_URL) || value_str.equals("")) {
			mBtnSuBackInner.setImageResource(R.drawable.sub_carimg_backinner);
		} else {
			getSubmitAuthPic(ActivityOwnerCarsList.mAllCarsItemList
					.get(mPosition).getBack_pic_app(),
					34);
		}
		value_str = ActivityOwnerCarsList.mAllCarsItemList.get(mPosition).getSide_pic_app();
		if(value_str == null){
			value_str = "";
		}
		if (value_str.equals(AUTH_PIC_URL) || value_str.equals("")) {
			mBtnSubSide.setImageResource(R.drawable.sub_carimg_side);
		} else {
			getSubmitAuthPic(ActivityOwnerCarsList.mAllCarsItemList
					.get(mPosition).getSide_pic_app(),
					35);
		}
	}
	
	/**
	 * Requests the stored URL with a POST, decodes the response body into a Bitmap, and hands it
	 * to mHandler with what set to the given code. Exceptions are printed, and the button then
	 * keeps its current image.
	 */
	private void getSubmitAuthPic(final String img_url, final int type) {
		Thread mThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
					t_nameValuePair.add(new BasicNameValuePair("phone", null));
					HttpClient t_client = new DefaultHttpClient();
					HttpPost t_httppost = new HttpPost(img_url);
					t_httppost.setEntity(new UrlEncodedFormEntity(
							t_nameValuePair));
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
}
