/*
 * Shows every car in a JSON array as a marker on an AMap map and opens a car's detail page when
 * its info window is tapped. The array comes from IntentHelper under "intent_car_info_json" or,
 * after recreation, from the saved string. Each element becomes a marker whose icon depends on
 * "is_auto" and which carries its JSONObject, read later by getInfoWindow and onInfoWindowClick.
 * Location updates start only when the map calls activate, as this activity is its LocationSource,
 * and stop in deactivate or onDestroy. Each fix is passed to the map's listener and kept for the
 * locate button. The activity registers with ActivityPayLine1 in onCreate and unregisters on back
 * press.
 */
package cn.velvania.amap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import appceo.base2.R;

import cn.velvania.cardetailpage.ActivityCarDetailForAll;
import cn.velvania.commonutil.HandleStringAndJson;
import cn.velvania.commonutil.ImageDownLoader;
import cn.velvania.commonutil.IntentHelper;
import cn.velvania.commonutil.activitylist.ActivityPayLine1;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.InfoWindowAdapter;
import com.amap.api.maps.AMap.OnCameraChangeListener;
import com.amap.api.maps.AMap.OnInfoWindowClickListener;
import com.amap.api.maps.AMap.OnMapClickListener;
import com.amap.api.maps.AMap.OnMapLoadedListener;
import com.amap.api.maps.AMap.OnMarkerClickListener;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLocationAll extends Activity implements AMapLocationListener, LocationSource,
																									OnMarkerClickListener, OnInfoWindowClickListener, InfoWindowAdapter,
																									OnMapLoadedListener, OnCameraChangeListener, AnimationListener,
																									OnClickListener, OnMapClickListener
{

	private final static String LOG_TAG = "ActivityMultyLocation";
	/**
	 * Bundle key for the cars array saved as text.
	 */
	private final static String JSON_ARRAY = "json_array";
	/**
	 * Coordinates of each marker added, in array order; filled by addMarkersToMap.
	 */
	private ArrayList<LatLng> mLatLngArr;
	private ImageView mCenterImageView;
	private Animation mCenterAnimation;
	private Marker mCurrentMarker;
	private MapView mMapView;
	private AMap mAmap;
	private UiSettings mUiSettings;
	/**
	 * Callback the map hands over in activate; it is null again after deactivate.
	 */
	private LocationSource.OnLocationChangedListener mLocationChangeListener;
	/**
	 * Created in activate and set back to null in deactivate and onDestroy.
	 */
	private LocationManagerProxy mLocationManager;
	private ImageView mLocateImgView;
	private AMapLocation mAmapLocation;
	private JSONArray mJsonArray;
	/**
	 * Handshake flag between the download thread and getInfoWindow, guarded by the
	 * ActivityLocationAll.class monitor; true means the thumbnail in mBitmapArr is ready.
	 */
	private Boolean mLoadThumbnailDone;
	/**
	 * A one-element array so the anonymous Runnable can hand the bitmap back through a final
	 * reference.
	 */
	final Bitmap[] mBitmapArr = new Bitmap[1];

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_multy_location);
		mMapView = (MapView) findViewById(R.id.amap_main_map);
		mMapView.onCreate(savedInstanceState);
		ActivityPayLine1.addActivity(this);
		// Must start false, or the first info window would not wait for its download.
		mLoadThumbnailDone = false;
		mJsonArray = (JSONArray) IntentHelper.getObjectForKey("intent_car_info_json");
		tryToRecoverData(savedInstanceState);
		// Created before initMap, because addMarkersToMap appends to it.
		mLatLngArr = new ArrayList<LatLng>();
		mCenterAnimation = AnimationUtils.loadAnimation(this, R.anim.amap_center_bounds);
		mCenterImageView = (ImageView) findViewById(R.id.amap_center_marker);
		mLocateImgView = (ImageView) findViewById(R.id.amap_locate);
		initMap();
	}

	private void tryToRecoverData(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			String json_str = savedInstanceState.getString(JSON_ARRAY);
			try
			{
				mJsonArray = new JSONArray(json_str);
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
		// toString is called directly, so mJsonArray must be non-null here.
		outState.putString(JSON_ARRAY, mJsonArray.toString());
	}

	@Override
	public void onBackPressed()
	{
		// Unregisters from the ActivityPayLine1 list before finishing.
		ActivityPayLine1.removeActivity(this);
		finish();
	}

	private void initMap()
	{
		if (mAmap == null)
		{
			mAmap = mMapView.getMap();
			mUiSettings = mAmap.getUiSettings();
		}
		mAmap.setMyLocationRotateAngle(180);
		// Making this the location source is what makes the map call activate and deactivate.
		mAmap.setLocationSource(this);
		mUiSettings.setMyLocationButtonEnabled(true);
		mAmap.setMyLocationEnabled(true);
		mAmap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
		mUiSettings.setTiltGesturesEnabled(false);
		mUiSettings.setScaleControlsEnabled(true);
		mUiSettings.setZoomControlsEnabled(true);
		initMapListener();
		addMarkersToMap();
	}

	private void initMapListener()
	{
		mAmap.setOnMapLoadedListener(this);
		mAmap.setOnCameraChangeListener(this);
		mAmap.setOnMarkerClickListener(this);
		mAmap.setOnInfoWindowClickListener(this);
		mAmap.setInfoWindowAdapter(this);
		mAmap.setOnMapClickListener(this);
		mCenterAnimation.setAnimationListener(this);
		mLocateImgView.setOnClickListener(this);
	}

	private void addMarkersToMap()
	{
		// Without an array the map is still shown, just with no markers.
		if (null == mJsonArray)
		{
			Log.e(LOG_TAG, "++++++ null == mJsonArray");
			return;
		}
		for (int index = 0; index < mJsonArray.length(); index++)
		{
			// Each element has its own try, so a bad element is skipped and the rest are added;
			// for example, if element 1 of three lacks "lat", markers appear for elements 0 and 2.
			try
			{
				JSONObject jsonObject = mJsonArray.getJSONObject(index);
				double lat = Double.parseDouble(jsonObject.getString("lat"));
				double lng = Double.parseDouble(jsonObject.getString("lng"));
				LatLng latlng = new LatLng(lat, lng);
				mLatLngArr.add(latlng);
				MarkerOptions markerOption = new MarkerOptions().anchor(0.5f, 0.5f).position(latlng).draggable(false)
																												.period(50);

				// The string "1" selects the automatic-gear icon; any other value selects the
				// other icon.
				if (HandleStringAndJson.getJsonString(jsonObject, "is_auto").equals("1"))
				{
					markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.amap_auto));
				}
				else
				{
					markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.amap_not_auto));
				}

				// All markers share this title; the visible content comes from getInfoWindow.
				markerOption.title("default");
				Marker marker = mAmap.addMarker(markerOption);
				// Attaches the car record that getInfoWindow and onInfoWindowClick cast back to
				// JSONObject.
				marker.setObject(jsonObject);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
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
		if (aLocation != null)
		{
			mAmapLocation = aLocation;
			if (mLocationChangeListener != null)
			{
				// Passing the fix on lets the map draw the my-location marker.
				mLocationChangeListener.onLocationChanged(aLocation);
			}
		}
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener)
	{
		// The listener is stored before updates start, so the first fix already has a target.
		mLocationChangeListener = listener;
		// The null check keeps a second activate from requesting updates twice.
		if (mLocationManager == null)
		{
			mLocationManager = LocationManagerProxy.getInstance(this);
			mLocationManager.requestLocationUpdates(LocationProviderProxy.AMapNetwork, 2000, 10, this);
		}
	}

	@Override
	public void deactivate()
	{
		mLocationChangeListener = null;
		if (mLocationManager != null)
		{
			mLocationManager.removeUpdates(this);
			mLocationManager.destory();
		}
		// Clearing the field lets the next activate create a new manager.
		mLocationManager = null;
	}

	@Override
	public boolean onMarkerClick(Marker marker)
	{
		this.mCurrentMarker = marker;
		// Returning false keeps the default click handling, which shows the window built by
		// getInfoWindow.
		return false;
	}

	@Override
	public View getInfoContents(Marker marker)
	{
		// getInfoWindow returns a full view for every marker, so this returns null.
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker)
	{
		// A new view is inflated on each call, and the fields are filled below.
		View infoWindow = getLayoutInflater().inflate(R.layout.amap_custom_info_window, null);
		String t_str_head = "http://www.rental-service.example";
		String t_str_foot = null;
		String img_url = null;
		JSONObject jsonObject = (JSONObject) marker.getObject();
		try
		{
			// The image address is a fixed host prefix plus cover.list_pic; if either key is
			// missing, img_url stays null and that null goes to the downloader.
			JSONObject t_object_2 = jsonObject.getJSONObject("cover");
			t_str_foot = t_object_2.getString("list_pic");
			img_url = t_str_head + t_str_foot;
			Log.e(LOG_TAG, "img_url = " + img_url);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		// the thumbnail is downloaded on a worker thread while this thread waits for it
		final String finalImg_url = img_url;
		// The worker stores the bitmap and then sets the flag and notifies under the same class
		// monitor this thread waits on.
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				mBitmapArr[0] = ImageDownLoader.loadImageFromNetwork(finalImg_url);
				synchronized (ActivityLocationAll.class)
				{
					mLoadThumbnailDone = true;
					ActivityLocationAll.class.notify();
				}
			}
		});

		t.start();
		synchronized (ActivityLocationAll.class)
		{
			// The loop checks the flag again after every wakeup; an interrupt is printed and the
			// wait resumes.
			while (mLoadThumbnailDone == false)
			{
				try
				{
					ActivityLocationAll.class.wait();
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			// Reset so the next info window waits for its own download.
			mLoadThumbnailDone = false;
		}

		((ImageView) infoWindow.findViewById(R.id.amap_car_thumbnail)).setImageBitmap(mBitmapArr[0]);

		// A missing key stops filling at that point; the window is still returned with the fields
		// already set.
		try
		{
			((TextView) infoWindow.findViewById(R.id.amap_car_brand)).setText(jsonObject
																																			.getString("brand"));

			String t_isauto = null;
			// "1" gives the automatic-gear label, anything else the manual-gear label.
			if (jsonObject.getString("is_auto").equals("1"))
			{
				t_isauto = "自动档";
			}
			else
			{
				t_isauto = "手动档";
			}
			((TextView) infoWindow.findViewById(R.id.amap_car_price)).setText(jsonObject
																																									.getString("price_day")
																																				+ "￥/天");
			((TextView) infoWindow.findViewById(R.id.amap_iscar_auto)).setText(t_isauto);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return infoWindow;
	}

	@Override
	public void onInfoWindowClick(Marker marker)
	{
		JSONObject t_jobject = (JSONObject) marker.getObject();
		// Stores the tapped car under the same key this activity reads in onCreate, for the detail
		// activity to fetch.
		IntentHelper.addObjectForKey("intent_car_info_json", t_jobject);
		Intent t_intent = new Intent(this,ActivityCarDetailForAll.class);
		startActivity(t_intent);
	}

	@Override
	public void onMapLoaded()
	{
		mCenterImageView.startAnimation(mCenterAnimation);
		// Zoom 16 is applied once the map has loaded, at the current centre.
		mAmap.animateCamera(CameraUpdateFactory.zoomTo(16f));
	}

	@Override
	public void onCameraChange(CameraPosition arg0)
	{}

	@Override
	public void onCameraChangeFinish(CameraPosition arg0)
	{
		// Replays after every camera move.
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
					mAmap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(mAmapLocation.getLatitude(), mAmapLocation
																																																.getLongitude())));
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
		if (mCurrentMarker != null)
		{
			// Hides the window of the last clicked marker; the field stays set afterwards.
			mCurrentMarker.hideInfoWindow();
		}
	}
}
