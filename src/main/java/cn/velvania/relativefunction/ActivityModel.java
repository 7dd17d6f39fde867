/*
 * Shows the owner car-detail layout in a title-less window. A worker-thread helper posts to a
 * rented-days endpoint, reads the response and discards it, then sends message 14 to a static
 * Handler whose handleMessage ignores every message. onDestroy drops queued messages and clears
 * that Handler.
 */
package cn.velvania.relativefunction;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import appceo.base2.R;

import cn.velvania.commonutil.HandleStringAndJson;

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

public class ActivityModel extends Activity {

	private final String LOG_TAG = "JsonActivity";

	/**
	 * Static, so any instance's onDestroy clears the one shared Handler.
	 */
	private static Handler mHandler;

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_owner_cardetail);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// 终止处理消息
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}

	/**
	 * 向服务器请求车辆已租天数
	 */
	private void getSpecificCarInfo() {
		Thread mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
					t_nameValuePair.add(new BasicNameValuePair("phone", null));
					HttpClient t_client = new DefaultHttpClient();
					HttpPost t_httppost = new HttpPost("http://www.carrental.example/app.php/Car/doGetRentedDays");

					t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
					HttpResponse t_response = t_client.execute(t_httppost);
					BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response
							.getEntity().getContent()));
					HandleStringAndJson.getStringFromBufferReader(t_reader).toString();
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

	// 初始化mHandler
	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 暂不处理任何消息
			}
		};
	}
}
