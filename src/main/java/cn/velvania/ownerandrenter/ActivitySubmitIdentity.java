/*
 * Lets the user submit three identity photos (ID front, ID back and licence) and shows the ones
 * already on file. Tapping a photo button opens a dialog that starts either the album picker or
 * the camera with request code 9, 10 or 11. onActivityResult uses that code and mSelectType to
 * decode the image, crop it to 16:9 and scale it to 800x450, show it on the button, and upload it
 * on a worker thread. Upload and download threads report back through the static mHandler; a
 * successful upload stores the returned server path in UserInfoAndLoginState, and a failed one
 * redraws the stored pictures. mSelectType and mOutputFileUri must survive the trip to the camera,
 * so they are saved in the instance state. A rent status other than "0" disables the buttons.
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
import cn.velvania.registerandlogin.UserInfoAndLoginState;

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

public class ActivitySubmitIdentity extends Activity{
	private final String 					LOG_TAG = "ActivitySubmitIdentity";
	
	/**
	 * Sent as the upload's "type" form field, and used to pick the message code (41, 42 or 43)
	 * once the upload succeeds.
	 */
	private static final String				TYPE_ID_FRONT 		= "ID_FRONT";
	private static final String				TYPE_ID_BACK 		= "ID_BACK";
	private static final String				TYPE_LICENCE 		= "LICENCE";
	
	/**
	 * Values of mSelectType, set when a dialog entry is tapped and read in onActivityResult to
	 * choose between the album and camera decode paths.
	 */
	private static final int 				TYPE_SELECT_ALBUM	= 0;
	private static final int 				TYPE_SELECT_CAMERAM = 1;
	private static final String				SELECT_TYPE			= "select_type";
	private static final String				OUTPUT_URI			= "output_uri";
	
	private int 							mSelectType;
	
	/**
	 * Static so worker threads can post to it; created in initHandler, cleared in onDestroy, and
	 * checked for null by the upload thread before sending.
	 */
	private static Handler					mHandler;
	
	private String 							mFilePath = "";
	/**
	 * Static, so the count survives re-creation of the activity; it is raised on each camera pick
	 * so every capture gets a new file name such as "pic3.jpg".
	 */
	private static int						mCounter = 0;
	private final String 					mSavePicPath = Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_PICTURES).getAbsolutePath();
	
	/**
	 * The file the camera writes into; previewCapturedImage reads and overwrites this file.
	 */
	private Uri 							mOutputFileUri = null;
	
    private ImageButton						mBtnSubmitFront;
    private ImageButton						mBtnSubmitBack;
    private ImageButton						mBtnSubmitLicense;
    private Button							mBtnComplete;
    
    /**
     * Index matters: onItemClick treats position 0 as album and any other position as camera.
     */
    private ArrayList<String>				mDialogContentArr;
    
    @Override
    protected void onCreate(Bundle saveInstanceState) {
    	super.onCreate(saveInstanceState);
    	// Must come before setContentView, otherwise the window feature cannot be requested.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.activity_submit_identitycard);
    	// 相机在前台时界面可能被系统重建，拍照结果要用到这两项
    	if(null != saveInstanceState){
    		mSelectType = saveInstanceState.getInt(SELECT_TYPE);
    		mOutputFileUri = saveInstanceState.getParcelable(OUTPUT_URI);
    	}
    	
    	// The handler must exist before initAll, because initAll starts downloads that post to it;
    	// tryToLockSubmit needs the buttons that initAll looks up.
    	initHandler();
    	initAll();
    	tryToLockSubmit();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putInt(SELECT_TYPE, mSelectType);
    	outState.putParcelable(OUTPUT_URI, mOutputFileUri);
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		if(null != mHandler){
			// Drops pending picture and path messages so none reach the views after destroy; the
			// null field tells a running upload thread not to send.
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}

	private void initHandler(){
    	mHandler = new Handler(){
    		@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
					// 28-30: downloaded pictures, 41-43: paths returned after upload, 44: upload failed
					case 28:
						mBtnSubmitFront.setImageBitmap((Bitmap) msg.obj);
						break;
					case 29:
						mBtnSubmitBack.setImageBitmap((Bitmap) msg.obj);
						break;
					case 30:
						mBtnSubmitLicense.setImageBitmap((Bitmap) msg.obj);
						break;
					case 41:
						// The stored path is what tryToDownLoadSubmmittedPic later appends to the
						// host to fetch this picture again.
						UserInfoAndLoginState.getInstance().setIdcard_pic((String)msg.obj);
						break;
					case 42:
						UserInfoAndLoginState.getInstance().setIdcard_bpic((String)msg.obj);
						break;
					case 43:
						UserInfoAndLoginState.getInstance().setLicence_pic((String) msg.obj);
						break;
					case 44:
						// 重新显示已存的照片（没有则显示默认图），不让没传上的照片看着像已提交
						tryToDownLoadSubmmittedPic();
						break;
				}
			}
    	};
    }
    
    /**
     * Any rent status except "0" locks the three photo buttons and hides the complete button;
     * getRent_status must not return null.
     */
    private void tryToLockSubmit(){
    	if(!UserInfoAndLoginState.getInstance().getRent_status().equals("0")){
    		mBtnSubmitFront.setEnabled(false);
    		mBtnSubmitBack.setEnabled(false);
    		mBtnSubmitLicense.setEnabled(false);
    		mBtnComplete.setVisibility(View.GONE);
    	}
    }
    
    private void initAll(){
    	mDialogContentArr = new ArrayList<String>();
    	mDialogContentArr.add("相册");
    	mDialogContentArr.add("相机");
    	
    	mBtnSubmitFront = (ImageButton) findViewById(R.id.submit_identity_front);
    	mBtnSubmitBack = (ImageButton) findViewById(R.id.submit_identity_back);
    	mBtnSubmitLicense = (ImageButton) findViewById(R.id.submit_identity_license);
    	mBtnComplete = (Button) findViewById(R.id.submit_identity_complete);
    	
    	View.OnClickListener mClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				switch(v.getId()){
	    			case R.id.submit_identity_front:
	    				// The request code names the photo slot; it comes back unchanged in
	    				// onActivityResult and picks the button in setBitmapToImageButton.
	    				buildDialogThenShow(mDialogContentArr, 9);
	    				break;
	    			case R.id.submit_identity_back:
	    				buildDialogThenShow(mDialogContentArr, 10);
	    				break;
	    			case R.id.submit_identity_license:
	    				buildDialogThenShow(mDialogContentArr, 11);
	    				break;
	    			case R.id.submit_identity_complete:
	    				// Leaving does not wait for uploads; their threads keep running and skip
	    				// the handler once it is null.
	    				finish();
	    				break;
	    			default:
	    				break;
				}
			}
    	};
    	
    	mBtnSubmitFront.setOnClickListener(mClickListener);
    	mBtnSubmitBack.setOnClickListener(mClickListener);
    	mBtnSubmitLicense.setOnClickListener(mClickListener);
    	mBtnComplete.setOnClickListener(mClickListener);
    	
    	tryToDownLoadSubmmittedPic();
    }
    
    /**
     * For each slot, an empty stored path shows the default drawable; otherwise the server path is
     * prefixed with the host and downloaded, and the result is posted as message 28, 29 or 30. It
     * runs from initAll and again on message 44.
     */
    private void tryToDownLoadSubmmittedPic(){
//    	用户已提交认证照片 Idcard_pic.idcard_pic, Idcard_pic.idcard_bpic, Idcard_pic.licence_pic, 则下载这些照片
    	if(UserInfoAndLoginState.getInstance().getIdcard_pic().equals("")){
    		mBtnSubmitFront.setImageResource(R.drawable.sub_identity_front);
    	}else{
    		getSubmitAuthPic("http://www.rental-service.example" + UserInfoAndLoginState.getInstance().getIdcard_pic(), 28);
    	}
    	
    	if(UserInfoAndLoginState.getInstance().getIdcard_bpic().equals("")){
    		mBtnSubmitBack.setImageResource(R.drawable.sub_identity_back);
    	}else{
    		getSubmitAuthPic("http://www.rental-service.example" + UserInfoAndLoginState.getInstance().getIdcard_bpic(), 29);
    	}
    	
    	if(UserInfoAndLoginState.getInstance().getLicence_pic().equals("")){
    		mBtnSubmitLicense.setImageResource(R.drawable.sub_identity_licence);
    	}else{
    		getSubmitAuthPic("http://www.rental-service.example" + UserInfoAndLoginState.getInstance().getLicence_pic(), 30);
    	}
    }
    
    /**
     * MIME filter for the album picker, so that any image type can be chosen.
     */
    private final String 					TYPE_IMAGE = "image/*";
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// A cancelled picker or camera leaves the button's current image alone and uploads
    	// nothing.
    	if(RESULT_OK != resultCode){
    		Log.e(LOG_TAG, "No Select ActivityResult resultCode error, resultCode = " + resultCode);
    		return;
    	}
    	
    	switch(requestCode){
    		case 9:
    			if(mSelectType == TYPE_SELECT_ALBUM){
    				selectedAlbumImage(9, data, TYPE_ID_FRONT);
    			}else{
    				previewCapturedImage(9, TYPE_ID_FRONT);
    			}
    			break;
    		case 10:
    			if(mSelectType == TYPE_SELECT_ALBUM){
    				selectedAlbumImage(10, data, TYPE_ID_BACK);
    			}else{
    				previewCapturedImage(10, TYPE_ID_BACK);
    			}
    			break;
    		case 11:
    			if(mSelectType == TYPE_SELECT_ALBUM){
    				selectedAlbumImage(11, data, TYPE_LICENCE);
    			}else{
    				previewCapturedImage(11, TYPE_LICENCE);
    			}
    			break;
    		default:
    			break;
    	}
    }
    
    /**
     * Decodes the camera file at one eighth of its width and height, so a 4000x3000 photo is
     * decoded as 500x375, which keeps memory low. The image is then cropped and scaled like an
     * album image, written back over the camera file, shown, and uploaded.
     */
    private void previewCapturedImage(int position, String type){
    	try{
    		BitmapFactory.Options t_options = new BitmapFactory.Options();
			t_options.inSampleSize = 8;
			
			// If mOutputFileUri is null, this throws, and the outer catch only prints the trace.
			Bitmap t_bitmap = BitmapFactory.decodeFile(mOutputFileUri.getPath(), t_options);
			
			File t_src_file = new File(mFilePath);
    		t_src_file.mkdirs();
    		
    		mFilePath = mFilePath + "pic" + mCounter + ".jpg";
    		Log.e(LOG_TAG, "++++++++++++++++ mFilePath = " + mFilePath);
    		
    		// The processed image overwrites the camera's own file at mOutputFileUri, not the path
    		// held in mFilePath.
    		File t_save_file = new File(mOutputFileUri.getPath());
    		try {
				FileOutputStream	t_out = new FileOutputStream(t_save_file);
				
				// Only the ID photos pass through compressImage at 60; the licence photo skips
				// that step.
				if(TYPE_LICENCE != type){
					t_bitmap = ImageUtil.compressImage(t_bitmap, 60);
				}
				
				// 裁减图片为16:9 大小为800*450
    			t_bitmap = ImageUtil.cropToRectWithScaleParam(t_bitmap, 16, 9);
    			t_bitmap = ImageUtil.adjustBitmapSize(t_bitmap, 800, 450);
    			
				// Quality 45 applies only to the saved copy; the upload encodes the bitmap again
				// at quality 90.
				t_bitmap.compress(Bitmap.CompressFormat.JPEG, 45, t_out);
				t_out.flush();
				t_out.close();
				
				// The image is shown before the upload finishes; if the upload fails, message 44
				// redraws the stored pictures instead.
				setBitmapToImageButton(position, t_bitmap);
				submitAuthImage(t_bitmap, type);
    				
			} catch (Exception e1) {
				e1.printStackTrace();
			}
    	}catch(NullPointerException e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Album path: reads the picked content Uri and applies the same compress, crop and scale steps
     * as the camera path before it shows and uploads the image.
     */
    private void selectedAlbumImage(int position, Intent data, String type){
    	ContentResolver t_resolver = getContentResolver();
		 
		try {
			// A null Intent makes this throw; the catch only logs, so nothing is shown or
			// uploaded.
			Uri t_uri = data.getData();
			// 按要缩放到的800*450采样解码，不解整张高像素原图，以免耗尽内存
			Bitmap t_bitmap = ImageUtil.decodeSampledBitmap(t_resolver, t_uri, 800, 450);
			
			if(TYPE_LICENCE != type){
				t_bitmap = ImageUtil.compressImage(t_bitmap, 60);
			}
			
			// 裁减图片为16:9 大小为800*450
			t_bitmap = ImageUtil.cropToRectWithScaleParam(t_bitmap, 16, 9);
			t_bitmap = ImageUtil.adjustBitmapSize(t_bitmap, 800, 450);
			
			setBitmapToImageButton(position, t_bitmap);
				
			submitAuthImage(t_bitmap, type);
		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString());
		}
    }
    
    /**
     * Maps request codes 9, 10 and 11 to the front, back and licence buttons; any other code is
     * ignored.
     */
    private void setBitmapToImageButton(int position, Bitmap bitmap){
    	switch(position){
			case 9:
				mBtnSubmitFront.setImageBitmap(bitmap);
				break;
			case 10:
				mBtnSubmitBack.setImageBitmap(bitmap);
				break;
			case 11:
				mBtnSubmitLicense.setImageBitmap(bitmap);
				break;
			default:
				break;
    	}
    }
    
    /**
     * Builds a list dialog from dataArr. The chosen row starts either the album picker or the
     * camera, and requestCode is passed through so the result returns to the right slot.
     */
    public void buildDialogThenShow(ArrayList<String> dataArr, final int requestCode){
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		for(String str : dataArr){
			arrayAdapter.add(str);
		}
		final MaterialDialog			mMaterialDialog = new MaterialDialog(this);
		ListView mListView = new ListView(this);
		mListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        final float scale = getResources().getDisplayMetrics().density;
        // Converts 8dp to pixels, rounded to nearest: at density 2.0 it gives 8*2+0.5 = 16.5,
        // which truncates to 16px.
        final int padding = (int) (8 * scale + 0.5f);
        mListView.setPadding(0, padding, 0, padding);
        mListView.setDividerHeight(1);
		mListView.setAdapter(arrayAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	if(position == 0){
            		mSelectType = TYPE_SELECT_ALBUM;
                	
                	Intent t_intent = new Intent(Intent.ACTION_GET_CONTENT);
            		t_intent.setType(TYPE_IMAGE);
            		
            		startActivityForResult(t_intent, requestCode);
            	}else{
            		mSelectType = TYPE_SELECT_CAMERAM;
            		
            		mCounter++;
            		mFilePath = mSavePicPath + "pic" + mCounter + ".jpg";
            		
            		File t_file = new File(mFilePath);
            		try {
    					// If file creation fails, the error is only logged and the camera is still
    					// started with this Uri.
    					t_file.createNewFile();
    				} catch (IOException e) {
    					Log.e(LOG_TAG, "Error when createNewFile()");
    					e.printStackTrace();
    				}
            		// Kept in a field because a camera given EXTRA_OUTPUT writes to that Uri, and
            		// the result Intent cannot be relied on to carry the image.
            		mOutputFileUri = Uri.fromFile(t_file);
            		Intent t_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            		t_intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputFileUri);
            		
            		startActivityForResult(t_intent, requestCode);
            	}
            	
            	// The dialog closes after the activity is started, whichever row was tapped.
            	mMaterialDialog.dismiss();
			}
		});
		mMaterialDialog.setTitle("请选择操作方式");
		mMaterialDialog.setContentView(mListView);
		mMaterialDialog.show();
	}
    
    /**
     * On a new thread: encodes the bitmap as JPEG at quality 90, then as Base64, and posts it as a
     * form with id, img, format and type. The message code starts at 44, and a 200 response
     * changes it to the slot's path message.
     */
    private void submitAuthImage(final Bitmap bitmap, final String type){
    	Thread	t_thread = new Thread(new Runnable(){
			@Override
			public void run() {
				Message t_msg = new Message();
				t_msg.what = 44; // 没有传上（网络或服务器出错）时的消息
				try{
    				ByteArrayOutputStream t_bitmap_stream = new ByteArrayOutputStream();
    				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, t_bitmap_stream);
    				
    				byte []	t_byte_arr = t_bitmap_stream.toByteArray();
    				String t_image_str = Base64Camera.encodeBytes(t_byte_arr);
    				
    				ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
    				t_nameValuePair.add(new BasicNameValuePair("id", UserInfoAndLoginState.getInstance().getId()));
    				t_nameValuePair.add(new BasicNameValuePair("img", t_image_str));
    				t_nameValuePair.add(new BasicNameValuePair("format", "JPG"));
    				t_nameValuePair.add(new BasicNameValuePair("type", type));
    				
    				HttpClient t_client = new DefaultHttpClient();
    				HttpPost t_httppost = new HttpPost("https://www.rental-service.example/app.php/File/doMemberFileUpload");
    				
    				t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
    				HttpResponse t_response = t_client.execute(t_httppost);
    				
    				// A non-200 status or any exception leaves the message code at 44, so the
    				// handler redraws the stored pictures.
    				if(HttpStatus.SC_OK == t_response.getStatusLine().getStatusCode()){
            			InputStreamReader	t_inReader = new InputStreamReader(t_response.getEntity().getContent());
    					BufferedReader		t_bReader = new BufferedReader(t_inReader);
    					
    					String result_str = HandleStringAndJson.getStringFromBufferReader(t_bReader).toString();
    					Log.e(LOG_TAG, "id = " + UserInfoAndLoginState.getInstance().getId() + ", result_str = " + result_str);
    					
    					if(TYPE_ID_FRONT.equals(type))
    						t_msg.what = 41;
    					else if(TYPE_ID_BACK.equals(type))
    						t_msg.what = 42;
    					else if(TYPE_LICENCE.equals(type))
    						t_msg.what = 43;
    					else
    						t_msg.what = -1;
    					// Strips every backslash and double quote from the response, so a JSON
    					// string such as "\/up\/a.jpg" becomes /up/a.jpg.
    					result_str = result_str.replaceAll("\\\\", "").replaceAll("\"", "");
    					t_msg.obj = result_str;
    				}else{
    					Log.e(LOG_TAG, "error in loadCarsListJsonData(), result code = " + t_response.getStatusLine().getStatusCode());
    				}
				}catch (Exception e) {
					e.printStackTrace();
    			}
				// 界面已销毁时handler为null
				Handler t_handler = mHandler;
				if(t_handler != null)
					t_handler.sendMessage(t_msg);
			}
    	});
    	t_thread.start();
    }
    
    /**
     * On a new thread: posts a form to the image URL, decodes the response body as a bitmap, and
     * sends it with message code type (28, 29 or 30). Any exception is only printed, and the
     * button keeps its current image.
     */
    private void getSubmitAuthPic(final String img_url, final int type){
    	Thread	mThread = new Thread(new Runnable(){
			@Override
			public void run() {
				try{
					ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
					t_nameValuePair.add(new BasicNameValuePair("phone", null));
					
    				HttpClient t_client = new DefaultHttpClient();
    				HttpPost t_httppost = new HttpPost(img_url);
    				
    				t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
    				HttpResponse	t_response = t_client.execute(t_httppost);
				
    				HttpEntity      t_httpEntity = t_response.getEntity();
    				InputStream     t_inStream = t_httpEntity.getContent();
    				Bitmap          bitmap = BitmapFactory.decodeStream(t_inStream);
				
    				Message			t_msg = new Message();
    				t_msg.what = type;
    				t_msg.obj  = bitmap;
					mHandler.sendMessage(t_msg);
				}catch (Exception e) {
					e.printStackTrace();
    			}
			}
    	});
    	mThread.start();
    }
    
    @Override
    public void onBackPressed() {
    	// Back acts like the complete button: the activity just finishes.
    	finish();
    }
}
