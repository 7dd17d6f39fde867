// Stand-in for the AMap SDK's LatLng: a latitude/longitude pair in degrees.
package com.amap.api.maps.model;

/**
 * Two points are equal only when both degrees match exactly under Double.compare, so 0.0 and -0.0
 * differ.
 */
public class LatLng
{
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude)
	{
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof LatLng))
		{
			return false;
		}
		LatLng t_other = (LatLng) o;
		return Double.compare(latitude, t_other.latitude) == 0 && Double.compare(longitude, t_other.longitude) == 0;
	}

	@Override
	public int hashCode()
	{
		return Double.valueOf(latitude).hashCode() * 31 + Double.valueOf(longitude).hashCode();
	}

	@Override
	public String toString()
	{
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
