/*
 * Runs a two-step password reset. The first step posts the phone number to request an SMS and
 * stores the code and the "epw" token from the reply. The second step checks the typed code and
 * the two password entries on the device, then posts the phone number, new password and token.
 * Each request runs on its own background thread, which passes the raw reply to the main-thread
 * Handler as message 21 or 22 to reach the matching result method. The second step relies on the
 * fields the first step fills, and success ends the screen with RESULT_OK.
 */
package cn.velvania.registerandlogin;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import appceo.base2.R;

import cn.velvania.commonutil.CompareUtil;
import cn.velvania.commonutil.HandleStringAndJson;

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

public class ActivityLoginForgetPwd extends Activity {
    private static final String LOG_TAG = "ActivityLoginForgetPwd";
    private EditText mPhoneNumber;  // 手机号码编辑框
    private EditText mAuthCode;     // 验证码编辑框
    private EditText mPassword1;    // 密码
    private EditText mPassword2;    // 确认密码
    private FButton mBtnGetAuthCode;    // 发送短信获取验证码
    private FButton mBtnSubmit;         // 提交修改
    private LinearLayout mBottomLinearLayout;   // 最下端

    /**
     * Created in onCreate and removed and nulled in onDestroy; the background threads use it to
     * post replies back to the UI thread.
     */
    private Handler mHandler;
    /**
     * Stays null until a first-step reply parses; because typed text never equals null, any code
     * entered before that is rejected.
     */
    private String mAuthCodeFromServer;    // 从服务器得到的验证码
    /**
     * Kept from the SMS reply and sent back unchanged as the "epw" field of the modify request.
     */
    private String mEpwFromServer;         // 服务器端函数Member/doSendSMSForgetPassword得到的加密密码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView installs the content, or Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  // 去掉 Titlebar
        setContentView(R.layout.activity_login_forget_pwd);

        initView();
        initHandler();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // Drops pending 21/22 messages so the result methods don't touch views of a destroyed
            // screen; nulling the field lets the submit thread's catch block skip posting.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    private void initView() {
        mBottomLinearLayout = (LinearLayout) findViewById(R.id.login_forget_bottom);
        mPhoneNumber = (EditText) findViewById(R.id.login_forget_number);
        mAuthCode = (EditText) findViewById(R.id.login_forget_authcode);
        mPassword1 = (EditText) findViewById(R.id.login_forget_password1);
        mPassword2 = (EditText) findViewById(R.id.login_forget_password2);
        mBtnGetAuthCode = (FButton) findViewById(R.id.login_forget_send_num);
        mBtnSubmit = (FButton) findViewById(R.id.login_forget_submit);

        mBtnGetAuthCode.setOnClickListener(mOnClickListener);
        mBtnSubmit.setOnClickListener(mOnClickListener);
    }

    // 为Handler指定对消息的操作
    private void initHandler() {
        // The no-argument Handler binds to the looper of the creating thread (here the main
        // thread), so handleMessage may update views.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // 发送短信申请修改密码
                    case 21:
                        handleForgetPwdRequestResult(msg.obj);
                        break;
                    // 提交新密码
                    case 22:
                        handleAuthCodeAndPwd(msg.obj);
                        break;
                }
            }
        };
    }

    // 按钮点击事件
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // 发送申请密码短信按钮
                case R.id.login_forget_send_num:
                    sendForgetPwdRequest();
                    break;
                // 提交修改密码
                case R.id.login_forget_submit:
                    sendAuthCodeAndPwd();
                    break;
            }
        }
    };

    // 向服务器发送短信申请修改密码
    private void sendForgetPwdRequest() {
        // Checks run in order, empty first and then format, and the first failure only shows a
        // toast.
        final String phoneNum = mPhoneNumber.getText().toString();
        if (phoneNum.equals("")) {
            Toast.makeText(ActivityLoginForgetPwd.this, "手机号码不能为空",
                    Toast.LENGTH_LONG).show();
        } else if (!CompareUtil.isPhoneNumber(phoneNum)) {
            Toast.makeText(ActivityLoginForgetPwd.this, "请输入正确的手机号码",
                    Toast.LENGTH_LONG).show();
        } else {
            // Locks the number so the code is requested and later submitted for the same phone;
            // only a PHONE_ERROR reply unlocks it.
            mPhoneNumber.setEnabled(false);
            Thread mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The request body is form-encoded with a single "phone" field.
                        ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
                        t_nameValuePair.add(new BasicNameValuePair("phone", phoneNum));

                        // 向 Member/doSendSMSForgetPassword 发送短信申请密码
                        HttpClient t_client = new DefaultHttpClient();
                        HttpPost t_httppost = new HttpPost("http://www.carapp.example/app.php/Member/doSendSMSForgetPassword/");
                        t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                        HttpResponse t_response = t_client.execute(t_httppost);
                        BufferedReader t_reader =
                                new BufferedReader(
                                        new InputStreamReader(t_response.getEntity().getContent()));

                        // The whole body is read into one string, which
                        // handleForgetPwdRequestResult compares literally, including its JSON
                        // quote marks.
                        String result_str =
                                HandleStringAndJson.getStringFromBufferReader(t_reader).toString();

                        Message t_msg = new Message();
                        t_msg.what = 21;
                        t_msg.obj = result_str;

                        mHandler.sendMessage(t_msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            mThread.start();
        }
    }

    // 服务器对申请修改密码请求的回应
    private void handleForgetPwdRequestResult(Object msgObject) {
        // The server replies either with a quoted JSON string naming an error, such as
        // "PHONE_ERROR" with its quotes, or with a JSON object.
        String result_str = (String) msgObject;
        if (result_str.equals("\"PHONE_EMPTY\"")) {
            // An empty-phone reply is only logged, and the screen shows no message.
            Log.e(LOG_TAG, "phone_empty");
        } else {
            if (result_str.equals("\"PHONE_ERROR\"")) {
                Log.e(LOG_TAG, "phone_error");
                Toast.makeText(ActivityLoginForgetPwd.this, "请输入正确的手机号码", Toast.LENGTH_LONG).show();
                mPhoneNumber.setEnabled(true);
            } else if (result_str.equals("\"SMS_FAIL\"")) {
                Toast.makeText(ActivityLoginForgetPwd.this, "系统故障，请稍后再试", Toast.LENGTH_LONG).show();

            } else {
                try {
                    // The object must hold string keys "epw" and "code". If "code" is missing,
                    // getString throws after epw is already stored, and the catch only prints it.
                    JSONObject jsonObject = new JSONObject(result_str);
                    mEpwFromServer = jsonObject.getString("epw");        // 保存epw
                    mAuthCodeFromServer = jsonObject.getString("code");  // 保存服务器发来的验证码

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even if parsing failed. It hides the send button so no second SMS can be
                // requested and shows the code and password inputs.
                mBtnGetAuthCode.setVisibility(View.GONE);
                mBottomLinearLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    // 向服务器发送验证码和修改的新密码
    private void sendAuthCodeAndPwd() {
        // Checks run in order: code match, then both passwords non-empty, then passwords equal.
        // The first failure shows a toast and stops.
        final String phoneNumber = mPhoneNumber.getText().toString();    // 手机号码
        String authStr = mAuthCode.getText().toString();        // 验证码
        final String password1 = mPassword1.getText().toString();
        String password2 = mPassword2.getText().toString();
        if (!authStr.equals(mAuthCodeFromServer)) {
            Toast.makeText(ActivityLoginForgetPwd.this, "验证码错误，请输入正确验证码",
                    Toast.LENGTH_LONG).show();

        } else if (password1.equals("") || password2.equals("")) {
            Toast.makeText(ActivityLoginForgetPwd.this, "密码和确认密码都不能空",
                    Toast.LENGTH_LONG).show();

        } else if (!password1.equals(password2)) {
            Toast.makeText(ActivityLoginForgetPwd.this, "输入的两个密码不相同",
                    Toast.LENGTH_LONG).show();

        } else {
            // Stays disabled while the request is in flight. handleAuthCodeAndPwd re-enables it on
            // every reply, which prevents duplicate submits.
            mBtnSubmit.setEnabled(false);

            Thread mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
                        t_nameValuePair.add(new BasicNameValuePair("phone", phoneNumber));
                        t_nameValuePair.add(new BasicNameValuePair("pw", password1));
                        // The epw value is the token saved from the first step's reply.
                        t_nameValuePair.add(new BasicNameValuePair("epw", mEpwFromServer));

                        HttpClient t_client = new DefaultHttpClient();
                        HttpPost t_httppost = new HttpPost("https://www.carapp.example/app.php/Member/doModifyPassword/");
                        t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                        HttpResponse t_response = t_client.execute(t_httppost);
                        BufferedReader t_reader =
                                new BufferedReader(
                                        new InputStreamReader(t_response.getEntity().getContent()));
                        String result_str =
                                HandleStringAndJson.getStringFromBufferReader(t_reader).toString();

                        Message t_msg = new Message();
                        t_msg.what = 22;
                        t_msg.obj = result_str;

                        mHandler.sendMessage(t_msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // 界面已销毁时Handler已被置空
                        Handler t_handler = mHandler;
                        if (t_handler != null) {
                            t_handler.obtainMessage(22, "").sendToTarget();
                        }
                    }
                }
            });
            mThread.start();
        }
    }

    // 向服务器发送验证码和修改的新密码的回应
    private void handleAuthCodeAndPwd(Object msgObject) {
        String result_str = (String) msgObject;
        // Re-enabled for every reply; on T_OK the activity finishes right after anyway.
        mBtnSubmit.setEnabled(true);    // 失败时可再次提交
        // This reply is only logged, with no toast, so the user can just submit again.
        if (result_str.equals("\"PHONE_PW_ERROR\"")) {
            Log.e(LOG_TAG, "System error");

        } else if (result_str.equals("\"T_FAIL\"")) {
            Toast.makeText(ActivityLoginForgetPwd.this, "系统故障，请稍后再试",
                    Toast.LENGTH_LONG).show();

        } else if (result_str.equals("\"T_OK\"")) {
            Toast.makeText(ActivityLoginForgetPwd.this, "密码修改已成功，请重新登录",
                    Toast.LENGTH_LONG).show();
            // RESULT_OK tells the calling screen the reset succeeded before this one closes.
            setResult(RESULT_OK);
            finish();

        } else {
            Toast.makeText(ActivityLoginForgetPwd.this, "系统发生错误，请稍后再试",
                    Toast.LENGTH_LONG).show();
        }
    }
}
