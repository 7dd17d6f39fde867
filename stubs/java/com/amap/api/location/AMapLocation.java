// Stand-in for the AMap SDK's AMapLocation: an android.location.Location delivered by LocationManagerProxy.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location
{
	public AMapLocation(String provider)
	{
		super(provider);
	}

	public AMapLocation(Location location)
	{
		super(location);
	}
}
