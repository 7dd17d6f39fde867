/*
 * Shows a portrait full-screen splash while a worker thread fetches the server's build number and
 * network location runs at the same time, then routes to the first-run or the main screen.
 * initHandler must run before sendMsgToServer, since the worker posts its reply to the static
 * mHandler, which is bound to the main looper and calls handleCheckResult there. A newer build
 * brings up an update dialog; an up-to-date build, a bad reply or an I/O failure all schedule
 * SplashRunnable after 2400 ms. Location fixes go to the GPS_PREFRENCE preferences and the AmapGps
 * singleton. onDestroy clears pending posts and the handler and stops location before calling the
 * superclass.
 */
package cn.velvania.relativefunction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import appceo.base2.R;

import cn.velvania.amap.AMapUtil;
import cn.velvania.amap.AmapGps;
import cn.velvania.amap.LatLngPair;
import cn.velvania.commonutil.HandleStringAndJson;
import cn.velvania.commonutil.PhoneInfo;
import cn.velvania.intercloudcars.firstexe.ActivityFirstExe;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySplash_1 extends Activity
{
	private static final String LOG_TAG = "ActivitySplash";

	/**
	 * Static and shared by every instance; onDestroy sets it to null, which is how the worker
	 * thread learns the activity is gone.
	 */
	private static Handler mHandler; 

	private AMapLocationListener mAMapLocationListener;
	private LocationManagerProxy locationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState); 
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//强制为竖屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features have to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);	//去掉该Activity标题
		setContentView(R.layout.activity_splash);
		initHandler();
		initAll();
		sendMsgToServer();
	}
	
	/**
	 * Reads FIR_COUNTER to pick the next screen, starts it and finishes the splash; it only ever
	 * runs through a delayed post.
	 */
	class SplashRunnable implements Runnable
	{

		public void run()
		{
			int counter;
			Intent t_intent;
			// An absent key reads as 0, so the first launch after install goes to
			// ActivityFirstExe.
			counter = getSharedPreferences("FIRSTEXE_PREFRENCE",MODE_PRIVATE).getInt("FIR_COUNTER", 0);
			if(counter == 0)
			{
				t_intent = new Intent(ActivitySplash_1.this, ActivityFirstExe.class);
				
				SharedPreferences share = getSharedPreferences("FIRSTEXE_PREFRENCE", MODE_PRIVATE);
				SharedPreferences.Editor edit = share.edit();
				
				edit.putInt("FIR_COUNTER", 1);
				// commit writes the flag to storage at once, so the first-run screen is shown only
				// once.
				edit.commit();
			}
			else
			{
				t_intent = new Intent(ActivitySplash_1.this, ActivityMain.class);
			}
			
			startActivity(t_intent);
			
			// Finishing keeps Back from returning to the splash.
			ActivitySplash_1.this.finish();
		}
	}
	
	private void handleCheckResult(String results)
	{
		try
		{
			JSONObject t_jsonObject = new JSONObject(results);
			// Example: an installed version of 3 with build_no "4" opens the dialog, while "3" or
			// "2" starts the app after 2400 ms.
			int new_version_code = Integer.parseInt(t_jsonObject.getString("build_no"));
			int cur_version_code = PhoneInfo.getVersionCode(ActivitySplash_1.this);
			
			if(cur_version_code < new_version_code)
			{
				//如果版本号小于新的版本号 则提示用户更新应用
				showUpdateDialog();
			}
			else
			{
				mHandler.postDelayed(new SplashRunnable(), 2400); //延迟2400ms 启动
			}
		}
		catch(JSONException e)
		{
			// A reply that is not valid JSON, or has no build_no, still starts the app after the
			// usual delay.
			e.printStackTrace();
			mHandler.postDelayed(new SplashRunnable(), 2400); //检查失败也照常启动
		}
		
	}
	
	private void showUpdateDialog()
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivitySplash_1.this);
		
		dialogBuilder.setMessage("检测到应用版本已更新，请及时进行更新！");
		dialogBuilder.setTitle("更新提示");
		
		dialogBuilder.setPositiveButton("确定",
            new DialogInterface.OnClickListener(){  
            public void onClick(DialogInterface dialog, int which)
            {
            	dialog.dismiss();
            	
            	Intent intent = new Intent();        
            	intent.setAction("android.intent.action.VIEW");    
            	Uri content_url = Uri.parse("http://down.carapp.example/?app.php");   
            	intent.setData(content_url);  
            	ActivitySplash_1.this.startActivity(intent);
            	
            	// The splash closes once the download page is opened, so the app does not reach
            	// its main screen.
            	ActivitySplash_1.this.finish();
            }  
        });
		
		dialogBuilder.setNegativeButton("取消",
            new DialogInterface.OnClickListener(){  
                public void onClick(DialogInterface dialog, int whichButton){
                	// This uses a new Handler on the UI thread with a 2100 ms delay rather than
                	// mHandler, so onDestroy's cleanup does not cancel it.
                	new Handler().postDelayed(new SplashRunnable(), 2100); //延迟2100ms启动
                }  
            });
		// Back cannot dismiss the dialog; the user has to pick a button.
		dialogBuilder.setCancelable(false);
		
		AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.show();
	}
	
	private void initHandler()
	{
		// Binding to the main looper makes handleMessage and every delayed post run on the UI
		// thread, whichever thread sends to it.
		mHandler = new Handler(Looper.getMainLooper()){
			public void handleMessage(Message msg)
			{	
				String result_str;
				
				switch(msg.what)
				{
				// -1 is the only code the worker sends, and msg.obj then holds the response body.
				case -1:
					//此处可以更新UI
					result_str = (String)msg.obj;
					handleCheckResult(result_str);
					break;
				default:
					break;
				}
			}
		};
	}
	
	private void sendMsgToServer()
	{
		Thread mThread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();		
					HttpClient t_client = new DefaultHttpClient();
					// Waits at most 1000 ms for a connection from the connection manager, 5000 ms
					// to connect and 5000 ms between reads; going past any of these throws an
					// IOException, so the catch below still leads to a delayed start.
					ConnManagerParams.setTimeout(t_client.getParams(), 1000L);
					HttpConnectionParams.setConnectionTimeout(t_client.getParams(), 5000);
					HttpConnectionParams.setSoTimeout(t_client.getParams(), 5000);
					HttpPost t_httppost = new HttpPost("http://www.carapp.example/app.php/Version/doCheckAndriod");		
					// The form is empty, so the POST has no parameters.
					t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
					
					HttpResponse t_response = t_client.execute(t_httppost);
					BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
					
					// Collects the full response body as one string on the worker thread.
					String result_str = HandleStringAndJson.getStringFromBufferReader(t_reader).toString();				
					Message t_msg = new Message();
					t_msg.what = -1;
					t_msg.obj = result_str;
					// the activity may already be destroyed, which clears the handler
					Handler t_handler = mHandler;
					// If onDestroy has already run, the reply is dropped and no screen is
					// launched.
					if (t_handler != null)
					{
						t_handler.sendMessage(t_msg);
					}
				} 
				catch (IOException e)
				{
					e.printStackTrace();
					// A local copy keeps the null check and the post consistent while onDestroy
					// may clear the field.
					Handler t_handler = mHandler;
					if (t_handler != null)
					{
						t_handler.postDelayed(new SplashRunnable(), 2400); //检查失败也照常启动
					}
				}	
			}
		});
		mThread.start();
	}
	
	private void initAll()
	{
		mAMapLocationListener = new AMapLocationListener() {
			
			public void onStatusChanged(String provider, int status, Bundle extras)
			{
			}
			
			public void onProviderEnabled(String provider)
			{
			}
			
			public void onProviderDisabled(String provider)
			{
			}
			
			public void onLocationChanged(Location location)
			{
			}
			
			public void onLocationChanged(AMapLocation location)
			{
				if (location != null) 
				{
					// The values are boxed Doubles, so "" + value stores their decimal text, for
					// example "121.47".
					Double geoLat = location.getLatitude();
					Double geoLng = location.getLongitude();
					
					SharedPreferences share = getSharedPreferences("GPS_PREFRENCE", MODE_PRIVATE);
					SharedPreferences.Editor edit = share.edit();
									
					edit.putString("LONGITUDE", "" + geoLng);
					edit.putString("LATITUDE", "" + geoLat);
					
					edit.commit();

					String s = "定位成功:(" + geoLng + "," + geoLat + ")"
			                + "\n精    度    :" + location.getAccuracy() + "米"
			                + "\n定位方式:" + location.getProvider() + "\n定位时间:"
			                + AMapUtil.convertToTime(location.getTime());
					
					// The latest fix is also kept in the AmapGps singleton, where other code reads
					// it.
					AmapGps.getInstance().setLatLngPair(new LatLngPair(geoLat, geoLng));
					
				}
				else
				{
					Log.e(LOG_TAG, "onLocationChanged error, location == null");
				}
			}
		};
		
		locationManager = LocationManagerProxy.getInstance(this);
		
		// Requests network-based fixes with 2000 ms and 10 m as the time and distance arguments,
		// delivered to onLocationChanged(AMapLocation).
		locationManager.requestLocationData(LocationProviderProxy.AMapNetwork, 2000, 10, mAMapLocationListener);
	}
	
	private int marginLeft()
	{
		int screenWidth = PhoneInfo.getScreenWidth(ActivitySplash_1.this);
		
		// Scales 100 px at a 480 px width with integer division; a 1080 px screen gives 108000 /
		// 480 = 225.
		return screenWidth * 100 / 480;
	}
	
	@Override
	protected void onDestroy()
	{
		if (mHandler != null)
        {
            // Clears queued replies and SplashRunnable posts so a destroyed splash cannot start
            // another screen.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
		
		if (locationManager != null)
        {
            // Removes the listener before destroying the proxy so that no more fixes reach this
            // activity.
            locationManager.removeUpdates(mAMapLocationListener);
            locationManager.destroy();
        }
        locationManager = null;
        // super.onDestroy runs last, after this activity's own cleanup.
        super.onDestroy();
	}
	
}
