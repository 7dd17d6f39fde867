// Stand-in for the AMap SDK's BitmapDescriptorFactory: makes the marker icons the code asks for.
package com.amap.api.maps.model;

public class BitmapDescriptorFactory
{
	public static BitmapDescriptor defaultMarker()
	{
		return new BitmapDescriptor(0);
	}

	public static BitmapDescriptor defaultMarker(float hue)
	{
		return new BitmapDescriptor(0);
	}

	public static BitmapDescriptor fromResource(int resId)
	{
		return new BitmapDescriptor(resId);
	}
}
