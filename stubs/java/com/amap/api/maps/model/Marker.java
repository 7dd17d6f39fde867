// Stand-in for the AMap SDK's Marker: a marker on the map, with its position, title, snippet, icon and object.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

import java.util.ArrayList;

/**
 * Holds only the values it was given, since nothing is drawn. showInfoWindow, hideInfoWindow and
 * remove all act through the owning AMap, which keeps one info window at a time.
 */
public class Marker
{
	private AMap mMap;
	private LatLng mPosition;
	private String mTitle;
	private String mSnippet;
	private BitmapDescriptor mIcon;
	private boolean mDraggable;
	private Object mObject;

	public Marker(AMap map, MarkerOptions options)
	{
		mMap = map;
		mPosition = options.getPosition();
		mTitle = options.getTitle();
		mSnippet = options.getSnippet();
		mIcon = options.getIcon();
		mDraggable = options.isDraggable();
	}

	public LatLng getPosition()
	{
		return mPosition;
	}

	public void setPosition(LatLng position)
	{
		mPosition = position;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public void setTitle(String title)
	{
		mTitle = title;
	}

	public String getSnippet()
	{
		return mSnippet;
	}

	public ArrayList<BitmapDescriptor> getIcons()
	{
		ArrayList<BitmapDescriptor> t_icons = new ArrayList<BitmapDescriptor>();
		t_icons.add(mIcon);
		return t_icons;
	}

	public boolean isDraggable()
	{
		return mDraggable;
	}

	public Object getObject()
	{
		return mObject;
	}

	public void setObject(Object object)
	{
		mObject = object;
	}

	public void showInfoWindow()
	{
		mMap.showInfoWindow(this);
	}

	public void hideInfoWindow()
	{
		if (isInfoWindowShown())
		{
			mMap.hideInfoWindow();
		}
	}

	public boolean isInfoWindowShown()
	{
		return mMap.getInfoWindowMarker() == this;
	}

	public void remove()
	{
		mMap.removeMarker(this);
	}
}
