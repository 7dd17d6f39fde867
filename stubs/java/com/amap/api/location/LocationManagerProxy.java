// Stand-in for the AMap SDK's LocationManagerProxy: hands location requests on to Android's LocationManager.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each AMapLocationListener gets one forwarding LocationListener, kept in mListeners so a repeated
 * request reuses it and removeUpdates or destroy can unregister it. getInstance builds a new proxy
 * on every call, so a listener can only be removed through the proxy that registered it.
 */
public class LocationManagerProxy
{
	private LocationManager mLocationManager;
	private HashMap<AMapLocationListener, LocationListener> mListeners = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context)
	{
		mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context)
	{
		return new LocationManagerProxy(context);
	}

	/**
	 * Fixes from the provider (AMap's "lbs" is Android's network provider) reach the listener as
	 * AMapLocation, labelled with the provider name asked for, on the calling thread's looper.
	 */
	public void requestLocationUpdates(final String provider, long minTime, float minDistance,
			final AMapLocationListener listener)
	{
		LocationListener t_forward = mListeners.get(listener);
		if (t_forward == null)
		{
			t_forward = new LocationListener()
			{
				@Override
				public void onLocationChanged(Location location)
				{
					AMapLocation t_location = new AMapLocation(location);
					t_location.setProvider(provider);
					listener.onLocationChanged(t_location);
				}

				@Override
				public void onStatusChanged(String name, int status, Bundle extras)
				{
					listener.onStatusChanged(provider, status, extras);
				}

				@Override
				public void onProviderEnabled(String name)
				{
					listener.onProviderEnabled(provider);
				}

				@Override
				public void onProviderDisabled(String name)
				{
					listener.onProviderDisabled(provider);
				}
			};
			mListeners.put(listener, t_forward);
		}
		String t_provider = LocationProviderProxy.AMapNetwork.equals(provider) ? LocationManager.NETWORK_PROVIDER : provider;
		mLocationManager.requestLocationUpdates(t_provider, minTime, minDistance, t_forward);
	}

	public void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener listener)
	{
		requestLocationUpdates(provider, minTime, minDistance, listener);
	}

	public void removeUpdates(AMapLocationListener listener)
	{
		LocationListener t_forward = mListeners.remove(listener);
		if (t_forward != null)
		{
			mLocationManager.removeUpdates(t_forward);
		}
	}

	public void destroy()
	{
		for (AMapLocationListener t_listener : new ArrayList<AMapLocationListener>(mListeners.keySet()))
		{
			removeUpdates(t_listener);
		}
	}

	/** The SDK's old misspelt name for destroy(). */
	public void destory()
	{
		destroy();
	}
}
