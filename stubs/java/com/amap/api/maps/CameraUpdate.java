// Stand-in for the AMap SDK's CameraUpdate: a camera move (new target and/or zoom) for moveCamera/animateCamera.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class CameraUpdate
{
	private LatLng mTarget;
	private float mZoom;

	/** A null target keeps the current one, a NaN zoom keeps the current zoom. */
	CameraUpdate(LatLng target, float zoom)
	{
		mTarget = target;
		mZoom = zoom;
	}

	CameraPosition applyTo(CameraPosition position)
	{
		LatLng t_target = mTarget != null ? mTarget : position.target;
		float t_zoom = Float.isNaN(mZoom) ? position.zoom : mZoom;
		return new CameraPosition(t_target, t_zoom, position.tilt, position.bearing);
	}
}
