/*
 * Shows the detail page for one car, whose JSON arrives through IntentHelper or, after recreation,
 * from the saved instance state. onCreate starts a background thread that posts the car id to the
 * server and asks for the days the car is already rented. The result, or null on any failure,
 * comes back to the main thread as message 3 through mHandler. Only then is the page built: image
 * keys, image URLs, all views and listeners, the slider, and finally the list of unrentable days.
 * The buttons pass mJsonObject and that list to the location, rent-time and rental screens under
 * IntentHelper keys.
 */
package cn.velvania.cardetailpage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import appceo.base2.R;

import cn.velvania.alipay.ActivityRentalPage;
import cn.velvania.amap.ActRenterCheckLoc;
import cn.velvania.commonutil.CalendarUtil;
import cn.velvania.commonutil.HandleStringAndJson;
import cn.velvania.commonutil.IntentHelper;
import cn.velvania.commonutil.StaticCommonInfo;
import cn.velvania.commonutil.activitylist.ActivityPayLine1;
import cn.velvania.commonutil.activitylist.ActivityPayLine2;
import cn.velvania.imgslider.view.SliderPageListener;
import cn.velvania.imgslider.volley.RequestManager;
import cn.velvania.ownerandrenter.ActivitySubmitIdentity;
import cn.velvania.registerandlogin.ActivityLogin;
import cn.velvania.registerandlogin.UserInfoAndLoginState;

import info.hoang8f.widget.FButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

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

public class ActivityCarDetailForAll extends Activity {

    private LayoutInflater mInflater;
    private SliderPageListener mSliderPageListener;

    /**
     * Maps image key to relative image path. getAllImgUrl fills it only for keys whose app_pic is
     * non-empty, so it holds zero to six entries.
     */
    private Map<String, String> mImgUrlMap;
    /**
     * The six JSON keys looked up for car photos, in order. setValueofKeyStringArr sets it just
     * before getAllImgUrl reads it.
     */
    private String[] mKeyStringArr;
    private LinearLayout mSliderLayout;

    private JSONObject mJsonObject;
    /**
     * Day strings from the server, or the single UNRENTAL_LIST_EMPTY entry when no array came
     * back. It is null until the handler message arrives.
     */
    private ArrayList<String> mUnRentaleDayArrList;
    private JSONArray mUnRentableTimeJsonArray;
    /**
     * Receives the worker thread's result on the main thread. onDestroy sets it to null so that a
     * late result is dropped.
     */
    private Handler mHandler;

    private static final String OUR_PHONE_NUMBER = "4000000000";
    private static final String LOG_TAG = "ActivityCarDetailPage";
    private static final String JSON_DATA = "json_data";

    /**
     * Put alone into the unrentable-day list when no array came back, so in that case the list is
     * not empty.
     */
    public static final String UNRENTAL_LIST_EMPTY = "******";


    @Override
    protected void onCreate(Bundle saveInstanceState) {

        super.onCreate(saveInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_cardetail_forall);
        // Registers this page with both pay-line registries; onBackPressed removes it from both
        // before finishing.
        ActivityPayLine1.addActivity(this);
        ActivityPayLine2.addActivity(this);

        RequestManager.init(this);
        mInflater = LayoutInflater.from(this);
        mSliderPageListener = new SliderPageListener(true, mInflater, 2000);
        mImgUrlMap = new HashMap<String, String>();

        mJsonObject = (JSONObject)IntentHelper.getObjectForKey("intent_car_info_json");

        // Must run before getUnRentableTime, whose thread reads car_id from mJsonObject.
        tryToRecoverData(saveInstanceState);
        initHandler();
        getUnRentableTime();
    }

    @Override
    public void onBackPressed() {

        ActivityPayLine1.removeActivity(this);
        ActivityPayLine2.removeActivity(this);
        finish();
    }

    private void tryToRecoverData(Bundle savedInstanceState) {

        // Only after recreation: the saved JSON text replaces the IntentHelper object. If parsing
        // fails, the object from IntentHelper stays.
        if (savedInstanceState != null) {

            String json_data = savedInstanceState.getString(JSON_DATA);
            try {

                mJsonObject = new JSONObject(json_data);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the car JSON as text so that tryToRecoverData can rebuild it when the activity is
        // recreated.
        outState.putString(JSON_DATA, mJsonObject.toString());
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        if (mHandler != null) {

            // Drops a pending result message so that afterGetUnRentDayDone never runs on a
            // destroyed activity.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        // The slider exists only once the page was built (afterGetUnRentDayDone).
        if (mSliderLayout != null) {

            mSliderPageListener.releaseAllRes();
        }
    }

    /**
     * Runs on the main thread once the request ends. The order matters: the key array must exist
     * before getAllImgUrl, and initAllView assigns mSliderLayout before initSliderView adds to it.
     * The click listeners set in initAllView can fire only after this method returns, and by then
     * the last line has set mUnRentaleDayArrList.
     */
    private void afterGetUnRentDayDone() {

        setValueofKeyStringArr();
        getAllImgUrl();
        initAllView();
        initSliderView(mImgUrlMap);
        getUnRentableTimeFromJsonObject(mUnRentableTimeJsonArray);
    }

    private void initAllView() {

        mSliderLayout = (LinearLayout) findViewById(R.id.car_detail_slider);

        TextView mCarBrandText = (TextView) findViewById(R.id.car_detail_car_brandandnum);
        RelativeLayout mImgRecommand = (RelativeLayout)findViewById(R.id.car_detail_recommand);

        TextView mPriceDay = (TextView) findViewById(R.id.car_detail_day_price);
        TextView mPriceHour = (TextView) findViewById(R.id.car_detail_hour_price);
        TextView mPriceWeek = (TextView) findViewById(R.id.car_detail_week_price);

        TextView mLocationText = (TextView) findViewById(R.id.car_detail_location_text);
        Button mFBtnCallService = (Button)findViewById(R.id.car_detail_call_service);
        Button mBtnCarLocation = (Button) findViewById(R.id.car_detail_car_location);
        Button mFBtnCarRentTime = (Button) findViewById(R.id.car_detail_check_rentabletime);

        TextView mIsAuto = (TextView) findViewById(R.id.car_detail_isauto);
        TextView mCapacity = (TextView) findViewById(R.id.car_detail_capacity);
        TextView mMilege = (TextView) findViewById(R.id.car_detail_mileage);
        TextView mCarAge = (TextView) findViewById(R.id.car_detail_carage);

        TextView mHasGps = (TextView) findViewById(R.id.car_detail_gps);
        TextView mHasMap3 = (TextView) findViewById(R.id.car_detail_mp3);
        TextView mLoad = (TextView) findViewById(R.id.car_detail_load);

        TextView mOwnerName = (TextView) findViewById(R.id.car_detail_ownername);
        TextView mAcceptRate = (TextView) findViewById(R.id.car_detail_acceptrate);
        TextView mActionTime = (TextView) findViewById(R.id.car_detail_actiontime);

        TextView mDescript = (TextView) findViewById(R.id.car_detail_descript);
        TextView mMustKnown = (TextView) findViewById(R.id.car_detail_mustknown);

        FButton mFBtnRentTheCar = (FButton) findViewById(R.id.btn_rent_the_car);

        View.OnClickListener btnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (v.getId()) {

                    case R.id.car_detail_car_location:

                        // The location screen reads the car JSON back under this same key.
                        IntentHelper.addObjectForKey("intent_car_info_json", mJsonObject);
                        Intent t_intent_1 = new Intent(ActivityCarDetailForAll.this, ActRenterCheckLoc.class);
                        startActivity(t_intent_1);
                        break;
                    case R.id.car_detail_check_rentabletime:

                        // Passes the current list, which may be the single sentinel entry.
                        IntentHelper.addObjectForKey("intent_car_rentable_time_arrlist", mUnRentaleDayArrList);
                        Intent t_intent_4 = new Intent(ActivityCarDetailForAll.this, ActivityCheckRentTime.class);
                        startActivity(t_intent_4);
                        break;
                    case R.id.btn_rent_the_car:

                        // There are three outcomes. Logged in with rent status "1" opens the
                        // rental page. Logged in with any other status shows a toast and opens
                        // identity submission. Not logged in opens the login page.
                        if (UserInfoAndLoginState.getInstance().getIsLogin()) {

                            if (UserInfoAndLoginState.getInstance().getRent_status().equals("1")) {

                                IntentHelper.addObjectForKey("intent_car_info_json", mJsonObject);
                                IntentHelper.addObjectForKey("intent_car_rentable_time_arrlist", mUnRentaleDayArrList);
                                Intent t_intent_2 = new Intent(ActivityCarDetailForAll.this, ActivityRentalPage.class);
                                startActivity(t_intent_2);
                            } else {

                                Toast.makeText(ActivityCarDetailForAll.this, "对不起，您的租客认证未通过，请先进行认证", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ActivityCarDetailForAll.this, ActivitySubmitIdentity.class);
                                startActivity(intent);
                            }
                        } else {

                            Intent t_intent = new Intent(ActivityCarDetailForAll.this, ActivityLogin.class);
                            startActivity(t_intent);
                        }


                        break;
                    case R.id.car_detail_call_service:

                        // ACTION_DIAL opens the dialer with the number filled in; it does not
                        // place the call itself.
                        Intent t_intent_3 = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + OUR_PHONE_NUMBER));
                        startActivity(t_intent_3);

                        break;
                }
            }
        };

        mBtnCarLocation.setOnClickListener(btnClickListener);
        mFBtnCarRentTime.setOnClickListener(btnClickListener);
        mFBtnRentTheCar.setOnClickListener(btnClickListener);
        mFBtnCallService.setOnClickListener(btnClickListener);

        // Only the value "1" shows the recommended badge.
        String isRecommand = HandleStringAndJson.getJsonString(mJsonObject, "position");
        if(isRecommand.equals("1")){
            mImgRecommand.setVisibility(View.VISIBLE);
        }

        // Any missing key throws here and skips every remaining field below it, so those views
        // keep their layout defaults.
        try {

            String key_str = mJsonObject.getString("formattedAddress");
            // Strips the province-plus-city prefix from the full address, so the location line
            // shows only the rest of it.
            String value_str = key_str.replace(mJsonObject.getString("province") + mJsonObject.getString("city"), "");
            // Addresses containing any of three named districts get one suffix after the plate
            // number, and all others get a different one.
            if(key_str.contains("罗湖") || key_str.contains("福田") || key_str.contains("南山")){

                mCarBrandText.setText(mJsonObject.getString("brand") + "(" + mJsonObject.getString("licence_pro") + mJsonObject.getString("licence_code") +
                        " 送车上门)");

            }else {

                mCarBrandText.setText(mJsonObject.getString("brand") + "(" + mJsonObject.getString("licence_pro") + mJsonObject.getString("licence_code") +
                        "***)");
            }

            float day_price = Float.parseFloat(mJsonObject.getString("price_day"));
            // Hour and week prices come from the day price: a price_day of "200" gives an hour
            // price of 25.00 and a week price of 1200. The day and week prices are shown cut down
            // to integers.
            float hour_price = day_price / 8.0f;
            float week_price = day_price * 6;


            // The pattern ".00" keeps two decimals but no leading zero, so a day price of 4 gives
            // an hour price of ".50".
            DecimalFormat decimalFormat = new DecimalFormat(".00");

            String hour_price_str = decimalFormat.format(hour_price);
            mPriceDay.setText("" + (int)day_price);
            mPriceHour.setText(hour_price_str);
            mPriceWeek.setText("" + (int)week_price);

            mLocationText.setText(value_str + " >");

            if (mJsonObject.getString("gearbox").equals("1")) {
                mIsAuto.setText("档位：自动档");
            } else {
                mIsAuto.setText("档位：手动档");
            }

            key_str = mJsonObject.getString("capacity");
            value_str = StaticCommonInfo.getInstance().getDisplaceMentValue(key_str);
            mCapacity.setText("排量：" + value_str);

            key_str = mJsonObject.getString("road_life");
            value_str = StaticCommonInfo.getInstance().getMileageValue(key_str);
            mMilege.setText("里程" + value_str);
            mCarAge.setText("车龄" + CalendarUtil.getCarAgeString(mJsonObject.getString("reg_time")));

            value_str = mJsonObject.getString("extra_config");

            // extra_config 0 means neither device, 1 the navigator only, 2 the MP3 input only, and
            // any other value both.
            if (value_str.equals("0")) {
                mHasGps.setText("无导航仪");
                mHasMap3.setText("无外接MP3");
            } else if (value_str.equals("1")) {
                mHasGps.setText("有导航仪");
                mHasMap3.setText("无外接mp3");
            } else if (value_str.equals("2")) {
                mHasGps.setText("无导航仪");
                mHasMap3.setText("有外接mp3");
            } else {

                mHasGps.setText("有导航仪");
                mHasMap3.setText("有外接mp3");
            }

            key_str = mJsonObject.getString("load");
            value_str = StaticCommonInfo.getInstance().getSeatCountValue(key_str);
            mLoad.setText("可载人数：" + value_str);

            mOwnerName.setText(mJsonObject.getString("real_name"));
            mAcceptRate.setText("接单率98%");
            mActionTime.setText("");

            mDescript.setText(mJsonObject.getString("description"));
            mMustKnown.setText(mJsonObject.getString("get_explain"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initSliderView(Map<String, String> imgUrlMap) {

        JSONArray advertiseArray = new JSONArray();
        JSONObject jsonObject;
        int counter = 0;
        try {

            // the slider shows at most four images
            for (String key : imgUrlMap.keySet()) {

                jsonObject = new JSONObject();
                // HashMap iteration order is unspecified, so which images are chosen, and their
                // order, does not follow mKeyStringArr.
                jsonObject.put("head_img", "http://www.carrental.example" + mImgUrlMap.get(key));
                advertiseArray.put(jsonObject);

                // The pre-increment counts the image just added, so the loop stops after the
                // fourth.
                if(4 == ++counter){

                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mSliderLayout.addView(mSliderPageListener.initView(advertiseArray));
    }

    private void setValueofKeyStringArr() {

        mKeyStringArr = new String[6];
        mKeyStringArr[0] = "rbe_pic";
        mKeyStringArr[1] = "lba_pic";
        mKeyStringArr[2] = "side_pic";
        mKeyStringArr[3] = "inner_pic";
        mKeyStringArr[4] = "front_pic";
        mKeyStringArr[5] = "back_pic";

    }

    private void getAllImgUrl() {

        // A key whose value is missing or is not an object throws JSONException. That is logged,
        // the key is skipped and the loop goes on to the next key.
        for (int i = 0; i < mKeyStringArr.length; i++) {

            try {

                JSONObject t_object_1 = mJsonObject.getJSONObject(mKeyStringArr[i]);

                String t_str = t_object_1.getString("app_pic");

                // An empty app_pic means no photo for this slot, so it is logged and left out of
                // the map.
                if (t_str.length() > 0) {

                    mImgUrlMap.put(mKeyStringArr[i], t_object_1.getString("app_pic"));
                } else {

                    Log.e(LOG_TAG, "no this image, imge type = " + mKeyStringArr[i]);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initHandler() {

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {

                    // 3 is the only message the worker thread sends; its obj is the JSONArray or
                    // null.
                    case 3:

                        mUnRentableTimeJsonArray = (JSONArray)msg.obj;
                        afterGetUnRentDayDone();
                        break;
                    default:

                        break;
                }
            }
        };
    }

    private void getUnRentableTimeFromJsonObject(JSONArray jsonArray) {

        mUnRentaleDayArrList = new ArrayList<String>();
        // A null array means the request failed or got a non-200 status. An empty array leaves the
        // list empty, without the sentinel.
        if (jsonArray != null) {

            Log.e(LOG_TAG, "jsonArray.size = " + jsonArray.length());
            Log.e(LOG_TAG, "jsonArray = " + jsonArray.toString());

            for (int index = 0; index < jsonArray.length(); index++) {
                try {

                    mUnRentaleDayArrList.add((String) jsonArray.get(index));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {

            mUnRentaleDayArrList.add(UNRENTAL_LIST_EMPTY);
        }
    }

    private void getUnRentableTime() {

        Thread t_thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Stays null on any exception or non-200 status, so the handler still gets a
                // message and the page is built either way.
                JSONArray t_jsonArray = null;
                try {

                    ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
                    // Reads car_id here on the worker thread, so mJsonObject must already be set
                    // by onCreate.
                    t_nameValuePair.add(new BasicNameValuePair("car_id", mJsonObject.getString("car_id")));

                    HttpClient t_client = new DefaultHttpClient();
                    HttpPost t_httppost = new HttpPost("http://www.carrental.example/app.php/Car/doGetRentedDays");
                    t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));

                    HttpResponse t_response = t_client.execute(t_httppost);
                    if (200 == t_response.getStatusLine().getStatusCode()) {

                        InputStreamReader t_inReader = new InputStreamReader(t_response.getEntity().getContent());
                        BufferedReader t_bReader = new BufferedReader(t_inReader);

                        String t_jsonStr = HandleStringAndJson.getStringFromBufferReader(t_bReader).toString();

                        t_jsonArray = new JSONArray(t_jsonStr);

                    } else {

                        Log.e(LOG_TAG, "error in loadCarsListJsonData(), result code = " + t_response.getStatusLine().getStatusCode());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Message t_msg = new Message();
                t_msg.what = 3;
                t_msg.obj = t_jsonArray;

                // Copied to a local so that onDestroy setting the field to null between the check
                // and the send cannot cause a NullPointerException.
                Handler t_handler = mHandler;
                if (t_handler != null) {


                    t_handler.sendMessage(t_msg);
                }
            }
        });

        t_thread.start();
    }
}
