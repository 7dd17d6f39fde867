/*
 * Downloads an image with a blocking Apache HttpClient GET and decodes the response body straight
 * into a Bitmap. Each call makes a new client. A non-200 status or any exception is logged and
 * gives null, and BitmapFactory can also return null for bytes it cannot decode.
 */
package cn.velvania.commonutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 同步下载图片（在工作线程中调用），失败时返回null
 */
public class ImageDownLoader {
	private static final String LOG_TAG = "ImageDownLoader";

	public static Bitmap loadImageFromNetwork(String url) {
		Bitmap t_bitmap = null;
		try {
			HttpClient t_client = new DefaultHttpClient();
			HttpResponse t_response = t_client.execute(new HttpGet(url));
			// Any status other than 200, even another 2xx code, is logged with its code and gives
			// null.
			if (HttpStatus.SC_OK == t_response.getStatusLine().getStatusCode()) {
				InputStream t_stream = t_response.getEntity().getContent();
				t_bitmap = BitmapFactory.decodeStream(t_stream);
				t_stream.close();
			} else {
				Log.e(LOG_TAG, "error in loadImageFromNetwork(), result code = "
						+ t_response.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			// Catching Exception covers bad URLs, I/O errors and a null entity, and each of these
			// ends in a logged null.
			Log.e(LOG_TAG, "error in loadImageFromNetwork(), url = " + url + ", " + e.toString());
		}
		return t_bitmap;
	}
}
