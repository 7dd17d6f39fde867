// Stand-in for the AMap SDK's UiSettings: the map's control switches. No map or control is drawn, so they change nothing.
package com.amap.api.maps;

public class UiSettings
{
	public void setTiltGesturesEnabled(boolean enabled)
	{}

	public void setScaleControlsEnabled(boolean enabled)
	{}

	public void setZoomControlsEnabled(boolean enabled)
	{}

	public void setMyLocationButtonEnabled(boolean enabled)
	{}
}
