/*
 * Shows the login form, pre-filled with the last phone number from the LOGIN_PREFRENCE
 * preferences. A tap on the login button saves the entered phone and password to those
 * preferences, then a worker thread posts them to the server. The thread turns the reply into
 * message 4 carrying the parsed JSON user object, or message 5 carrying an error text. The handler
 * applies the result to the login-state singleton and reports it through the activity result,
 * while the register and forgot-password screens feed back through onActivityResult.
 */
package cn.velvania.registerandlogin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import appceo.base2.R;

import cn.velvania.commonutil.HandleStringAndJson;
import cn.velvania.commonutil.activitylist.ActivityRegLine;

import info.hoang8f.widget.FButton;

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
import org.json.JSONObject;

/**
 * 用户登录界面
 * 
 */
public class ActivityLogin extends Activity {
	private static final String LOG_TAG = "ActivityLogin";
	private EditText mUserNameEdit, mPwdEdit;
	// 上方的标题
	private TextView mTopTitleText;
	private Button mBtnRegister, mBtnForgetPwd;
	private FButton mBtnLogIn;
	/**
	 * Set by the login click and read by the worker thread, so they hold the values from the last
	 * tap.
	 */
	private String mUserNameValue, mPwdValue;
	private JSONObject mJsonObject;
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		initAll();
		initHandler();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}

	private void initAll() {
		SharedPreferences share = getSharedPreferences("LOGIN_PREFRENCE",
				Activity.MODE_PRIVATE);
		// An empty string is the default, so a first launch shows an empty phone field.
		String phoneNumber = share.getString("PHONE_NUMBER", "");
		mUserNameEdit = (EditText) findViewById(R.id.login_input_number);
		mUserNameEdit.setText(phoneNumber);
		mPwdEdit = (EditText) findViewById(R.id.login_input_pwd);
		mTopTitleText = (TextView) findViewById(R.id.register_top_title);
		// 顶部栏显示“注册” 或 “登录”
		mTopTitleText.setText("登录");
		mBtnRegister = (Button) findViewById(R.id.login_regist);
		// mOnClickListener is a field initializer, so it already exists when onCreate reaches this
		// line.
		mBtnRegister.setOnClickListener(mOnClickListener);
		mBtnForgetPwd = (Button) findViewById(R.id.login_forget_pwd);
		mBtnForgetPwd.setOnClickListener(mOnClickListener);
		mBtnLogIn = (FButton) findViewById(R.id.login_button);
		mBtnLogIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mUserNameValue = mUserNameEdit.getText().toString();
				mPwdValue = mPwdEdit.getText().toString();

				// Both fields must be non-empty. Preferences are written with commit() before the
				// request, so a failed login still leaves them saved.
				if ((!mUserNameValue.equals(""))
						&& (!mPwdValue.equals(""))) {
					SharedPreferences share = getSharedPreferences(
							"LOGIN_PREFRENCE", Activity.MODE_PRIVATE);
					SharedPreferences.Editor edit = share.edit();
					edit.putString("PHONE_NUMBER", mUserNameValue);
					edit.putString("USER_PWD", mPwdValue);
					edit.commit();
					loginTheServer();
				} else {
					Toast.makeText(ActivityLogin.this, "用户名或密码为空，请重新输入",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 实现登录功能
	 */
	private void loginTheServer() {
		Thread t_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Message t_msg = new Message();
				try {
					ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
					t_nameValuePair.add(new BasicNameValuePair("phone",
							mUserNameValue));
					t_nameValuePair.add(new BasicNameValuePair("password",
							mPwdValue));

					HttpClient t_client = new DefaultHttpClient();
					HttpPost t_httppost = new HttpPost(
							"https://www.rental-app.example/app.php/Member/doLogin");
					t_httppost
							.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
					HttpResponse t_response = t_client.execute(t_httppost);
					// Any status other than 200 becomes message 5 with the code appended, so a 500
					// gives an error text ending in 500.
					if (HttpStatus.SC_OK == t_response.getStatusLine().getStatusCode()) {
						InputStreamReader t_inReader = new InputStreamReader(
								t_response.getEntity().getContent());
						BufferedReader t_bReader = new BufferedReader(
								t_inReader);
						String result_from_server = HandleStringAndJson
								.getStringFromBufferReader(t_bReader)
								.toString();

						// The two failure replies arrive as JSON-encoded strings including their
						// quotes. Any other body is parsed as a JSON object, and a parse failure
						// lands in the catch as message 5.
						if (result_from_server.equals("\"MEMBER_NOT_EXIST\"")) {
							t_msg.what = 5;
							t_msg.obj = "用户不存在，登录失败";
						} else if (result_from_server.equals("\"PASSWORD_ERROR\"")) {
							t_msg.what = 5;
							t_msg.obj = "密码错误，登录失败";
						} else {
							JSONObject t_json_object = new JSONObject(
									result_from_server);
							UserInfoAndLoginState.getInstance().setIsLogin(true);
							t_msg.what = 4;
							t_msg.obj = t_json_object;
						}

					} else {
						t_msg.what = 5;
						t_msg.obj = "网络连接错误，错误代码 "
								+ t_response.getStatusLine().getStatusCode();
					}

				} catch (Exception e) {
					e.printStackTrace();
					t_msg.what = 5;
					t_msg.obj = "数据解析错误，登录失败";
				}

				// 界面已销毁时不再发送结果
				Handler handler = mHandler;
				if (handler != null) {
					handler.sendMessage(t_msg);
				}
			}
		});

		t_thread.start();
	}

	/**
	 * 添加响应函数
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.login_regist:
				ActivityRegLine.addActivity(ActivityLogin.this);
				Intent intent = new Intent(ActivityLogin.this,
						ActivityLoginRegister.class);
				ActivityLogin.this.startActivityForResult(intent, 3);
				break;
			case R.id.login_forget_pwd:
				Intent t_intent = new Intent(ActivityLogin.this,
						ActivityLoginForgetPwd.class);
				startActivityForResult(t_intent, 4);
				break;
			default:
				break;
			}
		}
	};

	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 4:
					mJsonObject = (JSONObject) msg.obj;
					UserInfoAndLoginState.getInstance().setIsLogin(true);
					// Stores the JSON user fields in the singleton and returns RESULT_OK to the
					// caller before this screen closes.
					UserInfoAndLoginState.getInstance().setDataToUserInfoEntity(
							mJsonObject);
					setResult(RESULT_OK);
					Toast.makeText(ActivityLogin.this, "登录成功", Toast.LENGTH_SHORT)
							.show();
					ActivityLogin.this.finish();
					break;
				case 5:
					UserInfoAndLoginState.getInstance().setIsLogin(false);
					// The screen stays open for another attempt; the cancelled result applies
					// unless a later call changes it.
					setResult(RESULT_CANCELED);
					Toast.makeText(ActivityLogin.this, (String) msg.obj,
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;

				}
			}
		};
	}

	/**
	 * 注册成功返回后，直接登录
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request 3 is registration: success closes this screen with RESULT_OK. Request 4 is
		// password recovery: success only sets RESULT_OK and keeps the screen open, then falls
		// into default, which just breaks.
		switch (requestCode) {
		case 3:
			// 注册成功
			if (RESULT_OK == resultCode) {
				setResult(RESULT_OK);
				finish();
			}
			break;
		case 4:
			// 修改成功
			if (RESULT_OK == resultCode) {
				setResult(RESULT_OK);
			}
		default:
			break;
		}
	}

}
