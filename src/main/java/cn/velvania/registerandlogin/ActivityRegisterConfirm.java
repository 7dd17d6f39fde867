/*
 * Drives the SMS confirmation step of registration: the user types the code, a worker thread posts
 * it with the phone number, and on success a second worker logs in with the stored phone and
 * password. Every network call runs off the main thread and reports back by sending a Message with
 * a numeric what code to mHandler. The handler shows toasts, or on code 4 fills the
 * UserInfoAndLoginState singleton, sets RESULT_OK and finishes every activity in ActivityRegLine.
 * A 60-second TimerTask hides the reobtain button until it runs out; pressing the button restarts
 * the countdown and posts phone and password to the register endpoint again. mIsCanCommitNow is
 * shared state that blocks a second code submission while one is pending.
 */
package cn.velvania.registerandlogin;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import appceo.base2.R;

import cn.velvania.commonutil.HandleStringAndJson;
import cn.velvania.commonutil.IntentHelper;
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
 * 实现注册确认activity;
 */
public class ActivityRegisterConfirm extends Activity {
    private final static String LOG_TAG = "ActivityRegisterConfirm";
    private FButton mBtnReobtainCode;
    private FButton mBtnSubmitAuthCode;
    private TextView mReobtainCodeText;
    /**
     * Countdown that swaps between the seconds prompt and the reobtain button; it is created and
     * started in initAll and restarted by the reobtain click.
     */
    private TimerTask timerTask;
    /**
     * Bound to the looper of the thread that runs onCreate, so results sent by workers are handled
     * there; onDestroy sets it to null so that late results are dropped.
     */
    private Handler mHandler;
    private String mPhoneNumber;
    private String mPassword;
    private EditText mAuthCode;
    /**
     * True when a code may be submitted; it is set false when a request starts, and back to true
     * on a wrong code, a failed request or a reobtain click.
     */
    private Boolean mIsCanCommitNow;
    /**
     * Login reply last received with code 4, handed to the user singleton.
     */
    private JSONObject mJsonObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initHandler runs before initAll so that mHandler exists before the timer starts and
        // before the buttons get listeners that spawn workers posting to it.
        super.onCreate(savedInstanceState);

        // 去除标题。
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 初始化视图。
        setContentView(R.layout.activity_log_register_confirm);

        // 初始化handler
        initHandler();

        // 初始化组件。
        initAll();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued messages and clears the field; workers copy mHandler into a local and skip
        // sending when it is null, so results arriving after destruction are not delivered.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    /**
     * 给视图中的组件、对象绑定数据;
     */
    private void initAll() {
        // 初始化标志状态。
        mIsCanCommitNow = true;

        // 将该activity加入到activity列表中;
        if (!ActivityRegLine.isContainAct(this)) {
            // Added only once, so that ActivityRegLine.finishAll can close this screen together
            // with the rest of the flow after login succeeds.
            ActivityRegLine.addActivity(this);
        }

        // 获得注册需要的手机号码和密码;
        mPhoneNumber = (String) IntentHelper.getObjectForKey("register_phone_number");
        // Both values are cast to String; the password is kept for the reobtain request and for
        // the automatic login after registration.
        mPassword = (String) IntentHelper.getObjectForKey("register_password");

        // 初始化UI,时间提示
        mReobtainCodeText = (TextView) findViewById(R.id.register_reobtain_text);

        // 初始化时间提示器,并自动启动。
        timerTask = new TimerTask(60000L, 1000L);
        // 60000 ms in total with 1000 ms ticks gives a prompt counting down from 59, after which
        // onFinish shows the reobtain button.
        timerTask.start();

        // 监听重新获得验证码按钮;
        mBtnReobtainCode = (FButton) findViewById(R.id.register_reobtain_btn);
        // Both buttons share one listener, which branches on the view id.
        mBtnReobtainCode.setOnClickListener(mOnClickListener);

        // 监听提交按钮;
        mBtnSubmitAuthCode = (FButton) findViewById(R.id.register_submit_authcode);
        mBtnSubmitAuthCode.setOnClickListener(mOnClickListener);

        // 获得界面上的验证码编辑框,可以获得内容了;
        mAuthCode = (EditText) findViewById(R.id.register_authcode);

    }

    /**
     * 如果已经输入的内容正确无误就向服务器发送验证码确认请求。
     */
    private void tryToSubmitAuthCode() {
        // 如果可以提交。
        if (mIsCanCommitNow) {
            // 提交之后，将标识位设定为假，这样就可以保证不会重复提交。
            final String verify_code = mAuthCode.getText().toString();
            // Needs at least five characters: "1234" gets the toast below, while "12345" is sent.
            // The flag is cleared before the thread starts, so a second tap cannot start another
            // request.
            if (!verify_code.equals("") && verify_code.length() >= 5) {
                mIsCanCommitNow = false;
                Thread mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
                            t_nameValuePair.add(new BasicNameValuePair("phone", mPhoneNumber));
                            t_nameValuePair.add(new BasicNameValuePair("verify_code", verify_code));

                            Log.e(LOG_TAG, "phone = " + mPhoneNumber);

                            HttpClient t_client = new DefaultHttpClient();

                            HttpPost t_httppost = new HttpPost("http://www.carrental.example/app.php/Member/doVerifySms");
                            t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                            // execute blocks until the server answers, which is why this runs on a
                            // worker thread and not on the main thread.
                            HttpResponse t_response = t_client.execute(t_httppost);

                            BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
                            // The body is passed on unparsed; handleRegisterResult compares it
                            // with quoted string literals.
                            String result_str = HandleStringAndJson.getStringFromBufferReader(t_reader).toString();


                            Message t_msg = new Message();
                            // Code 15 routes the body to handleRegisterResult on the handler's
                            // thread.
                            t_msg.what = 15;
                            t_msg.obj = result_str;
                            mHandler.sendMessage(t_msg);

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Reopens submission so the user can retry after a network or read
                            // failure, then reports it with code 7, which only shows the text as a
                            // toast.
                            mIsCanCommitNow = true;
                            // activity可能已销毁,handler已被置空
                            Handler handler = mHandler;
                            if (handler != null) {
                                handler.obtainMessage(7, "数据解析错误，注册失败").sendToTarget();
                            }
                        }
                    }
                });
                mThread.start();
            } else {
                Toast.makeText(this, "请先输入完整的验证码再提交", Toast.LENGTH_SHORT).show();
                mIsCanCommitNow = true;
            }
        }
    }

    /**
     * 初始化handler
     */
    private void initHandler() {
        // The what codes come from the three worker methods: 15 from code submission, 4 and 5 from
        // login, and 6 to 10 from reobtaining, with 7 also used when submission fails.
        mHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message message) {
                switch (message.what) {
                    case 15: {
                        // 处理注册结果;
                        handleRegisterResult(message);
                        break;
                    }
                    // 登录失败、重新获取验证码失败
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    // These codes just show message.obj, which every sender sets to a String for
                    // them.
                    case 7: {
                        // 提示请求结果;
                        Toast.makeText(ActivityRegisterConfirm.this, (String) message.obj, Toast.LENGTH_LONG).show();
                        break;
                    }
                    case 4: {
                        // Only code 4 carries a JSONObject instead of a String.
                        mJsonObject = (JSONObject) message.obj;
                        // 保存已登录的成员用户、设置其状态为：登录状态;
                        UserInfoAndLoginState.getInstance().setIsLogin(true);
                        // 保存用户数据的单例数据实体;
                        UserInfoAndLoginState.getInstance().setDataToUserInfoEntity(mJsonObject);
                        // 为调用登录的activity时，暗示用户已经登录了,可以重新加载界面数据了，而不必再次登录了;
                        setResult(RESULT_OK);
                        Toast.makeText(ActivityRegisterConfirm.this, "已登录成功", Toast.LENGTH_LONG).show();
                        // 登录成功，杀死activity队列;
                        ActivityRegLine.finishAll();
                        break;
                    }
                    default:
                        break;
                }

            }
        };
    }

    /**
     * 根据服务器返回的数据包处理数据;
     */
    private void handleRegisterResult(Message resultMsg) {
        // 获得返回的注册的结果;
        String result = (String) resultMsg.obj;

        Log.e(LOG_TAG, "++++++++++++++++++++++++++++++++ result = " + result);

        // 判断结果;
        if (result.equals("\"VERTIFICATION_CODE_ERROR\"")) {
            // The reply is compared with its double quotes included, so the body must be the
            // quoted token exactly; a wrong code reopens submission.
            Toast.makeText(this, "验证码错误，无法注册", Toast.LENGTH_SHORT).show();
            mIsCanCommitNow = true;
        } else if (result.equals("\"T_OK\"")) {
            Log.e(LOG_TAG, "register success ++++++++++++++++++++++++++++++++");

            // Registration is confirmed, so a login runs with the phone and password read in
            // initAll; a reply matching neither literal does nothing here and leaves
            // mIsCanCommitNow false.
            loginTheServer(mPhoneNumber, mPassword);
        }
    }

    /**
     * 重新获得验证码按钮和提交按钮的监听器;
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // CountDownTimer.start begins the full 60 seconds again, so the button stays
                // hidden until the next onFinish.
                case R.id.register_reobtain_btn:
                    // 重新允许提交验证码;
                    mIsCanCommitNow = true;
                    // 时间提示重启,以便下一次继续用
                    timerTask.start();
                    // 相关按钮和提示显隐控制
                    mReobtainCodeText.setVisibility(View.VISIBLE);
                    mBtnReobtainCode.setVisibility(View.GONE);
                    // 重新向服务器请求注册，将手机号、密码发送到后台。
                    reobtainAuthCode(mPhoneNumber, mPassword);
                    break;
                case R.id.register_submit_authcode:
                    // Does nothing while a submission is pending, because mIsCanCommitNow is then
                    // false.
                    tryToSubmitAuthCode();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 重新获得验证码之前的准备工作,向服务器发出请求;
     */
    private void reobtainAuthCode(final String mobilesNum, final String password) {
        // Each branch fills t_msg, and it is sent once after the try block, so every outcome,
        // including an exception, reaches the handler with at most one message.
        Thread t_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message t_msg = new Message();
                try {
                    ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
                    t_nameValuePair.add(new BasicNameValuePair("phone", mobilesNum));
                    t_nameValuePair.add(new BasicNameValuePair("password", password));

                    HttpClient t_client = new DefaultHttpClient();

                    HttpPost t_httppost = new HttpPost("https://www.carrental.example/app.php/Member/doRegister");
                    t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                    HttpResponse t_response = t_client.execute(t_httppost);

                    // Non-200 statuses become code 9 with the status number appended; a 500, for
                    // example, gives text ending in 500.
                    if (HttpStatus.SC_OK == t_response.getStatusLine().getStatusCode()) {
                        InputStreamReader t_inReader = new InputStreamReader(t_response.getEntity().getContent());
                        BufferedReader t_bReader = new BufferedReader(t_inReader);
                        String result_str = HandleStringAndJson.getStringFromBufferReader(t_bReader).toString();

                        // MEMBER_EXISTS maps to 6, T_FAIL to 8 and T_OK to 7; any other body
                        // leaves what at 0, which the handler's default branch ignores.
                        if (result_str.equals("\"MEMBER_EXISTS\"")) {
                            t_msg.what = 6;
                            t_msg.obj = "该号码已注册，请输入新号码";
                        } else if (result_str.equals("\"T_FAIL\"")) {
                            t_msg.what = 8;
                            t_msg.obj = "服务器故障，注册失败";
                        } else if (result_str.equals("\"T_OK\"")) {
                            t_msg.what = 7;
                            t_msg.obj = "系统正在为你生成验证码，请稍等...";
                        }
                    } else {
                        t_msg.what = 9;
                        t_msg.obj = "网络连接出错，注册失败，错误代码为 " + t_response.getStatusLine().getStatusCode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    // Code 10 covers connection, encoding and read failures alike.
                    t_msg.what = 10;
                    t_msg.obj = "数据解析错误，注册失败";
                }

                // activity可能已销毁,handler已被置空
                Handler handler = mHandler;
                if (handler != null) {
                    handler.sendMessage(t_msg);
                }
            }
        });
        t_thread.start();
    }

    /**
     * 注册成功，再进行一次登录
     */
    private void loginTheServer(final String phoneNumber, final String password) {
        // Follows the same pattern as reobtainAuthCode but posts to the login endpoint; every
        // failure uses code 5, and only a parsed JSON reply uses code 4.
        Thread t_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message t_msg = new Message();
                try {
                    ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
                    t_nameValuePair.add(new BasicNameValuePair("phone", phoneNumber));
                    t_nameValuePair.add(new BasicNameValuePair("password", password));

                    HttpClient t_client = new DefaultHttpClient();

                    HttpPost t_httppost = new HttpPost("https://www.carrental.example/app.php/Member/doLogin");
                    t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                    HttpResponse t_response = t_client.execute(t_httppost);

                    if (HttpStatus.SC_OK == t_response.getStatusLine().getStatusCode()) {
                        InputStreamReader t_inReader = new InputStreamReader(t_response.getEntity().getContent());
                        BufferedReader t_bReader = new BufferedReader(t_inReader);
                        String result_from_server = HandleStringAndJson.getStringFromBufferReader(t_bReader).toString();
                        // The two known error bodies are checked first; any other body is treated
                        // as the member record.
                        if (result_from_server.equals("\"MEMBER_NOT_EXIST\"")) {
                            t_msg.what = 5;
                            t_msg.obj = "用户不存在，登录失败";
                        } else if (result_from_server.equals("\"PASSWORD_ERROR\"")) {
                            t_msg.what = 5;
                            t_msg.obj = "密码错误，登录失败";
                        } else {
                            // A body that is not a JSON object throws here and ends in the catch
                            // block with code 5.
                            JSONObject t_json_object = new JSONObject(result_from_server);
                            // 用户已经登录
                            UserInfoAndLoginState.getInstance().setIsLogin(true);

                            t_msg.what = 4;
                            t_msg.obj = t_json_object;

                            Log.e(LOG_TAG, "+++++++++++++++++++++++++++++++++ login success");
                        }

                    } else {
                        // 登录错误代码
                        t_msg.what = 5;
                        t_msg.obj = "网络连接错误，错误代码为 " + t_response.getStatusLine().getStatusCode();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    t_msg.what = 5;
                    t_msg.obj = "数据解析错误，登录失败";
                }

                // activity可能已销毁,handler已被置空
                Handler handler = mHandler;
                if (handler != null) {
                    handler.sendMessage(t_msg);
                }
            }
        });
        t_thread.start();
    }

    /**
     * 倒计时类,控制重新获得验证码的提示和按钮;
     */
    class TimerTask extends CountDownTimer {

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public TimerTask(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // 得到剩余的秒数
            long second = millisUntilFinished / 1000;
            // Integer division drops the remainder, so 59400 ms left shows as 59 seconds.
            mReobtainCodeText.setText(second + "秒后可以重新获得验证码");
        }

        @Override
        public void onFinish() {
            // 分别设置相关文本的显隐性
            mReobtainCodeText.setVisibility(View.GONE);
            // The reverse of the reobtain click: the countdown text is hidden and the button is
            // shown.
            mBtnReobtainCode.setVisibility(View.VISIBLE);
        }
    }
}
