// Stand-in for the AMap SDK's AMap: keeps the markers, camera and listeners it is given, so a run or test can act as the map's user.
package com.amap.api.maps;

import android.graphics.Color;
import android.location.Location;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap
{
	public static final int LOCATION_TYPE_LOCATE = 1;

	private MapView mMapView;
	private UiSettings mUiSettings = new UiSettings();
	private ArrayList<Marker> mMarkers = new ArrayList<Marker>();
	/** The SDK's default camera: Beijing, zoom 10. */
	private CameraPosition mCameraPosition = CameraPosition.fromLatLngZoom(new LatLng(39.90923, 116.397428), 10.0f);
	private OnMapLoadedListener mOnMapLoadedListener;
	private OnCameraChangeListener mOnCameraChangeListener;
	private OnMarkerClickListener mOnMarkerClickListener;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;
	private OnMapClickListener mOnMapClickListener;
	private InfoWindowAdapter mInfoWindowAdapter;
	private LocationSource mLocationSource;
	private LocationSource.OnLocationChangedListener mMyLocationListener;
	private boolean mMyLocationEnabled;
	private int mMyLocationType = LOCATION_TYPE_LOCATE;
	private Location mMyLocation;
	private Marker mInfoWindowMarker;
	private View mInfoWindowView;

	AMap(MapView mapView)
	{
		mMapView = mapView;
	}

	public UiSettings getUiSettings()
	{
		return mUiSettings;
	}

	public Marker addMarker(MarkerOptions options)
	{
		Marker t_marker = new Marker(this, options);
		mMarkers.add(t_marker);
		return t_marker;
	}

	/** Every marker on the map (there is no projection, so all count as on screen). */
	public List<Marker> getMapScreenMarkers()
	{
		return new ArrayList<Marker>(mMarkers);
	}

	public void removeMarker(Marker marker)
	{
		marker.hideInfoWindow();
		mMarkers.remove(marker);
	}

	public void clear()
	{
		hideInfoWindow();
		mMarkers.clear();
	}

	public CameraPosition getCameraPosition()
	{
		return mCameraPosition;
	}

	public void moveCamera(CameraUpdate update)
	{
		mCameraPosition = update.applyTo(mCameraPosition);
		if (mOnCameraChangeListener != null)
		{
			mOnCameraChangeListener.onCameraChange(mCameraPosition);
			mOnCameraChangeListener.onCameraChangeFinish(mCameraPosition);
		}
	}

	/** No animation is drawn: the camera gets there at once. */
	public void animateCamera(CameraUpdate update)
	{
		moveCamera(update);
	}

	public void setMyLocationEnabled(boolean enabled)
	{
		mMyLocationEnabled = enabled;
		if (enabled)
		{
			activateLocationSource();
		}
		else
		{
			deactivateLocationSource();
		}
	}

	public void setLocationSource(LocationSource source)
	{
		deactivateLocationSource();
		mLocationSource = source;
		if (mMyLocationEnabled)
		{
			activateLocationSource();
		}
	}

	public void setMyLocationType(int type)
	{
		mMyLocationType = type;
	}

	/** The my-location dot is not drawn, so its angle changes nothing. */
	public void setMyLocationRotateAngle(float angle)
	{}

	private void activateLocationSource()
	{
		if (mLocationSource == null || mMyLocationListener != null)
		{
			return;
		}
		mMyLocationListener = new LocationSource.OnLocationChangedListener()
		{
			@Override
			public void onLocationChanged(Location location)
			{
				boolean t_first = mMyLocation == null;
				mMyLocation = location;
				// the locate type moves the camera to the first fix
				if (t_first && mMyLocationType == LOCATION_TYPE_LOCATE)
				{
					moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(location.getLatitude(), location
																																			.getLongitude())));
				}
			}
		};
		mLocationSource.activate(mMyLocationListener);
	}

	private void deactivateLocationSource()
	{
		if (mLocationSource != null && mMyLocationListener != null)
		{
			mMyLocationListener = null;
			mLocationSource.deactivate();
		}
	}

	void notifyMapLoaded()
	{
		if (mOnMapLoadedListener != null)
		{
			mOnMapLoadedListener.onMapLoaded();
		}
	}

	/** Shows the marker's info window (one at a time): the adapter's view, else a text of title and snippet. */
	public void showInfoWindow(final Marker marker)
	{
		hideInfoWindow();
		if (marker.getTitle() == null && marker.getSnippet() == null)
		{
			return;
		}
		View t_view = null;
		if (mInfoWindowAdapter != null)
		{
			t_view = mInfoWindowAdapter.getInfoWindow(marker);
			if (t_view == null)
			{
				t_view = mInfoWindowAdapter.getInfoContents(marker);
			}
		}
		if (t_view == null)
		{
			TextView t_text = new TextView(mMapView.getContext());
			t_text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
			t_text.setBackgroundColor(Color.WHITE);
			t_text.setTextColor(Color.BLACK);
			t_view = t_text;
		}
		t_view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				performInfoWindowClick(marker);
			}
		});
		mInfoWindowMarker = marker;
		mInfoWindowView = t_view;
		mMapView.addView(t_view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void hideInfoWindow()
	{
		if (mInfoWindowView != null)
		{
			mMapView.removeView(mInfoWindowView);
		}
		mInfoWindowView = null;
		mInfoWindowMarker = null;
	}

	/** The marker whose info window shows, null when none does. */
	public Marker getInfoWindowMarker()
	{
		return mInfoWindowMarker;
	}

	/** The info window's view (a child of the MapView while shown), null when none shows. */
	public View getInfoWindowView()
	{
		return mInfoWindowView;
	}

	/** A tap on the marker: the click listener, then, unless it returned true, the info window. */
	public void performMarkerClick(Marker marker)
	{
		if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker))
		{
			marker.showInfoWindow();
		}
	}

	/** A tap on the marker's info window. */
	public void performInfoWindowClick(Marker marker)
	{
		if (mOnInfoWindowClickListener != null)
		{
			mOnInfoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	/** A tap on the map away from any marker. */
	public void performMapClick(LatLng latLng)
	{
		if (mOnMapClickListener != null)
		{
			mOnMapClickListener.onMapClick(latLng);
		}
	}

	public void setOnMapLoadedListener(OnMapLoadedListener listener)
	{
		mOnMapLoadedListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener)
	{
		mOnCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener)
	{
		mOnMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener)
	{
		mOnInfoWindowClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener)
	{
		mOnMapClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter)
	{
		mInfoWindowAdapter = adapter;
	}

	public interface OnMapLoadedListener
	{
		void onMapLoaded();
	}

	public interface OnCameraChangeListener
	{
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	public interface OnMarkerClickListener
	{
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener
	{
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener
	{
		void onMapClick(LatLng latLng);
	}

	public interface InfoWindowAdapter
	{
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}
}
