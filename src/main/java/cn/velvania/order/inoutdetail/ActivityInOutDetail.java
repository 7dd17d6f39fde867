/*
 * Shows the user's account in/out records in a list. On a fresh start a background thread posts
 * the user's id and password to the server. It passes the response text to a main-thread Handler
 * as message 80, which parses the JSON array into mJsonObjectList and refreshes the adapter. On
 * recreation the list is rebuilt from the array text saved in onSaveInstanceState, with no request
 * sent. initAll runs first because both paths use the list and adapter it creates.
 */
package cn.velvania.order.inoutdetail;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import appceo.base2.R;

import cn.velvania.commonutil.HandleStringAndJson;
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

public class ActivityInOutDetail extends Activity {
	private ListView mListView;
	private AdapterInoutList mAdapterInoutList;
	/**
	 * Static, so it is shared across instances; onDestroy clears pending messages and nulls it.
	 */
	private static Handler mHandler;
	private final String LOG_TAG = "ActivityInOutDetail";
	private ArrayList<JSONObject> mJsonObjectList;
	private JSONArray mJsonArray;
	private final String JSONOBJECT_LIST = "json_object_list";

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_inout_detail);

		initAll();
		// The Handler must exist before tryToRecoverData may start the worker thread that posts to
		// it.
		initHandler();
		tryToRecoverData(saveInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}

	private void tryToRecoverData(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// A saved "[]" parses to an empty array, giving an empty list and no network request.
			String jsonArrayStr = savedInstanceState.getString(JSONOBJECT_LIST);
			try {
				mJsonArray = new JSONArray(jsonArrayStr);
				for (int i = 0; i < mJsonArray.length(); i++) {
					// Appends to the list created in initAll; refreshListView then copies it into
					// the adapter.
					mJsonObjectList.add(mJsonArray.getJSONObject(i));
				}
				refreshListView();
			} catch (JSONException e) {
				Log.e(LOG_TAG, "+++++++++++++++++++++++++++++++");
				e.printStackTrace();
			}
		} else {
			sendMsgToServer();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the parsed array as text so recovery can skip the network call; an empty one
		// while no records have arrived.
		outState.putString(JSONOBJECT_LIST, mJsonArray == null ? "[]" : mJsonArray.toString());
	}

	private void initAll() {
		mJsonObjectList = new ArrayList<JSONObject>();
		mListView = (ListView) findViewById(R.id.inout_detail_list);
		mAdapterInoutList = new AdapterInoutList(this);
		mListView.setAdapter(mAdapterInoutList);
	}

	private void sendMsgToServer() {
		// The HTTP request runs off the main thread, and its result returns only through mHandler.
		Thread mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
					t_nameValuePair.add(new BasicNameValuePair("id",
							UserInfoAndLoginState.getInstance().getId()));
					t_nameValuePair.add(new BasicNameValuePair("epw",
							UserInfoAndLoginState.getInstance().getPassword()));

					HttpClient t_client = new DefaultHttpClient();
					HttpPost t_httppost = new HttpPost(
							"https://www.carrental.example/app.php/Member/doGetWithDrawDetail");
					t_httppost
							.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
					HttpResponse t_response = t_client.execute(t_httppost);

					BufferedReader t_reader = new BufferedReader(
							new InputStreamReader(t_response.getEntity()
									.getContent()));
					String result_str = HandleStringAndJson
							.getStringFromBufferReader(t_reader).toString();
					Message t_msg = new Message();
					// 80 is the code handleMessage switches on; any other code is ignored there.
					t_msg.what = 80;
					t_msg.obj = result_str;
					mHandler.sendMessage(t_msg);
				} catch (Exception e) {
					// Network or read failures are only printed, so no message is sent and the
					// list stays as it was.
					e.printStackTrace();
				}
			}
		});
		mThread.start();
	}

	private void initHandler() {
		// Created during onCreate on the main thread, so handleMessage runs there and can show a
		// Toast and update the adapter.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 80:
					String result_str = (String) msg.obj;
					// The server sends "\"NORESULT\"", quotes included, when there are no records.
					if (result_str.equals("\"NORESULT\"")) {
						Toast.makeText(ActivityInOutDetail.this, "没有相关记录", Toast.LENGTH_SHORT)
								.show();
					} else {
						try {
							// A reply that is neither "\"NORESULT\"" nor a JSON array throws
							// JSONException here, leaving the list unchanged.
							mJsonArray = new JSONArray(result_str);
							for (int i = 0; i < mJsonArray.length(); i++) {
								mJsonObjectList.add(mJsonArray.getJSONObject(i));
							}
							refreshListView();
						} catch (JSONException e) {
							e.printStackTrace();
							Log.e(LOG_TAG, "other error ++++++");
						}
					}
					break;

				default:
					break;
				}
			}
		};
	}

	private void refreshListView() {
		// Clearing before addAll makes the adapter's list an exact copy of mJsonObjectList rather
		// than appending to it.
		mAdapterInoutList.removeAllItem();
		mAdapterInoutList.addAll(mJsonObjectList);
		mAdapterInoutList.notifyDataSetChanged();
	}
}
