// Stand-in for the AMap SDK's BitmapDescriptor: a marker icon, kept as the drawable resource or the default pin's hue.
package com.amap.api.maps.model;

public class BitmapDescriptor
{
	private int mResId;
	private float mHue;

	BitmapDescriptor(int resId, float hue)
	{
		mResId = resId;
		mHue = hue;
	}

	/** The drawable given to fromResource, 0 for a default pin. */
	public int getResourceId()
	{
		return mResId;
	}

	/** The hue of a default pin. */
	public float getHue()
	{
		return mHue;
	}
}
