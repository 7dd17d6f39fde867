/*
 * Shows one car's position as a marker on an AMap map and lets the user pan the camera to their
 * own network location fix. The car record is a JSONObject with string "lat" and "lng" fields. It
 * is taken from IntentHelper under "intent_car_info_json" or, after recreation, rebuilt from the
 * string saved in onSaveInstanceState. onCreate builds the map, listeners and marker in that order
 * and then starts location updates, whose latest fix the locate button reads. The center image
 * replays its animation after the map loads and after every camera move.
 */
package cn.velvania.amap;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import appceo.base2.R;

import cn.velvania.commonutil.IntentHelper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.OnCameraChangeListener;
import com.amap.api.maps.AMap.OnMapClickListener;
import com.amap.api.maps.AMap.OnMapLoadedListener;
import com.amap.api.maps.AMap.OnMarkerClickListener;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import org.json.JSONException;
import org.json.JSONObject;

public class ActRenterCheckLoc extends Activity implements
																				AMapLocationListener,
																				OnMarkerClickListener, OnMapLoadedListener,
																				OnCameraChangeListener, AnimationListener, OnClickListener,
																				OnMapClickListener
{

	private final static String LOG_TAG = "ActRenterCheckLoc";
	/**
	 * Bundle key under which onSaveInstanceState stores the car JSON as text and tryToRecoverData
	 * reads it back.
	 */
	private final static String JSON_DATA = "json_data";

	private ImageView mCenterImageView;
	private Animation mCenterAnimation;
	private Marker mCurrentMarker;
	private MapView mMapView;
	private AMap mAmap;
	private UiSettings mUiSettings;
	private LocationManagerProxy mLocationManager;
	private ImageView mLocateImgView;
	/**
	 * Latest non-null fix from onLocationChanged(AMapLocation); the locate button reads it.
	 */
	private AMapLocation mAmapLocation;
	/**
	 * Car record; addMarkersToMap reads "lat" and "lng" from it, and onSaveInstanceState calls
	 * toString on it, so it must be non-null by then.
	 */
	private JSONObject mJsonObject;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_rentercheck_location);
		mMapView = (MapView) findViewById(R.id.amap_main_map);
		// The MapView gets the saved state before initMap calls getMap on it.
		mMapView.onCreate(savedInstanceState);
		mJsonObject = (JSONObject) IntentHelper.getObjectForKey("intent_car_info_json");
		// On recreation the saved copy replaces the IntentHelper value; if parsing throws, the
		// exception is printed and the IntentHelper value stays.
		tryToRecoverData(savedInstanceState);
		mCenterAnimation = AnimationUtils.loadAnimation(this, R.anim.amap_center_bounds);
		mCenterImageView = (ImageView) findViewById(R.id.amap_center_marker);
		mLocateImgView = (ImageView) findViewById(R.id.amap_locate);
		// Must run after mCenterAnimation and mLocateImgView are assigned, because initMapListener
		// attaches listeners to both and would hit a null reference otherwise.
		initMap();
		// fixes for the locate button; removed in onDestroy
		mLocationManager = LocationManagerProxy.getInstance(this);
		// Network provider with a 2000 ms minimum interval and a 10 m minimum distance; fixes
		// arrive in onLocationChanged(AMapLocation).
		mLocationManager.requestLocationUpdates(LocationProviderProxy.AMapNetwork, 2000, 10, this);
	}

	private void tryToRecoverData(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			String json_data = savedInstanceState.getString(JSON_DATA);
			try
			{
				mJsonObject = new JSONObject(json_data);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
		outState.putString(JSON_DATA, mJsonObject.toString());
	}

	private void initMap()
	{
		// getMap and getUiSettings run only while mAmap is null, so repeated calls reuse the same
		// map objects.
		if (mAmap == null)
		{
			mAmap = mMapView.getMap();
			mUiSettings = mAmap.getUiSettings();
		}
		mAmap.setMyLocationRotateAngle(180);
		mAmap.setMyLocationEnabled(true);
		mAmap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
		mUiSettings.setTiltGesturesEnabled(false);
		mUiSettings.setScaleControlsEnabled(true);
		mUiSettings.setZoomControlsEnabled(true);
		// Listeners are attached before the marker is added, and both need mAmap from above.
		initMapListener();
		addMarkersToMap();
	}

	private void initMapListener()
	{
		mAmap.setOnMapLoadedListener(this);
		mAmap.setOnCameraChangeListener(this);
		mAmap.setOnMarkerClickListener(this);
		mAmap.setOnMapClickListener(this);
		mCenterAnimation.setAnimationListener(this);
		mLocateImgView.setOnClickListener(this);
	}

	private void addMarkersToMap()
	{

		try
		{
			// Coordinates are stored as strings, so they are read with getString and then parsed;
			// a missing key throws JSONException, which is caught below, leaving no marker and the
			// camera unmoved.
			double lat = Double.parseDouble(mJsonObject.getString("lat"));
			double lng = Double.parseDouble(mJsonObject.getString("lng"));
			LatLng latlng = new LatLng(lat, lng);
			// Anchor 0.5/0.5 centres the icon on the point; hue 240 is the blue default pin.
			MarkerOptions markerOption = new MarkerOptions().anchor(0.5f, 0.5f).position(latlng)
																											.icon(BitmapDescriptorFactory
																														.defaultMarker(240.0f))
																											.draggable(false)
																											.period(50);

			mAmap.addMarker(markerOption);
			// changeLatLng pans to the car without changing zoom; onMapLoaded later sets zoom 16.
			mAmap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(lat, lng)));
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		mMapView.onResume();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mMapView.onDestroy();
		if (mLocationManager != null)
		{
			// Updates are removed before destroy so the proxy stops calling back into this
			// finished activity.
			mLocationManager.removeUpdates(this);
			mLocationManager.destroy();
		}
		mLocationManager = null;
	}

	@Override
	public void onLocationChanged(Location location)
	{}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{}

	@Override
	public void onProviderEnabled(String provider)
	{}

	@Override
	public void onProviderDisabled(String provider)
	{}

	@Override
	public void onLocationChanged(AMapLocation aLocation)
	{
		// Null fixes are ignored, so the previous fix stays usable.
		if (aLocation != null)
		{
			mAmapLocation = aLocation;
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker)
	{
		this.mCurrentMarker = marker;
		// Returning false leaves the map's default marker click handling in place.
		return false;
	}

	@Override
	public void onMapLoaded()
	{
		mCenterImageView.startAnimation(mCenterAnimation);
		// Zoom 16 is applied once the map has loaded, keeping the centre set by addMarkersToMap.
		mAmap.animateCamera(CameraUpdateFactory.zoomTo(16f));
	}

	@Override
	public void onCameraChange(CameraPosition arg0)
	{}

	@Override
	public void onCameraChangeFinish(CameraPosition arg0)
	{
		// Replays after every pan or zoom, so the centre image bounces each time the camera
		// settles.
		mCenterImageView.startAnimation(mCenterAnimation);
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
		mCenterImageView.setImageResource(R.drawable.amap_penguin);
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		// Start and end both set the same drawable.
		mCenterImageView.setImageResource(R.drawable.amap_penguin);
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		switch (id)
		{
			case R.id.amap_locate:
			{
				// no location fix yet
				if (mAmapLocation != null)
				{
					// Pans to the stored fix at the current zoom.
					mAmap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(mAmapLocation.getLatitude(),
							mAmapLocation.getLongitude())));
				}
			}
			break;

			default:
				break;
		}

	}

	@Override
	public void onMapClick(LatLng latLng)
	{
		// Hides the window of the last clicked marker; the field stays set, so later map clicks
		// hide it again.
		if (mCurrentMarker != null)
		{
			mCurrentMarker.hideInfoWindow();
		}
	}

	@Override
	public void onBackPressed()
	{
		finish();
	}

}
