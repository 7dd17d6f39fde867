// Stand-in for ShareSDK's OnekeyShare panel: show() opens Android's share sheet with the title, text and url.
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.ShareSDK;

public class OnekeyShare
{
	private String mTitle;
	private String mTitleUrl;
	private String mText;
	private String mUrl;

	public void setTitle(String title)
	{
		mTitle = title;
	}

	public void setTitleUrl(String titleUrl)
	{
		mTitleUrl = titleUrl;
	}

	public void setText(String text)
	{
		mText = text;
	}

	public void setUrl(String url)
	{
		mUrl = url;
	}

	/** A text share sheet carries no image. */
	public void setImageUrl(String imageUrl)
	{}

	public void show(Context context)
	{
		ShareSDK.startShareChooser(context, "分享", mTitle, mText, mUrl != null ? mUrl : mTitleUrl);
	}
}
