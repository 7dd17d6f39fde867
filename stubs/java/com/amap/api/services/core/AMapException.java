// Stand-in for the AMap search SDK's AMapException: a failed search and the result code the listeners receive.
package com.amap.api.services.core;

public class AMapException extends Exception
{
	/** No geocoding service could be reached. */
	public static final int CODE_NETWORK_ERROR = 27;
	/** The query's point is not a valid position. */
	public static final int CODE_INVALID_PARAMETER = 24;

	private int mErrorCode;

	public AMapException(String errorMessage, int errorCode)
	{
		super(errorMessage);
		mErrorCode = errorCode;
	}

	public int getErrorCode()
	{
		return mErrorCode;
	}
}
