// Stand-in for the AMap SDK's BitmapDescriptor: a marker icon, kept as its drawable resource (a default pin's hue is not drawn).
package com.amap.api.maps.model;

public class BitmapDescriptor
{
	private int mResId;

	BitmapDescriptor(int resId)
	{
		mResId = resId;
	}

	/** The drawable given to fromResource, 0 for a default pin. */
	public int getResourceId()
	{
		return mResId;
	}
}
