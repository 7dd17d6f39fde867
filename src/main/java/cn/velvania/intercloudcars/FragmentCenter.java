/*
 * Personal-center screen. On each resume it reads the shared login singleton and shows one of two
 * panels: the login/register panel, or the user panel with certification status, name, phone and
 * three balances. Buttons in the user panel open other activities, share through ShareSDK, or
 * start a recharge whose result comes back in onActivityResult. The recharge result is posted to
 * the server on a worker thread, and the reply reaches the static handler on the UI thread as code
 * 76. That triggers a user-info request whose reply, code 75, reloads the singleton and rewrites
 * the balances. RefreshView reaches this fragment only through that same static handler.
 */
package cn.velvania.intercloudcars;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.friends.Wechat;
import cn.velvania.alipay.ActivityAlipay;
import cn.velvania.alipay.AlipayUtil;
import cn.velvania.commonutil.HandleStringAndJson;
import cn.velvania.commonutil.IntentHelper;
import cn.velvania.order.OrderParcel;
import cn.velvania.order.inoutdetail.ActivityInOutDetail;
import cn.velvania.order.owner.ActivityGetDeposit;
import cn.velvania.ownerandrenter.ActivitySubmitIdentity;
import cn.velvania.registerandlogin.ActivityAlterPwd;
import cn.velvania.registerandlogin.ActivityLogin;
import cn.velvania.registerandlogin.ActivityLoginRegister;
import cn.velvania.registerandlogin.UserInfoAndLoginState;
import cn.velvania.relativefunction.ActivityMain;

import info.hoang8f.widget.FButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCenter extends Fragment{
	private FButton mBtnLogin;
	private FButton mBtnRegister;
	private FButton mBtnAuth;
	private FButton mBtnAlterPwd;
	private FButton mBtnExitLogin;
	private LinearLayout mLinearTop;
	private LinearLayout mLinearUserInfo;
	private FButton mBtnAllBalance;
	private FButton mBtnEnBalance;
	private FButton mBtnUnBalance;
	private FButton mBtnGetDeposit;
	private FButton mBtnPayDetail;
	private FButton mBtnRecharge;
	private FButton mBtnShare;
	private FButton mBtnShareWeChat;
	
	private TextView mOwnerName;
	private TextView mOwnerPhone;
	private String LOG_TAG = "FragmentCenter";
	/**
	 * Request selectors for sendMsgToServer. Their replies arrive on the handler as codes 75 and
	 * 76, not as these values.
	 */
	private static final int MSG_TYPE_REFRESH_USERINFO = 2;
	private static final int MSG_TYPE_RECHARGE_OK = 3;
	/**
	 * Static so RefreshView, which holds no fragment reference, can post to it. It is set in
	 * onActivityCreated and nulled in onDestroy, so every user must allow for null.
	 */
	private static Handler mHandler = null;

	public View onCreateView(LayoutInflater inlater,
		ViewGroup container, Bundle saveInstanceState) {
		return inlater.inflate(R.layout.frg_main_center, container, false);
	};
	
	/**
	 * The handler is created first, on the UI thread, so it binds to the main looper and can touch
	 * views when replies arrive.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initHandler();
		initAll();
	}
	
	/**
	 * Re-evaluated on every resume so that returning from other screens shows the current login
	 * state. This relies on initAll having already run in onActivityCreated.
	 */
	@Override
	public void onResume() {
		super.onResume();
		checkLoginState();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops pending replies so none reach a destroyed fragment. A worker thread finishing
		// later finds the field null, and the resulting exception is caught and printed in
		// sendMsgToServer.
		if(mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}
	
	/**
	 * Looks views up through the activity. This works because onActivityCreated runs after this
	 * fragment's layout has been attached. It must run before checkLoginState touches these
	 * fields.
	 */
	private void initAll() {
		mBtnLogin = (FButton) getActivity().findViewById(R.id.center_btn_login);
		mBtnRegister = (FButton) getActivity().findViewById(R.id.center_btn_register);
		mBtnAuth = (FButton) getActivity().findViewById(R.id.center_btn_auth);
		mBtnAlterPwd = (FButton) getActivity().findViewById(R.id.center_alter_pwd);
		mBtnExitLogin = (FButton) getActivity().findViewById(R.id.center_exit_login);
		mLinearTop = (LinearLayout) getActivity().findViewById(R.id.center_linear_top);
		mLinearUserInfo = (LinearLayout) getActivity().findViewById(R.id.center_linear_user);
		mBtnAllBalance = (FButton) getActivity().findViewById(R.id.center_btn_allbalance);
		mBtnEnBalance = (FButton) getActivity().findViewById(R.id.center_btn_enablebalance);
		mBtnUnBalance = (FButton) getActivity().findViewById(R.id.center_btn_unenbalance);
		mBtnGetDeposit = (FButton) getActivity().findViewById(R.id.center_btn_getdeposit);
		mBtnPayDetail = (FButton) getActivity().findViewById(R.id.center_btn_paydetail);
		mBtnRecharge = (FButton) getActivity().findViewById(R.id.center_btn_recharge);
		
		mOwnerName = (TextView) getActivity().findViewById(R.id.center_owner_name);
		mOwnerPhone = (TextView) getActivity().findViewById(R.id.center_owner_phone);
		
		mBtnShare = (FButton) getActivity().findViewById(R.id.center_btn_share);
		mBtnShareWeChat = (FButton) getActivity().findViewById(R.id.center_btn_share_wechat);
	}

	/**
	 * Single switch between the two panels, driven only by the singleton's login flag. It is
	 * called from onResume, from login and register results, and from the code 87 refresh.
	 */
	private void checkLoginState() {
		if(UserInfoAndLoginState.getInstance().getIsLogin()) {
			haveLogin();
		} else {
			haveNotLogin();
		}
	}

	/**
	 * 未登录
	 */
	private void haveNotLogin() {
		mLinearTop.setVisibility(View.VISIBLE);
		mLinearUserInfo.setVisibility(View.GONE);
		// A listener is attached on every call. setOnClickListener replaces the previous one, so
		// repeated resumes do not stack listeners.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.center_btn_login:
					Intent t_intent = new Intent(FragmentCenter.this.getActivity(), ActivityLogin.class);
					// Request codes 0 and 1 are matched in onActivityResult, where RESULT_OK from
					// either re-runs checkLoginState.
					startActivityForResult(t_intent, 0);
					break;
				case R.id.center_btn_register:
					t_intent = new Intent(FragmentCenter.this.getActivity(), ActivityLoginRegister.class);
					startActivityForResult(t_intent, 1);
					break;
				}
			}
		};

		mBtnLogin.setOnClickListener(onClickListener);
		mBtnRegister.setOnClickListener(onClickListener);
	}

	/**
	 * 已登录
	 */
	private void haveLogin() {
		mLinearTop.setVisibility(View.GONE);
		mLinearUserInfo.setVisibility(View.VISIBLE);

		// 设置是否已认证
		String rent_status = UserInfoAndLoginState.getInstance().getRent_status();
		// Only the string "1" counts as certified; null or any other value shows the uncertified
		// label.
		if(rent_status == null)
			mBtnAuth.setText("租客未认证");
		else if(rent_status.equals("1")) {
			mBtnAuth.setText("租客已认证");
		} else {
			mBtnAuth.setText("租客未认证");
		}
		
		// 设置余额
		float enable_deposit = Float.parseFloat(UserInfoAndLoginState.getInstance().getEnable_deposid());
		float unenable_deposit = Float.parseFloat(UserInfoAndLoginState.getInstance().getUnenable_deposid());
		// The total is the sum of the usable and the violation deposits, both parsed from the
		// singleton's strings.
		float all_balance = enable_deposit + unenable_deposit;
		// The pattern has no integer digit, so 0.5 formats as ".50" and gets a "0" prefix to read
		// "0.50". A value of 12.3 gives "12.30". Exactly zero skips formatting and shows "0.0".
		DecimalFormat decimalFormat = new DecimalFormat(".00");
		String all_balance_str;
		if(0 == all_balance)
			all_balance_str = "0.0";
		else if(all_balance < 1)
			all_balance_str = "0" + decimalFormat.format(all_balance);
		else
			all_balance_str = decimalFormat.format(all_balance);
		
		String enable_deposit_str;
		if(0 == enable_deposit)
			enable_deposit_str = "0.0";
		else if(enable_deposit < 1)
			enable_deposit_str = "0" + decimalFormat.format(enable_deposit);
		else
			enable_deposit_str = decimalFormat.format(enable_deposit);
		
		String unenable_deposit_str;
		if(0 == unenable_deposit) 
			unenable_deposit_str = "0.0";
		else if(unenable_deposit < 1)
			unenable_deposit_str = "0" + decimalFormat.format(unenable_deposit);
		else
			unenable_deposit_str = decimalFormat.format(unenable_deposit);
		
		mBtnAllBalance.setText("总金额 : " + all_balance_str + "元");
		mBtnEnBalance.setText("可用金额 : " + enable_deposit_str + "元");
		mBtnUnBalance.setText("违章押金 : " + unenable_deposit_str + "元");
		
		// 设置租客姓名和手机号
		mOwnerName.setText("姓名 : " + UserInfoAndLoginState.getInstance().getReal_name());
		mOwnerPhone.setText("手机号 : " + UserInfoAndLoginState.getInstance().getPhone());
		// 设置按钮监听函数
		setButtonClickListener();
	}


	/**
	 * One shared listener, dispatching on view id, serves all eight user-panel buttons. It is
	 * re-attached on each haveLogin, replacing earlier listeners.
	 */
	private void setButtonClickListener() {
		View.OnClickListener onClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				switch(v.getId()) {
					case R.id.center_btn_auth: {
						Intent t_intent = new Intent(FragmentCenter.this.getActivity(), ActivitySubmitIdentity.class);
						startActivity(t_intent);
						break;
					}
					case R.id.center_btn_getdeposit: {
						Intent intent = new Intent(FragmentCenter.this.getActivity(), ActivityGetDeposit.class);
						startActivity(intent);
						break;
					}
					case R.id.center_btn_paydetail: {
						Intent intent = new Intent(FragmentCenter.this.getActivity(), ActivityInOutDetail.class);
						startActivity(intent);
						break;
					}
					case R.id.center_btn_recharge: {
						// A recharge starts with amount 0.0 and a new order number built from the
						// user id. The parcel is handed over through IntentHelper under key
						// "pay_parcel" rather than in Intent extras. The result returns under
						// request code 20.
						String order_number = AlipayUtil.createOrderNumber(UserInfoAndLoginState.getInstance().getId());
						OrderParcel orderParcel = new OrderParcel("平台充值", order_number, 0.0);
						IntentHelper.addObjectForKey("pay_parcel", orderParcel);
						Intent t_intent_2 = new Intent(FragmentCenter.this.getActivity(), ActivityAlipay.class);
						startActivityForResult(t_intent_2, 20);
						break;
					}
					case R.id.center_btn_share: {
						showSharePane();
						break;
					}
					case R.id.center_btn_share_wechat: {
						shareWeChat();
						break;
					}
					case R.id.center_alter_pwd:
						Intent intent = new Intent(FragmentCenter.this.getActivity(), ActivityAlterPwd.class);
						startActivity(intent);
						break;
					case R.id.center_exit_login:
						// Only the flag is cleared; the stored user data stays in the singleton.
						// The user-panel listeners also stay attached while that panel is hidden.
						UserInfoAndLoginState.getInstance().setIsLogin(false);
						haveNotLogin();
						Toast.makeText(getActivity(), "已退出登录", Toast.LENGTH_LONG).show();
						break;
				}
			}
		};
		mBtnExitLogin.setOnClickListener(onClickListener);
		mBtnAuth.setOnClickListener(onClickListener);
		mBtnAlterPwd.setOnClickListener(onClickListener);
		mBtnRecharge.setOnClickListener(onClickListener);
		mBtnGetDeposit.setOnClickListener(onClickListener);
		mBtnPayDetail.setOnClickListener(onClickListener);
		mBtnShare.setOnClickListener(onClickListener);
		mBtnShareWeChat.setOnClickListener(onClickListener);
	}
	
	// 向服务端发送请求：刷新用户信息或提交充值结果
	private void sendMsgToServer(final int msg_type, final String amount, final String order_sn) {
		// Network I/O runs off the UI thread. The reply goes back only through mHandler, and no
		// views are touched here.
		Thread mThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Message t_msg = new Message();
					HttpPost t_httppost = null;
					HttpClient t_client = new DefaultHttpClient();
					ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
					switch(msg_type) {
					case MSG_TYPE_REFRESH_USERINFO: {
						// Reply codes differ from the request constants: a refresh replies as 75
						// and a recharge as 76, which handleMessage switches on.
						t_msg.what = 75;
						// Both requests send the stored member id and password as form fields. A
						// recharge adds the amount, pay way and order number.
						t_nameValuePair.add(new BasicNameValuePair(
								"memberId", UserInfoAndLoginState.getInstance().getId()));
						t_nameValuePair.add(new BasicNameValuePair(
								"epw", UserInfoAndLoginState.getInstance().getPassword()));
						t_httppost = new HttpPost("https://www.carrental.example/app.php/Member/doGetMember");
						t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
						break;
					}
					case MSG_TYPE_RECHARGE_OK: {// 充值成功
						t_msg.what = 76;
						t_nameValuePair.add(new BasicNameValuePair(
								"memberId", UserInfoAndLoginState.getInstance().getId()));
						t_nameValuePair.add(new BasicNameValuePair(
								"epw", UserInfoAndLoginState.getInstance().getPassword()));
						t_nameValuePair.add(new BasicNameValuePair(
								"amount", amount));
						t_nameValuePair.add(new BasicNameValuePair(
								"pay_way", "Alipay"));
						t_nameValuePair.add(new BasicNameValuePair(
								"order_sn", order_sn));
						t_httppost = new HttpPost("https://www.carrental.example/app.php/Pay/doRechargeReturn");
						t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
						break;
					}
					}
					// The whole response body is read into a string and sent on unparsed. Any
					// network or I/O failure is printed, no message is sent, and the screen stays
					// as it was.
					HttpResponse t_response = t_client.execute(t_httppost);
					BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
					String result_str = HandleStringAndJson.getStringFromBufferReader(t_reader).toString();
					t_msg.obj = result_str;
					mHandler.sendMessage(t_msg);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
		mThread.start();
	}

	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 75: {//更新用户信息
					try {
						// The reply is treated as user JSON: it marks the user logged in and
						// reloads the singleton, then the balances are recomputed from it. A reply
						// that is not JSON is printed and leaves the screen unchanged.
						JSONObject infoObject = new JSONObject(msg.obj.toString());
						UserInfoAndLoginState.getInstance().setIsLogin(true);
						UserInfoAndLoginState.getInstance().setDataToUserInfoEntity(infoObject);
						float enable_deposit = Float.parseFloat(UserInfoAndLoginState.getInstance().getEnable_deposid());
						float unenable_deposit = Float.parseFloat(UserInfoAndLoginState.getInstance().getUnenable_deposid());
						float all_balance = enable_deposit + unenable_deposit;
						DecimalFormat decimalFormat = new DecimalFormat(".00");
						// Zero is not special-cased here: 0 formats as ".00" and becomes "0.00",
						// while 0.5 becomes "0.50".
						String all_balance_str = decimalFormat.format(all_balance);
						if(all_balance < 1)// 金额小于1元时补前导0
							all_balance_str = "0" + all_balance_str;
						
						String enable_deposit_str = decimalFormat.format(enable_deposit);
						if(enable_deposit < 1)
							enable_deposit_str = "0" + enable_deposit_str;
						
						String unenable_deposit_str = decimalFormat.format(unenable_deposit);
						if(unenable_deposit < 1)
							unenable_deposit_str = "0" + unenable_deposit_str;
						
						mBtnAllBalance.setText("总金额:" + all_balance_str + "元");
						mBtnEnBalance.setText("可用金额:" + enable_deposit_str + "元");
						mBtnUnBalance.setText("违章押金:" + unenable_deposit_str + "元");
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
				case 76: {// 充值成功
					Log.e(LOG_TAG, "result_str = " + msg.obj);
					// The recharge reply is only logged. The balances are refreshed by a follow-up
					// user-info request, whose reply comes back as code 75.
					sendMsgToServer(MSG_TYPE_REFRESH_USERINFO, "", "");
					break;
				}
				case 87: {//刷新UI
					// Code 87 comes from RefreshView and redraws whichever panel matches the
					// current login flag.
					checkLoginState();
					break;
				}
				}
			}
		};
	}

	/**
	 * 显示分享面板
	 */
	private void showSharePane() {
		// The SDK is initialised before each share. The panel gets a title, text, links and an
		// image, and lets the user pick the platform.
		ShareSDK.initSDK(getActivity());
		OnekeyShare onekeyShare = new OnekeyShare();
		onekeyShare.setTitle("520，我们结婚吧");
		onekeyShare.setText("520，我们结婚吧！http://eqxiu.com/s/OVAR7GUL?eqrcode=1&from=timeline&isappinstalled=0");
		onekeyShare.setTitleUrl("http://eqxiu.com/s/OVAR7GUL?eqrcode=1&from=timeline&isappinstalled=0");
		onekeyShare.setUrl("http://eqxiu.com/s/OVAR7GUL?eqrcode=1&from=timeline&isappinstalled=0");
		onekeyShare.setImageUrl("http://f1.sharesdk.cn/imgs/2014/05/21/oESpJ78_533x800.jpg");
		onekeyShare.show(getActivity());
	}

	/**
	 * Shares straight to the Wechat platform without a panel, using the launcher icon as the
	 * image. Success shows a toast, errors are logged, and cancel does nothing.
	 */
	private void shareWeChat() {
		ShareSDK.initSDK(getActivity());
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setShareType(4);
		sp.setText("分享给微信好友");
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher);
		sp.setImageData(bmp);
		sp.setUrl("http://www.carrental.example/html/register/index.php?corpId=corp001&authcode=AUTH_CODE");
		Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
		wechat.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
	   			Toast.makeText(getActivity(), "分享成功", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onError(Platform platform, int i, Throwable throwable) {
   	    		Log.e(LOG_TAG, "++++++" + throwable.getMessage());
			}
			@Override
			public void onCancel(Platform platform, int i) {}
		});
		wechat.share(sp);
	}
	
	/**
	 * Request codes come from this fragment's own startActivityForResult calls: 0 is login, 1 is
	 * register and 20 is recharge. Results other than RESULT_OK are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0:
			if (Activity.RESULT_OK == resultCode) {
				checkLoginState();
			}
			break;
		case 1:
			if (Activity.RESULT_OK == resultCode) {
				checkLoginState();
			}
			break;
			
		case 20:
			if(Activity.RESULT_OK == resultCode) {
				Toast.makeText(getActivity(), "充值成功", Toast.LENGTH_SHORT).show();
				// The order number and paid amount come from the payment activity's result extras
				// and are reported to the server as the recharge confirmation.
				String order_str = data.getStringExtra("alipay_order_num");
				String amount = data.getStringExtra("alipay_pay_price");
				Log.e(LOG_TAG, "order_sn = " + order_str + ", amount = " + amount);
				sendMsgToServer(MSG_TYPE_RECHARGE_OK, amount, order_str);
			}

		default:
			break;
		}
	}
	
	/**
	 * Lets ActivityMain ask for a redraw without holding this fragment. It posts code 87 to the
	 * static handler, which re-runs checkLoginState on the UI thread.
	 */
	public static class RefreshView implements ActivityMain.RefreshFrgCenter {
		@Override
		public void refreshView() {
			Message msg = new Message();
			msg.what = 87;
			// 本页尚未创建时不必刷新,创建时会读取登录状态
			Handler t_handler = mHandler;
			if (t_handler != null) {
				t_handler.sendMessage(msg);
			}
		}
	}
}
