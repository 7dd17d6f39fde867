/*
 * Shows an owner's car on an AMap map at the position the server reports for it. onCreate picks
 * the car from ActivityOwnerCarsList.mAllCarsItemList by an index taken from IntentHelper or the
 * saved state, then starts a background POST for the car's position while the map is being set up.
 * The reply comes back through mHandler on the main thread, where handleResult turns it into a
 * marker, a camera pan and an asynchronous reverse-geocode request. The answer to that request, in
 * onRegeocodeSearched, fills the address text, and the map view's lifecycle calls are forwarded
 * from the activity's own.
 */
package cn.velvania.ownerandrenter;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import appceo.base2.R;

import cn.velvania.commonutil.HandleStringAndJson;
import cn.velvania.commonutil.IntentHelper;
import cn.velvania.registerandlogin.UserInfoAndLoginState;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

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

/**
 * 车主：在地图上查看车辆当前的GPS位置
 */

public class ActivityOwnerCheckLoc extends Activity implements AMapLocationListener, AMap.OnMapLoadedListener,
        AMap.OnCameraChangeListener, Animation.AnimationListener, AMap.OnMapClickListener,
        GeocodeSearch.OnGeocodeSearchListener {
    private static final String LOG_TAG = "ActivityOwnerCheckLoc";
    /**
     * Car selected by mPosition; the worker thread reads its car id for the request.
     */
    private ItemOwnerCar mItemOwnerCar;
    /**
     * Built in initHandler with the no-argument Handler constructor, so it runs on the main
     * thread's looper; the worker thread only sends messages to it.
     */
    private Handler mHandler;
    /**
     * Index into ActivityOwnerCarsList.mAllCarsItemList; stays 0 when neither IntentHelper nor the
     * saved state supplies one.
     */
    private int mPosition;
    private static final String POSITION = "position";
    private MapView mMapView;
    private AMap mAmap;
    private UiSettings mUiSettings;
    private Animation mCenterAnimation;
    private ImageView mCenterImageView;
    private TextView mLocationText;
    /**
     * Created in initMap; its reverse-geocode answers arrive in onRegeocodeSearched.
     */
    private GeocodeSearch geocoderSearch;
    private String mAddressName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
        setContentView(R.layout.activity_ownercheck_location);
        mMapView = (MapView) findViewById(R.id.owner_check_map);
        // Must run before initMap calls getMap; the saved Bundle restores the map view's own
        // state.
        mMapView.onCreate(savedInstanceState);// 此方法必须重写
        initHandler();

        // Index left by the previous screen; a saved instance state, read next, takes priority
        // over it.
        Object positionObject = IntentHelper.getObjectForKey("car_owner_specific_info");
        if (null != positionObject)
            mPosition = (Integer) positionObject;

        // Must come before the list lookup so a recreated activity shows the same car.
        tryToRecoverData(savedInstanceState);

        mItemOwnerCar = ActivityOwnerCarsList.mAllCarsItemList.get(mPosition);
        // Started before the map exists, but the reply is handled on the main thread, which cannot
        // run the handler until onCreate returns, so mAmap and the views are set by then.
        getCarGpsLatLng();
        // Loaded before initMap because initMapListener attaches this activity as this animation's
        // listener.
        mCenterAnimation = AnimationUtils.loadAnimation(this,
                R.anim.amap_center_bounds);
        mCenterImageView = (ImageView) findViewById(R.id.owner_check_center_imgage);
        mLocationText = (TextView) findViewById(R.id.owner_check_location);
        initMap();
    }

    private void tryToRecoverData(Bundle savedInstanceState) {
        if (null != savedInstanceState) {
            mPosition = savedInstanceState.getInt(POSITION);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
        outState.putInt(POSITION, mPosition);
    }

    private void initMap() {
        // Only the first call fetches the map and its UI settings; the geocoder below is rebuilt
        // on every call.
        if (mAmap == null) {
            mAmap = mMapView.getMap();
            mUiSettings = mAmap.getUiSettings();
        }
        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(this);
        mAmap.setMyLocationRotateAngle(180);// 设置小蓝点的旋转角度
        mAmap.setMyLocationEnabled(true);
        mAmap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);// 设置定位的类型为定位模式

        // 设置是否有倾斜手势，默认true
        mUiSettings.setTiltGesturesEnabled(false);
        mUiSettings.setScaleControlsEnabled(true);// 设置地图默认的比例尺是否显示
        mUiSettings.setZoomControlsEnabled(true);// 设置地图默认的缩放按钮是否显示
        initMapListener();
    }

    private void initMapListener() {
        mAmap.setOnMapLoadedListener(this);
        mAmap.setOnCameraChangeListener(this);
        mAmap.setOnMapClickListener(this);
        mCenterAnimation.setAnimationListener(this);
    }

    /**
     * Places a fixed marker on the point, pans the camera there without changing the zoom, then
     * asks for the street address; x holds the latitude and y the longitude.
     */
    private void addMarkersToMap(LatLonPoint latLonPoint) {
        double x = latLonPoint.getLatitude();
        double y = latLonPoint.getLongitude();
        LatLng lng = new LatLng(x, y);
        // Anchor 0.5, 0.5 centres the icon on the point; defaultMarker takes a hue value for the
        // marker colour.
        MarkerOptions markerOption = new MarkerOptions()
                .anchor(0.5f, 0.5f)
                .position(lng)
                .icon(BitmapDescriptorFactory.defaultMarker(240.0f))
                .draggable(false)
                .period(50);

        mAmap.addMarker(markerOption);
        mAmap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude())));
        getAddress(latLonPoint);
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    /**
     * These location callbacks do nothing; the car's position comes only from the server reply in
     * handleResult.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onLocationChanged(AMapLocation aLocation) {
    }

    /**
     * Sets zoom level 16 once the map is ready; the later pan in addMarkersToMap keeps this zoom.
     */
    @Override
    public void onMapLoaded() {
        mCenterImageView.startAnimation(mCenterAnimation);
        mAmap.moveCamera(CameraUpdateFactory.zoomTo(16));
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    /**
     * Replays the centre-icon animation after every camera move, including the pan done by
     * addMarkersToMap.
     */
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        mCenterImageView.startAnimation(mCenterAnimation);
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Start and end set the same image, so the icon looks the same throughout the animation.
        mCenterImageView.setImageResource(R.drawable.amap_penguin);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        mCenterImageView.setImageResource(R.drawable.amap_penguin);
    }

    @Override
    public void onMapClick(LatLng latlng) {

    }

    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // 83 is the code getCarGpsLatLng puts on its message; any other code is
                    // ignored.
                    case 83:
                        String result = (String) msg.obj;
                        handleResult(result);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * The body is either a JSON-quoted status word or a JSON object with X and Y fields.
     */
    private void handleResult(String result) {
        Log.e(LOG_TAG, "+++ result = " + result);
        // The literals include the double quotes because the server sends the status as a JSON
        // string, not bare text.
        if (result.equals("\"GPS_NOT_SET\"")) {
            Toast.makeText(ActivityOwnerCheckLoc.this, "后台还没设置GPS信息，请及时提醒客服进行设置", Toast.LENGTH_SHORT).show();
        } else if (result.equals("\"GET_REALPOS_FAIL\"")) {
            Toast.makeText(ActivityOwnerCheckLoc.this, "由于网络原因，获取位置失败，请稍后重试", Toast.LENGTH_SHORT).show();
        } else {
            try {
                JSONObject jsonObject = new JSONObject(result);
                String x = HandleStringAndJson.getJsonString(jsonObject, "X");
                String y = HandleStringAndJson.getJsonString(jsonObject, "Y");
                // Y becomes the latitude and X the longitude: a body {"X":"116.4","Y":"39.9"}
                // gives latitude 39.9, longitude 116.4.
                LatLonPoint latLonPoint = new LatLonPoint(Double.parseDouble(y), Double.parseDouble(x));
                addMarkersToMap(latLonPoint);
            } catch (JSONException e1) {
                Log.e(LOG_TAG, "+++ get car gps latlng error");
                e1.printStackTrace();
            }
        }
    }

    /**
     * 从服务器获取车辆的GPS位置
     */
    private void getCarGpsLatLng() {
        // Network I/O runs off the main thread; the whole response body goes to mHandler as a
        // String under code 83.
        Thread mThread = new Thread(new Runnable() {
            public void run() {
                try {
                    /** 添加雇主ID */
                    ArrayList<NameValuePair> t_nameValuePair = new ArrayList<>();
                    // Form fields are the logged-in user's id and password from
                    // UserInfoAndLoginState plus the selected car's id.
                    t_nameValuePair.add(new BasicNameValuePair("owner_id", UserInfoAndLoginState.getInstance().getId()));
                    t_nameValuePair.add(new BasicNameValuePair("epw", UserInfoAndLoginState.getInstance().getPassword()));
                    t_nameValuePair.add(new BasicNameValuePair("carId", mItemOwnerCar.getCar_id()));

                    HttpClient t_client = new DefaultHttpClient();
                    HttpPost t_httppost = new HttpPost("https://www.rental-service.example/app.php/Car/doGetRealPosition");
                    t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                    HttpResponse t_response = t_client.execute(t_httppost);
                    BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
                    String result_str = HandleStringAndJson.getStringFromBufferReader(t_reader).toString();

                    Message t_msg = new Message();
                    t_msg.what = 83;
                    t_msg.obj = result_str;
                    mHandler.sendMessage(t_msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        mThread.start();
    }

    /**
     * 响应逆地理编码
     */
    public void getAddress(final LatLonPoint latLonPoint) {
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
                GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
        // The answer arrives later in onRegeocodeSearched on this activity.
        geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
    }

    /**
     * 地址或经纬度➡为坐标点
     */
    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {

    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // Code 0 is success; the text changes only when the result, its address and the formatted
        // address are all present, with 附近 appended.
        if (rCode == 0) {
            if (result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {
                mAddressName = result.getRegeocodeAddress().getFormatAddress()+"附近";
                mLocationText.setText(mAddressName);
            }
        } else if (rCode != 27 && rCode != 32) {
            Toast.makeText(this,
                    getString(R.string.error_other) + rCode,
                    Toast.LENGTH_SHORT).show();
        }
    }

}
