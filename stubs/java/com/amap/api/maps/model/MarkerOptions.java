// Stand-in for the AMap SDK's MarkerOptions: the values a marker is added with.
package com.amap.api.maps.model;

public class MarkerOptions
{
	private LatLng mPosition;
	private String mTitle;
	private String mSnippet;
	private BitmapDescriptor mIcon = BitmapDescriptorFactory.defaultMarker();
	private boolean mDraggable;

	public MarkerOptions position(LatLng position)
	{
		mPosition = position;
		return this;
	}

	public MarkerOptions title(String title)
	{
		mTitle = title;
		return this;
	}

	public MarkerOptions snippet(String snippet)
	{
		mSnippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon)
	{
		mIcon = icon;
		return this;
	}

	/** No marker is drawn, so its anchor changes nothing. */
	public MarkerOptions anchor(float u, float v)
	{
		return this;
	}

	public MarkerOptions draggable(boolean draggable)
	{
		mDraggable = draggable;
		return this;
	}

	/** No marker is drawn, so its animation period changes nothing. */
	public MarkerOptions period(int period)
	{
		return this;
	}

	public LatLng getPosition()
	{
		return mPosition;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getSnippet()
	{
		return mSnippet;
	}

	public BitmapDescriptor getIcon()
	{
		return mIcon;
	}

	public boolean isDraggable()
	{
		return mDraggable;
	}
}
