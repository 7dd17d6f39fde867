// Stand-in for ShareSDK's Platform: share() hands the text and url on to Android's share sheet, then answers the listener.
package cn.sharesdk.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public abstract class Platform
{
	public static final int ACTION_SHARE = 9;

	private Context mContext;
	private PlatformActionListener mListener;

	protected Platform(Context context)
	{
		mContext = context;
	}

	public abstract String getName();

	public void setPlatformActionListener(PlatformActionListener listener)
	{
		mListener = listener;
	}

	/** Opens the share sheet, then answers onComplete (or onError if it can't open) on the main thread. */
	public void share(ShareParams params)
	{
		Throwable t_error = null;
		try
		{
			ShareSDK.startShareChooser(mContext, "分享到" + getName(), params.getTitle(), params.getText(), params.getUrl());
		} catch (RuntimeException e)
		{
			t_error = e;
		}
		final Throwable t_final_error = t_error;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (mListener == null)
				{
					return;
				}
				if (t_final_error == null)
				{
					mListener.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
				}
				else
				{
					mListener.onError(Platform.this, ACTION_SHARE, t_final_error);
				}
			}
		});
	}

	public static class ShareParams
	{
		private String mTitle;
		private String mText;
		private String mUrl;

		/** The share sheet is sent as text whatever the type. */
		public void setShareType(int shareType)
		{}

		public void setTitle(String title)
		{
			mTitle = title;
		}

		public String getTitle()
		{
			return mTitle;
		}

		public void setText(String text)
		{
			mText = text;
		}

		public String getText()
		{
			return mText;
		}

		public void setUrl(String url)
		{
			mUrl = url;
		}

		public String getUrl()
		{
			return mUrl;
		}

		/** A text share sheet carries no image. */
		public void setImageData(Bitmap imageData)
		{}
	}
}
