/*
 * Lets a logged-in user change their password. The submit button validates the two new entries
 * locally, then a worker thread posts the phone number, old and new password as a form to the
 * server and forwards the reply text to a main-thread handler as message 77. The handler maps the
 * reply to a toast and, on success, marks the user logged out and moves to the login screen.
 */
package cn.velvania.registerandlogin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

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

public class ActivityAlterPwd extends Activity {
    private EditText mPwd1,mPwd2,mPwd3;
    private Button mBtnCommit;
    /**
     * Static, so it is shared across instances; onDestroy clears and nulls it, and the worker
     * thread reads it when the reply arrives.
     */
    private static Handler mHandler;
    private final String LOG_TAG = "ActivityAlterPwd";

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_alter_pwd);

        // The handler is created before the button listener is wired, so no submission made while
        // the activity lives finds it unset.
        initHandler();
        initAll();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mHandler!=null){
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    private void initAll(){
        mPwd1 = (EditText)findViewById(R.id.alter_password1);
        mPwd2 = (EditText)findViewById(R.id.alter_password2);
        mPwd3 = (EditText)findViewById(R.id.alter_password3);
        mBtnCommit = (Button)findViewById(R.id.alter_pwd_submit);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.alter_pwd_submit:
                        tryToAlterPwd();
                        break;
                    default:
                        break;
                }
            }
        };

        mBtnCommit.setOnClickListener(onClickListener);
    }

    private void tryToAlterPwd(){
        String old_pwd = mPwd1.getText().toString();
        String new_pwd1 = mPwd2.getText().toString();
        String new_pwd2 = mPwd3.getText().toString();

        // Checks run in order: mismatch first, then length below 6, so "abc12" typed twice fails
        // the length rule. The old password is sent without a local check.
        if(!new_pwd1.equals(new_pwd2)){
            Toast.makeText(this,"新密码两次输入不一样，请重新设置",Toast.LENGTH_SHORT).show();
        }else if(new_pwd1.length()<6){
            Toast.makeText(this,"密码长度不能长度小于 6 位",Toast.LENGTH_SHORT).show();
        }else{
            sendMsgToServer(old_pwd,new_pwd1);
        }
    }

    private void sendMsgToServer(final String old_pwd,final String new_pwd){
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<NameValuePair> t_nameValuePair =  new ArrayList<NameValuePair>();
                    // The phone number is read from the shared login-state singleton when the
                    // thread runs, not when the button was tapped.
                    t_nameValuePair.add(new BasicNameValuePair("phone",UserInfoAndLoginState.getInstance().getPhone()));
                    t_nameValuePair.add(new BasicNameValuePair("opw",old_pwd));
                    t_nameValuePair.add(new BasicNameValuePair("pw",new_pwd));

                    HttpClient t_client = new DefaultHttpClient();
                    HttpPost t_httppost = new HttpPost("https://www.rental-app.example/app.php/Member/doModifyPassword");
                    t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                    HttpResponse t_response = t_client.execute(t_httppost);
                    BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
                    String result_str = HandleStringAndJson.getStringFromBufferReader(t_reader).toString();

                    Message t_msg = new Message();
                    t_msg.what = 77;
                    t_msg.obj = result_str;
                    // If the activity was destroyed meanwhile, mHandler is null here; the
                    // resulting exception is caught below and only printed, so no toast appears.
                    mHandler.sendMessage(t_msg);

                } catch (Exception e) {
                    // Network and read failures are only printed; no message is sent, so the user
                    // sees no feedback.
                    e.printStackTrace();
                }
            }
        });
        mThread.start();
    }

    private void initHandler(){
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 77:
                        handleAlterPwdResult((String)msg.obj);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void handleAlterPwdResult(String result){
        // The server reply is a JSON-encoded string, so its quotes are part of the compared text.
        if(result.equals("\"T_OK\"")){
            Toast.makeText(this,"修改密码成功，请重新登录",Toast.LENGTH_SHORT).show();
            UserInfoAndLoginState.getInstance().setIsLogin(false);
            // Login state is cleared before this screen finishes, and finishing before starting
            // the login screen keeps this screen off the back stack.
            finish();
            Intent intent = new Intent(this,ActivityLogin.class);
            startActivity(intent);
        }else if(result.equals("\"PHONE_PW_ERROR\"")){
            Toast.makeText(this,"旧密码不对，请重新输入",Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(this,"系统繁忙，请稍后重试",Toast.LENGTH_SHORT).show();
        }
    }
}
