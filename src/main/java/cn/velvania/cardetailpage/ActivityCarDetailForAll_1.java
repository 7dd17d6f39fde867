/*
 * Declares the same fields and constants as ActivityCarDetailForAll, but its onCreate only calls
 * the superclass. It therefore sets no layout, reads no car data and starts no request.
 */
package cn.velvania.cardetailpage;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.daimajia.slider.library.SliderLayout;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityCarDetailForAll_1 extends Activity {

    private Map<String, String> mImgUrlMap;
    private String[] mKeyStringArr;
    /**
     * Unlike the main detail page, this slider field is typed as the daimajia SliderLayout rather
     * than as a LinearLayout.
     */
    private SliderLayout mSliderLayout;

    private JSONObject mJsonObject;
    private ArrayList<String> mUnRentaleDayArrList;
    private JSONArray mUnRentableTimeJsonArray;
    private Handler mHandler;

    private static final String OUR_PHONE_NUMBER = "4000000000";
    private static final String LOG_TAG = "ActivityCarDetailPage";
    private static final String JSON_DATA = "json_data";

    public static final String UNRENTAL_LIST_EMPTY = "******";


    @Override
    protected void onCreate(Bundle saveInstanceState) {

        super.onCreate(saveInstanceState);

    }
}
