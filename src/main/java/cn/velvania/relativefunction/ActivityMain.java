/*
 * Hosts the app's main screen: a full-screen activity that adds one retained fragment holding a
 * four-tab ViewPager with matching radio buttons, and that exits only on a second back press
 * within 1.5 seconds. The fragment, created once, starts background HTTP threads for an automatic
 * login and for the seat-count and mileage-fee lists. Each thread posts its result to a static
 * Handler on the main thread, which stores the data in shared singletons and, after a login,
 * refreshes the center tab. The Handler is built before the list threads start, and onDestroy
 * clears it so later results find no handler.
 */
package cn.velvania.relativefunction;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.Toast;

import appceo.base2.R;

import cn.velvania.commonutil.HandleStringAndJson;
import cn.velvania.commonutil.StaticCommonInfo;
import cn.velvania.intercloudcars.FragmentAdapter;
import cn.velvania.intercloudcars.FragmentCenter;
import cn.velvania.registerandlogin.UserInfoAndLoginState;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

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

public class ActivityMain extends ActionBarActivity{

	private final static String LOG_TAG = "ActivityMain";

	// 选择车辆, 精确租车, 我是车主, 个人中心
	public static final int TAB_SELECT_CARS = 0;
	public static final int TAB_RENTER = 1;
	public static final int TAB_CARS_OWNER = 2;
	public static final int TAB_CENTER = 3;

	/**
	 * Time of the last back press that showed the exit hint; it starts at 0, so the first press
	 * always sees a gap over 1500 ms and only shows the hint.
	 */
	private long mExitTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fullscreen window flag and the hidden action bar give the layout the whole screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
						, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().hide();
		setContentView(R.layout.activity_main);

		// On recreation the retained fragment is already in the manager, so adding it only when
		// there is no saved state keeps exactly one instance in the container.
		if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new RetainFragment())
                    .commit();
		}

		Log.e(LOG_TAG, "*** +++++++++++++++ *** +++++++++++++++ ***");
	}

	@Override
	public void onBackPressed() {
		// Example: presses at 10000 ms and 11200 ms give a gap of 1200, so the second press exits;
		// a second press at 12000 ms (gap 2000) only shows the hint again and restarts the window.
		if ((System.currentTimeMillis() - mExitTime) > 1500) {
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			mExitTime = System.currentTimeMillis(); // 1.5秒内再按一次返回键才真正退出
		} else {
			// Clearing the login flag before finishing means the next RetainFragment.onCreate sees
			// the user as logged out and starts the automatic login again.
			UserInfoAndLoginState.getInstance().setIsLogin(false);
			finish();
		}
	}

	/**
	 * Carries the tabs and all network loading; setRetainInstance keeps this object across
	 * configuration changes, so onCreate and its requests run once while onCreateView rebinds
	 * fresh views each time.
	 */
	public static class RetainFragment extends Fragment {

		private static final String LOG_TAG  = "RetainFragment";
		// 获取座位数和里程收费表
		private static final int GET_SEAT_COUNT_MAP = 4;
		/**
		 * Request kinds passed to loadSeatCountOrMileageMap, which turns them into the message
		 * codes 23 and 24 the Handler reads; they are not the Handler's own codes 4 and 5.
		 */
		private static final int GET_MILEAGE_MAP = 5;

		// retain field
		private static Handler mHandler;

		// 视图相关变量
		private RadioButton	mRbtnSelectCars;
		private RadioButton	mRbtnRenter;
		private RadioButton	mRbtnCarsOwner;
		private RadioButton	mRbtnCenter;
		/**
		 * Reassigned on every onCreateView, so it refers to the pager of the latest view.
		 */
		public static ViewPager mViewPager;

		/**
		 * Last user JSON received from a successful automatic login.
		 */
		private JSONObject mJsonObject;

		@Override
		public void onCreate(Bundle savedStateInstance) {
			super.onCreate(savedStateInstance);
			setRetainInstance(true);
			Log.e(LOG_TAG, "****************** onCreate()");

			// Only a logged-out user triggers the stored-credential login; its result comes back
			// as message 4 or 5.
			if (! UserInfoAndLoginState.getInstance().getIsLogin()) {
				loginTheServer();
			}

			// Built before the two list requests start, so their threads find the Handler when
			// they post.
			initHandler();

			// 加载座位数和里程数据
			loadSeatCountOrMileageMap(GET_SEAT_COUNT_MAP);
			loadSeatCountOrMileageMap(GET_MILEAGE_MAP);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			Log.e(LOG_TAG, "*** onCreateView()");
			View view = inflater.inflate(R.layout.frg_main, container, false);
			mRbtnSelectCars   = (RadioButton) view.findViewById(R.id.main_select_cars);
			mRbtnRenter 	  = (RadioButton) view.findViewById(R.id.main_renter);
			mRbtnCarsOwner 	  = (RadioButton) view.findViewById(R.id.main_owner);
			mRbtnCenter 	  = (RadioButton) view.findViewById(R.id.main_center);
			mViewPager		  = (ViewPager) view.findViewById(R.id.viewpager);
		
			setListener();

			return view;
		}

		/**
		 * 注册控件监听
		 */
		private void setListener() {
			// 注册对底部选项卡的监听
			mRbtnSelectCars.setOnClickListener(mClickListener);
			mRbtnRenter.setOnClickListener(mClickListener);
			mRbtnCarsOwner.setOnClickListener(mClickListener);
			mRbtnCenter.setOnClickListener(mClickListener);
			addViewPagerListener();

			// Pages come from FragmentAdapter via this fragment's own manager; the limit of 3
			// keeps pages up to three positions away alive, the distance from the first tab to the
			// last.
			FragmentAdapter mFragmentAdapter = new FragmentAdapter(getFragmentManager());
			mViewPager.setAdapter(mFragmentAdapter);
			mViewPager.setOffscreenPageLimit(3);
		}

		private void initHandler() {
			// Created on the main thread in onCreate, so handleMessage runs there and may show
			// toasts. Code 4 carries the login JSON, 23 and 24 carry raw JSON array text for seats
			// and mileage; code 5 (login failure text) and anything else fall to default and are
			// ignored.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						// 自动登录成功
						case 4:
							mJsonObject = (JSONObject) msg.obj;
							UserInfoAndLoginState.getInstance().setIsLogin(true);
							UserInfoAndLoginState.getInstance().setDataToUserInfoEntity(mJsonObject);

							Toast.makeText(getActivity(), "已自动登录", Toast.LENGTH_SHORT).show();
							// Each success builds a new FragmentCenter.RefreshView and asks it to
							// redraw the center tab with the user data just stored.
							RefreshFrgCenter refreshFrgCenter = new FragmentCenter.RefreshView();
							refreshFrgCenter.refreshView();
							break;

						// 座位数列表
						case 23:
							String result_str = (String) msg.obj;
							try {
								// Malformed text is only logged, so setSeatCountArr is not called
								// and the previously stored seat list stays as it was.
								JSONArray js = new JSONArray(result_str);
								StaticCommonInfo.getInstance().setSeatCountArr(js);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							break;

						// 里程收费列表
						case 24:
							String result = (String) msg.obj;
							try {
								JSONArray js = new JSONArray(result);
								StaticCommonInfo.getInstance().setMileageArr(js);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							break;

						default:
							break;
					}
				}
			};
		}

		/**
		 *	注册选项卡的点击监听
		 */
		private View.OnClickListener mClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tab clicks move the pager; the page listener then checks the matching button, so
				// clicks and swipes stay in sync both ways.
				switch (v.getId()) {
					// 选择车辆
					case R.id.main_select_cars :
						mViewPager.setCurrentItem(TAB_SELECT_CARS);
						break;

					// 精确租车
					case R.id.main_renter :
						mViewPager.setCurrentItem(TAB_RENTER);
						break;

					// 我是车主
					case R.id.main_owner :
						mViewPager.setCurrentItem(TAB_CARS_OWNER);
						break;

					// 个人中心
					case R.id.main_center :
						mViewPager.setCurrentItem(TAB_CENTER);
						break;
					default:
						break;
				}
			}
		};

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Removing queued messages and nulling the static field stops results from arriving
			// after the fragment is gone; loginTheServer checks for null before sending.
			if (mHandler != null) {
				mHandler.removeCallbacksAndMessages(null);
				mHandler = null;
			}
		}

		/**
		 * 请求座位数以及里程收费map
		 */
		private void loadSeatCountOrMileageMap(int type) {
			// Example: GET_SEAT_COUNT_MAP yields code 23 and the seat-list path, GET_MILEAGE_MAP
			// code 24 and the mileage path; any other type keeps code 0 and an empty path, and
			// code 0 is ignored by the Handler.
			int msg_what = 0;
			String request_url = "";
			switch (type) {
				case GET_SEAT_COUNT_MAP:
					msg_what = 23;
					request_url = "/app.php/NV/doGetSeatList/";
					break;

				case GET_MILEAGE_MAP:
					msg_what = 24;
					request_url = "/app.php/NV/doGetMileageList/";
					break;
			}

			// Final copies let the anonymous Runnable capture the chosen code and path.
			final int  t_what = msg_what;
			final String t_url = request_url;
			Thread thread = new Thread(new Runnable() {
				public void run() {
					// The POST body is an empty form; the response is read whatever its status
					// code and sent on as one string.
					ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
					HttpClient t_client = new DefaultHttpClient();
					HttpPost t_httppost = new HttpPost("http://www.carrental.example" + t_url);
					try {
						t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
						HttpResponse t_response = t_client.execute(t_httppost);
						BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));

						String result_str = HandleStringAndJson.getStringFromBufferReader(t_reader).toString();
						Message t_msg = new Message();
						t_msg.what = t_what;
						t_msg.obj  = result_str;

						// Any exception from the request or the reading is only printed, so no
						// message is sent and the stored list keeps its old value.
						mHandler.sendMessage(t_msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			thread.start();
		}

		/**
		 * 注册选项卡，选项页面改变的监听
		 */
		private void addViewPagerListener() {
			mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int sId) {
					// Keeps the bottom buttons in step with swipes; positions outside 0 to 3 check
					// nothing.
					switch (sId) {
						case TAB_SELECT_CARS:
							mRbtnSelectCars.setChecked(true);
							break;
						case TAB_RENTER:
							mRbtnRenter.setChecked(true);
							break;
						case TAB_CARS_OWNER:
							mRbtnCarsOwner.setChecked(true);
							break;
						case TAB_CENTER:
							mRbtnCenter.setChecked(true);
							break;
						default:
							break;
					}
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
		}

		/** 
		 * 如果没有登录就自动登录
		 */
		private void loginTheServer() {
			Thread t_thread = new Thread(new Runnable() {
				@Override
				public void run() {
					Message t_msg = new Message();
					try {
						// Runs on the worker thread; missing stored phone or password entries
						// default to empty strings and are sent as they are.
						SharedPreferences sharedPreferences = getActivity().getSharedPreferences("LOGIN_PREFRENCE", Context.MODE_PRIVATE);
						String phoneNumber = sharedPreferences.getString("PHONE_NUMBER", "");
						String userPwd     = sharedPreferences.getString("USER_PWD", "");
						ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
						t_nameValuePair.add(new BasicNameValuePair("phone", phoneNumber));
						t_nameValuePair.add(new BasicNameValuePair("password", userPwd));
						HttpClient t_client = new DefaultHttpClient();
						HttpPost t_httppost = new HttpPost("https://www.carrental.example/app.php/Member/doLogin");

						t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
						HttpResponse t_response = t_client.execute(t_httppost);
						// Only a 200 response is parsed; any other status becomes code 5 with the
						// status number appended to the message text.
						if (HttpStatus.SC_OK == t_response.getStatusLine().getStatusCode()) {
							InputStreamReader t_inReader = new InputStreamReader(t_response.getEntity().getContent());
							BufferedReader t_bReader = new BufferedReader(t_inReader);
							String result_from_server = HandleStringAndJson.getStringFromBufferReader(t_bReader).toString();

							// The server signals these failures with a JSON string literal, so the
							// comparison includes the surrounding double quotes; any other body is
							// parsed as a JSON object.
							if (result_from_server.equals("\"MEMBER_NOT_EXIST\"")) {
								 t_msg.what = 5;
								 t_msg.obj = "用户不存在，无法自动登录";
							} else if (result_from_server.equals("\"PASSWORD_ERROR\"")) {
								t_msg.what = 5;
								t_msg.obj = "密码错误，自动登录失败";
							} else {
								JSONObject t_json_object = new JSONObject(result_from_server);
								t_msg.what = 4;
								t_msg.obj = t_json_object;
							}
						} else {
							t_msg.what = 5;
							t_msg.obj = "网络连接错误，自动登录失败" + t_response.getStatusLine().getStatusCode();
						}
					} catch (Exception e) {
						// Network, stream and JSON parsing failures all end here and turn into a
						// code 5 message.
						e.printStackTrace();
						t_msg.what = 5;
						t_msg.obj = "数据解析错误，自动登录失败";
					}

					// 界面已销毁时不再发送结果
					Handler t_handler = mHandler;
					// The field is copied once so the null check and the send use the same
					// reference even if onDestroy clears the field in between.
					if (t_handler != null) {
						t_handler.sendMessage(t_msg);
					}
				}
			});
			t_thread.start();
		}
	}

	/**
	 * Callback the Handler uses to ask the center tab to redraw after a successful login.
	 */
	public interface RefreshFrgCenter {
		void refreshView();
	}
}
