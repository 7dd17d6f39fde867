/*
 * Lets the user drag an AMap map under a fixed centre marker to pick a point, looks up that
 * point's address, and returns its latitude, longitude and address. A car index from IntentHelper
 * "car_owner_specific_info", or from saved state, picks the car in
 * ActivityOwnerCarsList.mAllCarsItemList that sets the first camera position. Camera movement
 * clears the address. When movement stops, the centre is stored and an async reverse-geocode query
 * is sent, and onRegeocodeSearched fills mAddressName. Confirm works only once both the centre and
 * the address are present.
 */
package cn.velvania.amap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import appceo.base2.R;

import cn.velvania.commonutil.IntentHelper;
import cn.velvania.ownerandrenter.ActivityOwnerCarsList;
import cn.velvania.ownerandrenter.ItemOwnerCar;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

import info.hoang8f.widget.FButton;

/**
 * 车主：拖动地图，把中心图标对准车辆停放的位置，确认后返回经纬度和地址
 * 返回的String："lat"、"lng"、"addr"
 */
public class ActivitySetLocation extends Activity implements AMap.OnMapLoadedListener,
		AMap.OnCameraChangeListener, Animation.AnimationListener,
		GeocodeSearch.OnGeocodeSearchListener {
	private static final String LOG_TAG = "ActivitySetLocation";
	private static final String POSITION = "position";

	private MapView mMapView;
	private AMap mAmap;
	private UiSettings mUiSettings;
	private Animation mCenterAnimation;
	private ImageView mCenterImageView;
	private TextView mAddressText;
	private FButton mBtnConfirm;
	private GeocodeSearch mGeocoderSearch;

	/**
	 * Index into ActivityOwnerCarsList.mAllCarsItemList; it stays 0 if neither IntentHelper nor
	 * saved state supplies one.
	 */
	private int mPosition;
	private LatLng mCenterLatLng;
	private String mAddressName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_set_location);
		mMapView = (MapView) findViewById(R.id.setlocation_map);
		// The MapView needs onCreate with the saved state before getMap is used, and the
		// activity's other lifecycle methods are forwarded to it as well.
		mMapView.onCreate(savedInstanceState);

		Object positionObject = IntentHelper.getObjectForKey("car_owner_specific_info");
		if (null != positionObject)
			mPosition = (Integer) positionObject;
		// A saved index, when present, replaces the one from IntentHelper.
		tryToRecoverData(savedInstanceState);

		mCenterAnimation = AnimationUtils.loadAnimation(this, R.anim.amap_center_bounds);
		mCenterImageView = (ImageView) findViewById(R.id.setlocation_center_image);
		mAddressText = (TextView) findViewById(R.id.setlocation_address);
		mBtnConfirm = (FButton) findViewById(R.id.setlocation_confirm);
		mBtnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnLocation();
			}
		});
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
		// The map and its UiSettings are fetched together once, so mUiSettings is set whenever
		// mAmap is.
		if (mAmap == null) {
			mAmap = mMapView.getMap();
			mUiSettings = mAmap.getUiSettings();
		}
		mGeocoderSearch = new GeocodeSearch(this);
		mGeocoderSearch.setOnGeocodeSearchListener(this);
		// Tilt is disabled to keep the view top-down; the scale bar and zoom buttons are shown.
		mUiSettings.setTiltGesturesEnabled(false);
		mUiSettings.setScaleControlsEnabled(true);
		mUiSettings.setZoomControlsEnabled(true);

		mAmap.setOnMapLoadedListener(this);
		mAmap.setOnCameraChangeListener(this);
		mCenterAnimation.setAnimationListener(this);

		// 地图先对准车辆原来的位置，没有时用上次定位的位置
		mAmap.moveCamera(CameraUpdateFactory.changeLatLng(getCarLatLng()));
	}

	private LatLng getCarLatLng() {
		// The list must already hold an entry at mPosition; this get is outside the try.
		ItemOwnerCar t_item = ActivityOwnerCarsList.mAllCarsItemList.get(mPosition);
		try {
			return new LatLng(Double.parseDouble(t_item.getLat()), Double.parseDouble(t_item.getLng()));
		} catch (Exception e) {
			Log.e(LOG_TAG, "car has no lat/lng, use the saved gps position");
			SharedPreferences sharedPreferences = getSharedPreferences("GPS_PREFRENCE", Context.MODE_PRIVATE);
			String geoLng = sharedPreferences.getString("LONGITUDE", "114.0623080000");
			String geoLat = sharedPreferences.getString("LATITUDE", "22.5419024337");
			return new LatLng(Double.parseDouble(geoLat), Double.parseDouble(geoLng));
		}
	}

	private void returnLocation() {
		// mAddressName is null while the camera moves and until a lookup succeeds, so a moved map
		// cannot return the address of the old centre.
		if (null == mCenterLatLng || null == mAddressName) {
			Toast.makeText(ActivitySetLocation.this, "正在获取地址，请稍候", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent t_intent = new Intent();
		// Coordinates go back as String.valueOf text of the doubles, not as numbers.
		t_intent.putExtra("lat", String.valueOf(mCenterLatLng.latitude));
		t_intent.putExtra("lng", String.valueOf(mCenterLatLng.longitude));
		t_intent.putExtra("addr", mAddressName);
		setResult(RESULT_OK, t_intent);
		finish();
	}

	/**
	 * 逆地理编码：中心点 -> 地址
	 */
	private void getAddress(LatLonPoint latLonPoint) {
		// 200 is the search radius in metres, with coordinates given in the AMap system.
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);
		mGeocoderSearch.getFromLocationAsyn(query);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}

	@Override
	public void onMapLoaded() {
		// Once the map is loaded, the marker bounces and the camera zooms to level 16.
		mCenterImageView.startAnimation(mCenterAnimation);
		mAmap.moveCamera(CameraUpdateFactory.zoomTo(16));
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		// 地图还在移动，原来的地址已不对
		mAddressName = null;
	}

	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		mCenterImageView.startAnimation(mCenterAnimation);
		// target is the map point at the screen centre, where the marker image sits.
		mCenterLatLng = cameraPosition.target;
		mAddressText.setText("正在获取地址...");
		getAddress(new LatLonPoint(mCenterLatLng.latitude, mCenterLatLng.longitude));
	}

	@Override
	public void onAnimationStart(Animation animation) {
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
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// On success with no formatted address, mAddressName stays null, so confirm remains
		// blocked until the map is moved again.
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				mAddressName = result.getRegeocodeAddress().getFormatAddress();
				mAddressText.setText("交车地点:" + mAddressName);
			} else {
				mAddressText.setText("无法获取该位置的地址，请移动地图重试");
			}
		} else if (rCode != 27 && rCode != 32) {
			// Codes 27 and 32 show no toast; any other code shows the error text followed by the
			// code.
			Toast.makeText(this, getString(R.string.error_other) + rCode, Toast.LENGTH_SHORT).show();
		}
	}
}
