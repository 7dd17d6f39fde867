// Stand-in for the AMap SDK's LocationProviderProxy: the names of AMap's location providers.
package com.amap.api.location;

public class LocationProviderProxy
{
	/** AMap's network positioning; LocationManagerProxy hands it on to Android's network provider. */
	public static final String AMapNetwork = "lbs";
}
