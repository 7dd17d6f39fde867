// Stand-in for the AMap SDK's UiSettings: the map's control switches, kept as set.
package com.amap.api.maps;

public class UiSettings
{
	private boolean mTiltGesturesEnabled = true;
	private boolean mScaleControlsEnabled;
	private boolean mZoomControlsEnabled = true;
	private boolean mMyLocationButtonEnabled;

	public void setTiltGesturesEnabled(boolean enabled)
	{
		mTiltGesturesEnabled = enabled;
	}

	public void setScaleControlsEnabled(boolean enabled)
	{
		mScaleControlsEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled)
	{
		mZoomControlsEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled)
	{
		mMyLocationButtonEnabled = enabled;
	}

	public boolean isTiltGesturesEnabled()
	{
		return mTiltGesturesEnabled;
	}

	public boolean isScaleControlsEnabled()
	{
		return mScaleControlsEnabled;
	}

	public boolean isZoomControlsEnabled()
	{
		return mZoomControlsEnabled;
	}

	public boolean isMyLocationButtonEnabled()
	{
		return mMyLocationButtonEnabled;
	}
}
