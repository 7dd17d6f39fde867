/*
 * Shows a photo grid and a submit button without a title bar, and creates a static handler before
 * the views are wired. getPhoto and submitPhoto each start a thread that posts a form, reads the
 * reply body into a string, and sends the handler a message whose what is 14 and which carries no
 * data. The handler's switch has only a default branch, so it takes no action for any message, 14
 * included. onDestroy removes pending messages and clears the handler.
 */
package cn.velvania.order.renter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.TextView;

import appceo.base2.R;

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
import org.json.JSONObject;

public class ActivityTakeCarPhoto extends Activity {
    private JSONObject mJsonObject;
    private final String LOG_TAG = "JsonActivity";
    private GridView mGridView;
    private FButton mBtnAdd;
    private FButton mBtnSubmit;
    private TextView mTitleText;
    /**
     * Being static, this one handler is shared by all instances. Each onCreate replaces it, and
     * onDestroy sets it to null.
     */
    private static Handler mHandler;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_take_sure_photo);
        // The handler is created before the views and listeners so it exists before any request
        // can start.
        initHandler();
        initAll();

    }

    private void tryToRecoverData(Bundle savedInstanceState) {

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // Removes queued messages so none are handled after the activity is destroyed. Nulling
            // the field then releases this handler.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    private void initAll() {
        mGridView = (GridView) findViewById(R.id.photo_insure_grid);
        mBtnSubmit = (FButton) findViewById(R.id.photo_insure_submit);
        // Buttons are meant to share one listener that branches on the clicked view's id.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                }
            }
        };
        mBtnSubmit.setOnClickListener(onClickListener);
    }

    private void getPhoto() {
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<NameValuePair> t_nameValuePair = new ArrayList<>();
                    t_nameValuePair.add(new BasicNameValuePair("phone", null));
                    HttpClient t_client = new DefaultHttpClient();
                    HttpPost t_httppost = new HttpPost("http://www.carshare.example/app.php/Car/doGetRentedDays");
                    t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                    // The request runs on a background thread because it blocks until the server
                    // replies.
                    HttpResponse t_response = t_client.execute(t_httppost);
                    BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
                    // The reply is read to the end as one string, but only the message code is
                    // reported to the handler.
                    String result_str = HandleStringAndJson.getStringFromBufferReader(t_reader).toString();
                    Message t_msg = new Message();
                    t_msg.what = 14;
                    // If onDestroy has already cleared mHandler, this call throws. The catch below
                    // prints the stack trace and nothing else happens.
                    mHandler.sendMessage(t_msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mThread.start();
    }

    /**
     * Sends the same request and the same message code as getPhoto.
     */
    private void submitPhoto() {
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<NameValuePair> t_nameValuePair = new ArrayList<>();
                    t_nameValuePair.add(new BasicNameValuePair("phone", null));
                    HttpClient t_client = new DefaultHttpClient();
                    HttpPost t_httppost = new HttpPost("http://www.carshare.example/app.php/Car/doGetRentedDays");
                    t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                    HttpResponse t_response = t_client.execute(t_httppost);
                    BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
                    String result_str = HandleStringAndJson.getStringFromBufferReader(t_reader).toString();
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

    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                switch (what) {
                    default: {
                        break;
                    }
                }
            }
        };
    }
}
