/*
 * Collects a phone number and password, checks them along with the service-agreement box, and
 * posts them to the register endpoint on a background thread. The thread turns the reply into a
 * message code from 6 to 10 for the main-thread Handler. Code 7 opens ActivityRegisterConfirm for
 * a result. Codes 6, 8, 9 and 10 show a toast and clear mHasSubmit so the user can submit again.
 * When the confirm screen returns RESULT_OK, this screen also finishes with RESULT_OK.
 */
package cn.velvania.registerandlogin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import appceo.base2.R;

import cn.velvania.aboutdocs.ActShowHtml;
import cn.velvania.aboutdocs.HtmlBody;
import cn.velvania.commonutil.CompareUtil;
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

public class ActivityLoginRegister extends Activity {
    private static final String LOG_TAG = "ActivityLoginRaegister";
    /**
     * Set false in initAll before any click can arrive and set true when a valid submit starts.
     * Only the error codes reset it, so after code 7 it stays true.
     */
    private Boolean mHasSubmit;                 // 防止重复提交
    private  EditText mNumberEdit;              // 手机号码编辑框
    private  EditText mSetPwdEdit;              // 密码编辑框
    private  TextView mOurService;              // 服务条款
    private TextView mTopTitleText;             // 顶部title即“注册”
    private  TextView mAgreeServiceText;        // 已阅读服务协议文字
    private  FButton mBtnSendAuthCode;               // 提交注册按钮
    private  CheckBox mAgreeServiceCheckBox;    // 用户是否阅读了服务协议
    /**
     * Created in onCreate and nulled in onDestroy; the worker thread checks it before posting.
     */
    private  Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  // 去掉 Titlebar
        setContentView(R.layout.activity_login_register);

        initAll();
        initHandler();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;        // 释放
        }
    }

    // 初始化全部
    private void initAll(){
        // 在ActivityRegLine插入该Activity
        if(!ActivityRegLine.isContainAct(ActivityLoginRegister.this)){
            ActivityRegLine.addActivity(ActivityLoginRegister.this);
        }

        mHasSubmit = false;
        mOurService = (TextView)findViewById(R.id.register_our_service);
        mTopTitleText = (TextView)findViewById(R.id.register_top_title);
        mTopTitleText.setText("注册");

        mBtnSendAuthCode = (FButton)findViewById(R.id.register_send_code);
        // Uses the same view id as mOurService, so both fields hold one TextView; the underline
        // flag is set on that view's paint.
        mAgreeServiceText = (TextView)findViewById(R.id.register_our_service);
        mAgreeServiceText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mNumberEdit = (EditText)findViewById(R.id.register_number_edit);
        mSetPwdEdit = (EditText)findViewById(R.id.register_number_set_pwd);
        mAgreeServiceCheckBox = (CheckBox)findViewById(R.id.register_check_agree);

        mOurService.setOnClickListener(mOnClickListener);
        mBtnSendAuthCode.setOnClickListener(mOnClickListener);
    }

    // 为Handler处理消息指定方法
    private void initHandler(){                         // 处理子线程返回的消息
        // The Handler is bound to the main looper, so toasts and starting the next activity happen
        // on the UI thread.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                switch (msg.what){
                    // 服务器确定接收到验证码命令
                    case 7:
                        gotoConfirmActivity();
                        break;
                    // 手机号码已被注册
                    case 6:
                    // 服务器故障，注册失败
                    case 8:
                    // 网络连接出错
                    case 9:
                    // 解析数据错误
                    case 10:
                        Toast.makeText(ActivityLoginRegister.this, msg.obj + "，注册失败！",
                                Toast.LENGTH_LONG).show();
                        mHasSubmit = false;     // 可再次提交
                        break;
                }
            }
        };
    }

    // 跳转下一个界面，即验证码确认界面
    private void gotoConfirmActivity(){
        Intent intent = new Intent(this, ActivityRegisterConfirm.class);
        // Request code 2 is the one onActivityResult checks for.
        startActivityForResult(intent, 2);
    }

    // 按钮点击事件
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // 服务条款
                case R.id.register_our_service: {
                    HtmlBody htmlBody = new HtmlBody("服务协议",
                            "http://www.carapp.example/html/app/serprotocol/index.html");
                    // The page descriptor goes through IntentHelper under "our_service" rather
                    // than as an Intent extra.
                    IntentHelper.addObjectForKey("our_service", htmlBody);
                    Intent intent = new Intent(ActivityLoginRegister.this, ActShowHtml.class);
                    startActivity(intent);
                    break;
                }
                // 发送验证码，跳转验证码验证界面
                case R.id.register_send_code:
                    // Ignores clicks while a request is pending or after a successful one.
                    if (!mHasSubmit) {
                        handleUserInput();      // 确认输入的手机号码和密码
                    }
                    break;
            }
        }
    };

    // 用户输入注册信息处理
    private void handleUserInput(){

        final String mobilesNum = mNumberEdit.getText().toString();    // 获取手机号码
        final String password = mSetPwdEdit.getText().toString();      // 获取密码

        // 向全局表中插入该变量值
        IntentHelper.addObjectForKey("register_phone_number", mobilesNum);
        IntentHelper.addObjectForKey("register_password", password);

        // Checks run in order: empty fields, then the agreement box, then the number format. The
        // first failure shows a toast and stops.
        if (mobilesNum.equals("") || password.equals("")){     // 手机号码或密码是否为空
            Toast.makeText(ActivityLoginRegister.this, "手机号码和密码不能空",
                    Toast.LENGTH_LONG).show();

        } else if (!mAgreeServiceCheckBox.isChecked()){         // 用户是否阅读了服务协议
            Toast.makeText(ActivityLoginRegister.this, "请确认您已同意《示例出行服务协议》",
                    Toast.LENGTH_LONG).show();

        } else if (!CompareUtil.isPhoneNumber(mobilesNum)){
            Toast.makeText(ActivityLoginRegister.this, "请填写正确的手机号码",
                    Toast.LENGTH_LONG).show();
        }

        else{   // 向服务器请求发送验证码
            mHasSubmit = true;  // 防止重复提交
            submitRegister(mobilesNum, password);
        }
    }

    private void submitRegister(final String mobilesNum, final String password){
        Thread t_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Built before the try so both the normal and the failure paths fill the same
                // message. A 200 reply that matches none of the three strings keeps what at 0, and
                // the Handler has no case for that.
                Message t_msg = new Message();
                try{
                    ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
                    t_nameValuePair.add(new BasicNameValuePair("phone", mobilesNum));
                    t_nameValuePair.add(new BasicNameValuePair("password", password));

                    // 向 Member/doRegister 发送短信申请验证码
                    HttpClient t_client = new DefaultHttpClient();
                    HttpPost t_httppost = new HttpPost("https://www.carapp.example/app.php/Member/doRegister");
                    t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                    HttpResponse t_response = t_client.execute(t_httppost);
                    // Only a 200 body is parsed; any other status becomes code 9 with that status
                    // number added to the text.
                    if(HttpStatus.SC_OK == t_response.getStatusLine().getStatusCode()) {
                        InputStreamReader t_inReader = new InputStreamReader(
                                t_response.getEntity().getContent());
                        BufferedReader t_bReader =new BufferedReader(t_inReader);

                        String result_str =
                                HandleStringAndJson.getStringFromBufferReader(t_bReader).toString();

                        // 解析httpPost返回的结果
                        if (result_str.equals("\"MEMBER_EXISTS\"")) {
                            t_msg.what = 6;     // 手机号码已被注册
                            t_msg.obj = "该号码已注册，请输入新号码";
                        } else if (result_str.equals("\"T_FAIL\"")) {
                            t_msg.what = 8;     // 服务器故障，注册失败
                            t_msg.obj = "服务器故障，注册失败";
                        } else if (result_str.equals("\"T_OK\"")) {
                            t_msg.what = 7;         // 服务器确定接收到验证码命令
                            t_msg.obj = "系统正在为你生成验证码，请稍等...";
                        }
                    }
                    else {
                        t_msg.what = 9;         // 网络连接出错
                        t_msg.obj = "网络连接出错，注册失败, 错误码为 "
                                + t_response.getStatusLine().getStatusCode();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    // Any exception, including a network failure before a response, is reported as
                    // code 10.
                    t_msg.what = 10;           // 解析数据错误
                    t_msg.obj = "数据解析错误，注册失败";
                }
                // 界面销毁后Handler已被置空
                Handler handler = mHandler;
                if (handler != null) {
                    handler.sendMessage(t_msg);          // 发送消息
                }
            }
        });
        t_thread.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 2 from gotoConfirmActivity is handled. RESULT_OK is passed up and closes
        // this screen; any other result leaves the user here.
        switch (requestCode) {
            // 从验证码确认界面返回
            case 2:
                if (RESULT_OK == resultCode) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
    }
}
