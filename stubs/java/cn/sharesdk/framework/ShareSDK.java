// Stand-in for ShareSDK's ShareSDK: no share service here, shares are handed on to Android's ACTION_SEND share sheet.
package cn.sharesdk.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.sharesdk.wechat.friends.Wechat;

public class ShareSDK
{
	private static Context sContext;

	public static void initSDK(Context context)
	{
		sContext = context.getApplicationContext();
	}

	/** The platform by its NAME, null for one this stand-in does not know. */
	public static Platform getPlatform(String name)
	{
		if (Wechat.NAME.equals(name))
		{
			return new Wechat(sContext);
		}
		return null;
	}

	/** Opens the share sheet (Intent.createChooser over ACTION_SEND) with the title, the text and the url after it. */
	public static void startShareChooser(Context context, String chooserTitle, String title, String text, String url)
	{
		String t_text = text == null ? "" : text;
		if (url != null && !t_text.contains(url))
		{
			t_text = t_text.length() == 0 ? url : t_text + "\n" + url;
		}
		Intent t_send = new Intent(Intent.ACTION_SEND);
		t_send.setType("text/plain");
		if (title != null)
		{
			t_send.putExtra(Intent.EXTRA_SUBJECT, title);
		}
		t_send.putExtra(Intent.EXTRA_TEXT, t_text);
		Intent t_chooser = Intent.createChooser(t_send, chooserTitle);
		if (!(context instanceof Activity))
		{
			t_chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(t_chooser);
	}
}
