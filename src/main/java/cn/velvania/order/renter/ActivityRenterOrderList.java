/*
 * Shows the logged-in renter's orders, filtered by one of five status tabs. Picking a tab records
 * the tab index and starts loadOrderInfo. That method posts the member credentials and a status
 * code on a background thread, then sends the raw reply to the handler with what set to 55 plus
 * the tab index. On the main thread, handleResult drops replies for tabs no longer selected,
 * empties the adapter, and then shows a toast or fills the list. onResume reloads the selected tab
 * each time the screen returns. Tapping a row stores that order for ActivityOrderRenterModel and
 * opens it.
 */
package cn.velvania.order.renter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import appceo.base2.R;

import cn.velvania.commonutil.HandleStringAndJson;
import cn.velvania.commonutil.IntentHelper;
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

public class ActivityRenterOrderList extends Activity {
    private final String LOG_TAG = "ActivityRenterOrderList";
    private final int TYPE_WAITPAY = 0;
    private final int TYPE_GETCAR = 1;
    private final int TYPE_RETURNED = 2;
    private final int TYPE_FINISHED = 3;
    private final int TYPE_CANCELED = 4;
    /**
     * Holds the selected tab index, 0 to 4, matching the TYPE_ constants. It keeps its value
     * across onResume, so returning to the screen reloads the same tab.
     */
    private int mSelectedType = 0;

    /**
     * Server status codes sent with each request: PROC1 for TYPE_WAITPAY, through PROC5 for
     * TYPE_CANCELED.
     */
    private final String PROC1 = "PROC1";
    private final String PROC2 = "PROC2";
    private final String PROC3 = "PROC3";
    private final String PROC4 = "PROC4";
    private final String PROC5 = "PROC5";

    private ListView mListView;
    private AdapterRenterOrderList mAdapterRenterOrderList;
    private ArrayList<JSONObject> mOrderList;
    private JSONArray mJsonArray;
    /**
     * Being static, this one field is shared by every instance. Each onCreate replaces it, and
     * onDestroy sets it to null.
     */
    private static Handler mHandler;

    RadioButton mRbtnWaitPay;
    RadioButton mRbtnWaitGet;
    RadioButton mRbtnWaitRet;
    RadioButton mRbtnWaitFinish;
    RadioButton mRbtnWaitCancel;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_renterorder_list);
        // The handler must exist before initAll. initAll may check a radio button, which fires the
        // listener, and the listener starts a load whose thread sends to mHandler.
        initHandler();
        initAll();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAdapterRenterOrderList.stopRequestQueue();
        if (mHandler != null) {
            // Dropping queued replies stops handleResult from touching views after the activity is
            // gone.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs right after onCreate. If refreshOrderList checks a button that was not
        // already checked, the change listener starts a second load for the same tab. Both replies
        // pass the tab check, and each clears the adapter first, so rows are not doubled.
        refreshOrderList();
    }


    private void refreshOrderList() {
        switch (mSelectedType) {
            case TYPE_WAITPAY:
                loadOrderInfo(TYPE_WAITPAY);
                mRbtnWaitPay.setChecked(true);
                break;
            case TYPE_GETCAR:
                loadOrderInfo(TYPE_GETCAR);
                mRbtnWaitGet.setChecked(true);
                break;
            case TYPE_RETURNED:
                loadOrderInfo(TYPE_RETURNED);
                mRbtnWaitRet.setChecked(true);
                break;
            case TYPE_FINISHED:
                loadOrderInfo(TYPE_FINISHED);
                mRbtnWaitFinish.setChecked(true);
                break;
            case TYPE_CANCELED:
                loadOrderInfo(TYPE_CANCELED);
                mRbtnWaitCancel.setChecked(true);
                break;
            default:
                break;
        }
    }

    private void initAll() {
        mRbtnWaitPay = (RadioButton) findViewById(R.id.order_renter_waitpay);
        mRbtnWaitGet = (RadioButton) findViewById(R.id.order_renter_waitgetcar);
        mRbtnWaitRet = (RadioButton) findViewById(R.id.order_renter_waitreturn);
        mRbtnWaitFinish = (RadioButton) findViewById(R.id.order_renter_finished);
        mRbtnWaitCancel = (RadioButton) findViewById(R.id.order_renter_canceled);
        // A non-empty value under this key means the screen was opened from the rental page, which
        // makes it open on the waiting-for-pick-up tab.
        String comefromRentalPage = (String) IntentHelper.getObjectForKey("actrental_to_renter");
        mOrderList = new ArrayList<JSONObject>();
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.order_radiogroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.order_renter_waitpay:
                        mSelectedType = TYPE_WAITPAY;
                        loadOrderInfo(TYPE_WAITPAY);
                        break;
                    case R.id.order_renter_waitgetcar:
                        mSelectedType = TYPE_GETCAR;
                        loadOrderInfo(TYPE_GETCAR);
                        break;
                    case R.id.order_renter_waitreturn:
                        mSelectedType = TYPE_RETURNED;
                        loadOrderInfo(TYPE_RETURNED);
                        break;
                    case R.id.order_renter_finished:
                        mSelectedType = TYPE_FINISHED;
                        loadOrderInfo(TYPE_FINISHED);
                        break;
                    case R.id.order_renter_canceled:
                        mSelectedType = TYPE_CANCELED;
                        loadOrderInfo(TYPE_CANCELED);
                        break;
                    default:
                        break;
                }
            }
        });
        if (comefromRentalPage != null && !comefromRentalPage.equals("")) {
            // This runs before the adapter is created below. That order works because the load
            // only starts a thread, and its reply is handled on the main thread after initAll has
            // returned.
            mRbtnWaitGet.setChecked(true);
        }
        mListView = (ListView) findViewById(R.id.order_renter_listview);
        mAdapterRenterOrderList = new AdapterRenterOrderList(this);
        mListView.setAdapter(mAdapterRenterOrderList);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // Passes the tapped order's JSON to the detail screen under the key "order_info".
                IntentHelper.addObjectForKey("order_info", mAdapterRenterOrderList.getItem(index));
                Intent intent = new Intent(ActivityRenterOrderList.this, ActivityOrderRenterModel.class);
                startActivity(intent);
            }
        });
    }

    private void loadOrderInfo(final int orderType) {
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The message is created outside the try block so the catch can still send it. By
                // then what is already set, and obj is still null.
                Message t_msg = new Message();
                try {
                    String status_flag = "";
                    switch (orderType) {
                        case TYPE_WAITPAY:
                            // Each what value is 55 plus the tab index, and handleResult relies on
                            // that offset. For example, TYPE_RETURNED (2) gives what 57 and sends
                            // status PROC3.
                            t_msg.what = 55;
                            status_flag = PROC1;
                            break;
                        case TYPE_GETCAR:
                            t_msg.what = 56;
                            status_flag = PROC2;
                            break;
                        case TYPE_RETURNED:
                            t_msg.what = 57;
                            status_flag = PROC3;
                            break;
                        case TYPE_FINISHED:
                            t_msg.what = 58;
                            status_flag = PROC4;
                            break;
                        case TYPE_CANCELED:
                            t_msg.what = 59;
                            status_flag = PROC5;
                            break;
                        // An unknown type leaves what at 0 and the status empty. The handler
                        // ignores what 0.
                        default:
                            break;
                    }
                    ArrayList<NameValuePair> t_nameValuePair = new ArrayList<>();
                    t_nameValuePair.add(new BasicNameValuePair("memberId", UserInfoAndLoginState.getInstance().getId()));
                    t_nameValuePair.add(new BasicNameValuePair("epw", UserInfoAndLoginState.getInstance().getPassword()));
                    t_nameValuePair.add(new BasicNameValuePair("status", status_flag));
                    HttpClient t_client = new DefaultHttpClient();
                    HttpPost t_httppost = new HttpPost("https://www.carshare.example/app.php/Order/doGetMemberOrderList");
                    t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                    HttpResponse t_response = t_client.execute(t_httppost);
                    BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
                    // The whole reply body is sent as one string and parsed only on the main
                    // thread.
                    String result_str = HandleStringAndJson.getStringFromBufferReader(t_reader).toString();
                    t_msg.obj = result_str;
                    // After onDestroy, mHandler is null. This call then throws into the catch
                    // below, which rechecks the field and sends nothing.
                    mHandler.sendMessage(t_msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    // 网络出错时也通知Handler（obj为null），以清空列表并提示用户
                    Handler t_handler = mHandler;
                    if (t_handler != null) {
                        t_handler.sendMessage(t_msg);
                    }
                }
            }
        });
        mThread.start();
    }

    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // obj is null when the request failed in the background thread.
                String result = (String) msg.obj;
                switch (msg.what) {
                    case 55:
                        handleResult(result, 55);
                        break;
                    case 56:
                        handleResult(result, 56);
                        break;
                    case 57:
                        handleResult(result, 57);
                        break;
                    case 58:
                        handleResult(result, 58);
                        break;
                    case 59:
                        handleResult(result, 59);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void handleResult(String result, int type) {
        // 不是当前显示类型的返回结果（用户已切换到其他类型），不处理
        if (type - 55 != mSelectedType) {
            return;
        }
        // The adapter is cleared before every outcome. Errors and empty replies leave a blank
        // list, and a success never appends to the previous tab's rows.
        refreshListView();
        if (result == null) {
            Toast.makeText(this, "由于网络原因，加载订单失败，请稍后重试", Toast.LENGTH_SHORT).show();
        } else if (result.equals("\"NORESULT\"")) {
            Toast.makeText(this, "没有相关订单", Toast.LENGTH_SHORT).show();
        } else {
            try {
                // A successful reply is expected to be a JSON array of order objects. A
                // JSONException leaves the list empty and unclickable, and shows no toast.
                mJsonArray = new JSONArray(result);
                // mOrderList is reused across replies, so it is cleared to hold only this reply's
                // orders.
                mOrderList.clear();
                for (int index = 0; index < mJsonArray.length(); index++) {
                    mOrderList.add(mJsonArray.getJSONObject(index));
                }
                mAdapterRenterOrderList.addDataListToLast(mOrderList);
                mAdapterRenterOrderList.notifyDataSetChanged();
                // Clicks are enabled again only after the list has been filled from a parsed
                // reply.
                mListView.setClickable(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void refreshListView() {
        // Rows stay unclickable while the list is empty or being refilled.
        mListView.setClickable(false);
        mAdapterRenterOrderList.removeAllItems();
        mAdapterRenterOrderList.notifyDataSetChanged();
    }

}
