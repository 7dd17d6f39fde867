// Stand-in for the AMap search SDK's RegeocodeResult: a reverse geocoding answer.
package com.amap.api.services.geocoder;

public class RegeocodeResult
{
	private RegeocodeAddress mAddress;

	public RegeocodeResult(RegeocodeAddress address)
	{
		mAddress = address;
	}

	/** Null when no address is known at the point. */
	public RegeocodeAddress getRegeocodeAddress()
	{
		return mAddress;
	}
}
