/*
 * Latitude and longitude fixed at construction; AmapGps stores one as the latest position.
 */
package cn.velvania.amap;

/**
 * 一个经纬度坐标
 */
public class LatLngPair {
	private double mGeoLat;
	private double mGeoLng;

	public LatLngPair(double geoLat, double geoLng) {
		mGeoLat = geoLat;
		mGeoLng = geoLng;
	}

	public double getGeoLat() {
		return mGeoLat;
	}

	public double getGeoLng() {
		return mGeoLng;
	}
}
