// Stand-in for the AMap search SDK's RegeocodeQuery: a reverse geocoding request for a point (Android's Geocoder, which answers it, takes no radius or coordinate type).
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery
{
	private LatLonPoint mPoint;

	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType)
	{
		mPoint = point;
	}

	public LatLonPoint getPoint()
	{
		return mPoint;
	}
}
