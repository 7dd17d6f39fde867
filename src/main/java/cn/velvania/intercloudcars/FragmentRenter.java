/*
 * Renter home screen with two jobs. It wires seven buttons to one click listener in the same
 * pattern as the owner screen: info pages go through IntentHelper and ActShowHtml, orders are
 * gated on login, and contact opens the dialer. It also finishes a recharge: onActivityResult
 * takes the order number and amount returned for request code 20 and calls sendMsgToServer. That
 * method posts them on a worker thread and hands the raw reply to mHandler. The handler answers a
 * payment reply by starting a second request that refreshes member info, then loads that JSON into
 * the login singleton.
 */
package cn.velvania.intercloudcars;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.velvania.aboutdocs.ActShowHtml;
import cn.velvania.aboutdocs.HtmlBody;
import cn.velvania.commonutil.HandleStringAndJson;
import cn.velvania.commonutil.IntentHelper;
import cn.velvania.commonutil.handler.FrgHandler;
import cn.velvania.order.renter.ActivityRenterOrderList;
import cn.velvania.registerandlogin.ActivityLogin;
import cn.velvania.registerandlogin.UserInfoAndLoginState;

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
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentRenter extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inlater, ViewGroup container,
			Bundle saveInstanceState) {
		return inlater.inflate(R.layout.frg_main_renter, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The handler is built before the buttons and before any activity result can arrive,
		// because sendMsgToServer's worker thread posts straight to mHandler.
		initHandler();
		initAll();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops queued replies so handleMessage does not run for a destroyed fragment, then clears
		// the field.
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}

	private void initAll() {
		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.frg_renter_flow:
					HtmlBody htmlBody = new HtmlBody("租车流程",
							"http://www.carrental.example/html/app/rentflow/index.html");
					// Every info button stores its HtmlBody under the one key "our_service", so
					// only the latest click's page is held when ActShowHtml starts.
					IntentHelper.addObjectForKey("our_service", htmlBody);
					Intent t_intent_1 = new Intent(FragmentRenter.this
							.getActivity(), ActShowHtml.class);
					startActivity(t_intent_1);
					break;
				case R.id.frg_renter_order:
					Intent t_intent_2;
					// Orders need a logged-in user; otherwise the login screen opens instead.
					if (UserInfoAndLoginState.getInstance().getIsLogin()) {
						t_intent_2 = new Intent(getActivity(),
								ActivityRenterOrderList.class);
					} else {// 没登陆
						t_intent_2 = new Intent(getActivity(),
								ActivityLogin.class);
					}
					startActivity(t_intent_2);
					break;
				case R.id.frg_renter_discount:
					htmlBody = new HtmlBody("优惠专区",
							"http://www.carrental.example/html/app/discount/index.html");
					IntentHelper.addObjectForKey("our_service", htmlBody);
					t_intent_1 = new Intent(FragmentRenter.this.getActivity(),
							ActShowHtml.class);
					startActivity(t_intent_1);
					break;

				case R.id.frg_renter_service:
					htmlBody = new HtmlBody("我要租车",
							"http://www.carrental.example/html/app/service/index.html");
					IntentHelper.addObjectForKey("our_service", htmlBody);
					t_intent_1 = new Intent(FragmentRenter.this.getActivity(),
							ActShowHtml.class);
					startActivity(t_intent_1);
					break;
				case R.id.frg_renter_dividemode:
					 htmlBody = new HtmlBody("我是驾客",
							"http://www.carrental.example/html/app/dividemode/index.html");
					 IntentHelper.addObjectForKey("our_service", htmlBody);
					 t_intent_1 = new Intent(FragmentRenter.this
							.getActivity(), ActShowHtml.class);
					startActivity(t_intent_1);
					 break;
				case R.id.frg_renter_about:
					 htmlBody = new HtmlBody("关于我们",
							"http://www.carrental.example/html/app/about/index.html");
					 IntentHelper.addObjectForKey("our_service", htmlBody);
					 t_intent_1 = new Intent(FragmentRenter.this
							.getActivity(), ActShowHtml.class);
					startActivity(t_intent_1);
					 break;
				case R.id.frg_renter_contact:
					Intent t_intent_3 = new Intent(Intent.ACTION_DIAL,
							Uri.parse("tel:" + OUR_PHONE_NUMBER));
					startActivity(t_intent_3);
					break;
				default:
					break;
				}

			}
		};
		ImageButton btn_renter_flow = (ImageButton) getActivity()
				.findViewById(R.id.frg_renter_flow);
		ImageButton btn_renter_order = (ImageButton) getActivity()
				.findViewById(R.id.frg_renter_order);
		ImageButton btn_renter_dis = (ImageButton) getActivity()
				.findViewById(R.id.frg_renter_discount);

		ImageButton btn_renter_service = (ImageButton) getActivity()
				.findViewById(R.id.frg_renter_service);
		
		ImageButton btn_renter_dividemode = (ImageButton) getActivity()
				.findViewById(R.id.frg_renter_dividemode);

		ImageButton btn_renter_about = (ImageButton) getActivity()
				.findViewById(R.id.frg_renter_about);

		FButton btn_renter_contat = (FButton) getActivity().findViewById(
				R.id.frg_renter_contact);

		btn_renter_flow.setOnClickListener(onClickListener);
		btn_renter_order.setOnClickListener(onClickListener);
		btn_renter_dis.setOnClickListener(onClickListener);

		btn_renter_service.setOnClickListener(onClickListener);
		
		btn_renter_dividemode.setOnClickListener(onClickListener);

		btn_renter_about.setOnClickListener(onClickListener);

		btn_renter_contat.setOnClickListener(onClickListener);
	}

	private final static String OUR_PHONE_NUMBER = "4001234567";

	/**
	 * Request types are the inputs to sendMsgToServer, and each maps to one reply id below: 0x2
	 * goes with 0x4b and 0x3 goes with 0x4c. The handler switches only on the reply ids.
	 */
	private final static int MSG_TYPE_REFRESH_USERINFO = 0x2;
	private final static int MSG_TYPE_RECHARGE_OK = 0x3;

	private final static int MSG_ID_REFRESH_USERINFO_OK = 0x4b;
	private final static int MSG_ID_PAY_OK = 0x4c;

	private void sendMsgToServer(final int msg_type, final String amount,
			final String order_sn) {
		// The HTTP call runs on a new thread because Android forbids network access on the main
		// thread. The result comes back only through mHandler.
		Thread mThread = new Thread(new Runnable() {
			public void run() {
				try {
					Message t_msg = new Message();
					HttpPost t_httppost = null;
					HttpClient t_client = new DefaultHttpClient();
					ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
					// Each case sets t_msg.what to the reply id that matches its request. Any
					// other msg_type leaves t_httppost null, so execute throws, the catch below
					// prints it, and no message is sent.
					switch (msg_type) {
					case MSG_TYPE_REFRESH_USERINFO:
						t_msg.what = MSG_ID_REFRESH_USERINFO_OK;
						t_nameValuePair.add(new BasicNameValuePair("memberId",
								UserInfoAndLoginState.getInstance().getId()));
						// Both requests identify the member by id and the stored password taken
						// from the singleton at the moment the thread runs.
						t_nameValuePair.add(new BasicNameValuePair("epw",
								UserInfoAndLoginState.getInstance()
										.getPassword()));
						// 创建httppost
						t_httppost = new HttpPost(
								"https://www.carrental.example/app.php/Member/doGetMember");
						t_httppost
								.setEntity(new UrlEncodedFormEntity(
										t_nameValuePair));
						break;
					case MSG_TYPE_RECHARGE_OK:
						t_msg.what = MSG_ID_PAY_OK;
						t_nameValuePair.add(new BasicNameValuePair("memberId",
								UserInfoAndLoginState.getInstance().getId()));
						t_nameValuePair.add(new BasicNameValuePair("epw",
								UserInfoAndLoginState.getInstance()
										.getPassword()));
						// The recharge report adds the amount and order number from the payment
						// result and a fixed pay_way value.
						t_nameValuePair.add(new BasicNameValuePair(
								"amount", amount));
						t_nameValuePair.add(new BasicNameValuePair("pay_way",
								"Alipay"));
						t_nameValuePair.add(new BasicNameValuePair("order_sn",
								order_sn));
						t_httppost = new HttpPost(
								"https://www.carrental.example/app.php/Pay/doRechargeReturn");
						t_httppost
								.setEntity(new UrlEncodedFormEntity(
										t_nameValuePair));
						break;
					default:
						break;
					}
					HttpResponse t_response = t_client.execute(t_httppost);
					BufferedReader t_reader = new BufferedReader(
							new InputStreamReader(t_response.getEntity()
									.getContent()));
					// The whole response body is read into one string and passed on unparsed;
					// parsing happens in the handler.
					String result_str = HandleStringAndJson
							.getStringFromBufferReader(t_reader).toString();
					t_msg.obj = result_str;
					mHandler.sendMessage(t_msg);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		mThread.start();
	}

	private Handler mHandler;
	private final static String LOG_TAG = "FragmentRenter";

	private void initHandler() {
		// FrgHandler is given this fragment and passes it to the overridden handleMessage along
		// with each message.
		mHandler = new FrgHandler(this) {
			@Override
			public void handleMessage(Fragment fragment, Message msg) {
				switch (msg.what) {
				case MSG_ID_REFRESH_USERINFO_OK:
					try {
						// A reply that is not valid JSON throws here before setIsLogin, so login
						// state and user data stay as they were.
						JSONObject infoObject = new JSONObject(msg.obj
								.toString());
						UserInfoAndLoginState.getInstance().setIsLogin(true);
						UserInfoAndLoginState.getInstance()
								.setDataToUserInfoEntity(infoObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case MSG_ID_PAY_OK:
					// The recharge reply's content is only logged and not checked. Any reply that
					// arrives triggers the refresh.
					Log.e(LOG_TAG, "result_str = " + msg.obj);
					// Chains the second request so the stored user data, such as the balance,
					// reflects the recharge. Amount and order number are ignored by the refresh
					// case, so empty strings are passed.
					sendMsgToServer(MSG_TYPE_REFRESH_USERINFO, "", "");// 刷新用户信息
					break;
				default:
					break;
				}

			}
		};

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 20 with RESULT_OK is acted on. Other codes and cancelled results are
		// ignored.
		switch (requestCode) {
		case 20:
			if (Activity.RESULT_OK == resultCode) {
				Toast.makeText(getActivity(), "充值成功", Toast.LENGTH_SHORT).show();
				// The extras "alipay_order_num" and "alipay_pay_price" become the order_sn and
				// amount fields of the recharge report.
				String order_str = data.getStringExtra("alipay_order_num");
				String amount = data.getStringExtra("alipay_pay_price");
				Log.e(LOG_TAG, "order_sn = " + order_str + ", amount = "
						+ amount);
				sendMsgToServer(MSG_TYPE_RECHARGE_OK, amount, order_str);
			}
			break;
		default:
			break;
		}
	}

}
