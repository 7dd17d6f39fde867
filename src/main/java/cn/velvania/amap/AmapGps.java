/*
 * Process-wide holder of the latest coordinates, built lazily with double-checked locking on a
 * volatile instance.
 */
package cn.velvania.amap;

/**
 * 最近一次定位得到的坐标，定位成功前为null
 */
public class AmapGps {
	private static volatile AmapGps mSingleInstance;
	private volatile LatLngPair mLatLngPair;

	private AmapGps() {}

	public static AmapGps getInstance() {
		// The lock is taken only while the instance is still null; the second check stops two
		// threads from each creating one.
		if (mSingleInstance == null) {
			synchronized (AmapGps.class) {
				if (mSingleInstance == null)
					mSingleInstance = new AmapGps();
			}
		}
		return mSingleInstance;
	}

	public LatLngPair getLatLngPair() {
		return mLatLngPair;
	}

	/**
	 * One volatile write replaces the whole pair, so readers never see one pair's latitude with
	 * another's longitude.
	 */
	public void setLatLngPair(LatLngPair latLngPair) {
		mLatLngPair = latLngPair;
	}
}
