// Stand-in for the AMap SDK's LocationSource: the code that feeds positions to the map's my-location layer.
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource
{
	void activate(OnLocationChangedListener listener);

	void deactivate();

	public interface OnLocationChangedListener
	{
		void onLocationChanged(Location location);
	}
}
