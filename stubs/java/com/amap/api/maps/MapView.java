// Stand-in for the AMap SDK's MapView: a plain view (no map renderer) that holds its AMap and shows its info window.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class MapView extends FrameLayout
{
	private static final String KEY_CAMERA = "amap_mapview_camera";
	private AMap mMap;
	private boolean mDestroyed;

	public MapView(Context context)
	{
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setBackgroundColor(0xFFE8E4D8);
		mMap = new AMap(this);
	}

	public AMap getMap()
	{
		return mMap;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CAMERA))
		{
			double[] t_camera = savedInstanceState.getDoubleArray(KEY_CAMERA);
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(t_camera[0], t_camera[1]), (float) t_camera[2]));
		}
		// the map counts as loaded once the view is on screen
		post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!mDestroyed)
				{
					mMap.notifyMapLoaded();
				}
			}
		});
	}

	public void onResume()
	{}

	public void onPause()
	{}

	public void onDestroy()
	{
		mDestroyed = true;
		mMap.setMyLocationEnabled(false);
	}

	public void onSaveInstanceState(Bundle outState)
	{
		CameraPosition t_camera = mMap.getCameraPosition();
		outState.putDoubleArray(KEY_CAMERA, new double[] { t_camera.target.latitude, t_camera.target.longitude,
				t_camera.zoom });
	}
}
