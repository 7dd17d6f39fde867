// Stand-in for the AMap search SDK's RegeocodeAddress: the address found at a point, built from an android.location.Address.
package com.amap.api.services.geocoder;

import android.location.Address;

/**
 * Unlike AMap's class, only the whole address, province, city and district are kept: no township,
 * street number or POIs.
 */
public class RegeocodeAddress
{
	private String mFormatAddress;
	private String mProvince;
	private String mCity;
	private String mDistrict;

	RegeocodeAddress(Address address)
	{
		mProvince = address.getAdminArea();
		mCity = address.getLocality();
		mDistrict = address.getSubLocality();
		StringBuilder t_builder = new StringBuilder();
		if (address.getMaxAddressLineIndex() >= 0)
		{
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
			{
				t_builder.append(address.getAddressLine(i));
			}
		}
		else
		{
			String[] t_parts = { mProvince, mCity, mDistrict, address.getThoroughfare(), address.getSubThoroughfare() };
			for (String t_part : t_parts)
			{
				if (t_part != null)
				{
					t_builder.append(t_part);
				}
			}
		}
		mFormatAddress = t_builder.toString();
	}

	/** The whole address, e.g. 广东省深圳市南山区科技南路18号. */
	public String getFormatAddress()
	{
		return mFormatAddress;
	}

	public String getProvince()
	{
		return mProvince;
	}

	public String getCity()
	{
		return mCity;
	}

	public String getDistrict()
	{
		return mDistrict;
	}
}
