// Stand-in for the AMap search SDK's GeocodeSearch: reverse geocoding handed on to Android's Geocoder.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeocodeSearch
{
	public static final String AMAP = "autonavi";
	public static final String GPS = "gps";

	private static Geocoder sGeocoder;
	private static Context sGeocoderContext;

	private Context mContext;
	private OnGeocodeSearchListener mListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public GeocodeSearch(Context context)
	{
		mContext = context.getApplicationContext();
	}

	/** The one Geocoder every search of this application asks (under Robolectric a test sets its answer). */
	public static synchronized Geocoder getGeocoder(Context context)
	{
		Context t_app = context.getApplicationContext();
		if (sGeocoder == null || sGeocoderContext != t_app)
		{
			sGeocoder = new Geocoder(t_app, Locale.CHINA);
			sGeocoderContext = t_app;
		}
		return sGeocoder;
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener)
	{
		mListener = listener;
	}

	/** Blocking: the address at the query's point, null when none is known there. */
	public RegeocodeAddress getFromLocation(RegeocodeQuery query) throws AMapException
	{
		try
		{
			List<Address> t_list = getGeocoder(mContext).getFromLocation(query.getPoint().getLatitude(), query.getPoint()
																																				.getLongitude(), 1);
			if (t_list == null || t_list.isEmpty())
			{
				return null;
			}
			return new RegeocodeAddress(t_list.get(0));
		} catch (IOException e)
		{
			throw new AMapException("网络错误", AMapException.CODE_NETWORK_ERROR);
		} catch (IllegalArgumentException e)
		{
			throw new AMapException("无效的参数", AMapException.CODE_INVALID_PARAMETER);
		}
	}

	/** Searches on a worker thread and answers the listener on the main thread: 0 and the result, or the error code. */
	public void getFromLocationAsyn(final RegeocodeQuery query)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				RegeocodeResult t_result = null;
				int t_code = 0;
				try
				{
					t_result = new RegeocodeResult(getFromLocation(query));
				} catch (AMapException e)
				{
					t_code = e.getErrorCode();
				}
				final RegeocodeResult t_final_result = t_result;
				final int t_final_code = t_code;
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (mListener != null)
						{
							mListener.onRegeocodeSearched(t_final_result, t_final_code);
						}
					}
				});
			}
		}).start();
	}

	public interface OnGeocodeSearchListener
	{
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}
}
