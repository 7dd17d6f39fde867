// Stand-in for the AMap search SDK's RegeocodeResult: a reverse geocoding answer with its query.
package com.amap.api.services.geocoder;

public class RegeocodeResult
{
	private RegeocodeQuery mQuery;
	private RegeocodeAddress mAddress;

	public RegeocodeResult(RegeocodeQuery query, RegeocodeAddress address)
	{
		mQuery = query;
		mAddress = address;
	}

	public RegeocodeQuery getRegeocodeQuery()
	{
		return mQuery;
	}

	/** Null when no address is known at the point. */
	public RegeocodeAddress getRegeocodeAddress()
	{
		return mAddress;
	}
}
