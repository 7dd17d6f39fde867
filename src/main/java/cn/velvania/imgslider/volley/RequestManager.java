package cn.velvania.imgslider.volley;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import cn.velvania.commonutil.BitmapLruCache;

/**
 * One Volley queue and image loader for the photo slider. init is called by each screen that
 * shows a slider; the queue is made once, on the application context.
 */
public class RequestManager {
	private static RequestQueue mRequestQueue;
	private static ImageLoader mImageLoader;

	private RequestManager() {
	}

	public static void init(Context context) {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
			mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache());
		}
	}

	public static RequestQueue getRequestQueue() {
		return mRequestQueue;
	}

	public static ImageLoader getImageLoader() {
		return mImageLoader;
	}
}
