/*
 * Static helpers that each build a new ARGB_8888 or decoded Bitmap from a content URI or an
 * existing bitmap. They can be chained in any order, for example a sampled decode, then a centre
 * crop, then an exact resize. The methods share no state; each works only on its arguments.
 */
package cn.velvania.commonutil;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片处理：每个方法都返回新的Bitmap，源图不回收
 */
public class ImageUtil {

	/**
	 * 按要缩放到的width*height采样解码，不解整张高像素原图，以免耗尽内存
	 */
	public static Bitmap decodeSampledBitmap(ContentResolver resolver, Uri uri, int width, int height) throws IOException {
		BitmapFactory.Options t_options = new BitmapFactory.Options();
		// This first pass only fills outWidth and outHeight, so no pixel memory is allocated. It
		// also uses up the stream, which is why a second stream is opened for the real decode.
		t_options.inJustDecodeBounds = true;
		InputStream t_in = resolver.openInputStream(uri);
		BitmapFactory.decodeStream(t_in, null, t_options);
		t_in.close();
		// Integer division takes the smaller whole ratio, so the result stays at least as large as
		// the target. For example, 4000x3000 into 800x600 gives min(5,5)=5; the decoder rounds
		// this down to a power of two, 4, giving 1000x750. A source smaller than the target gives
		// 0, which decodes at full size. A zero width or height throws ArithmeticException.
		t_options.inSampleSize = Math.min(t_options.outWidth / width, t_options.outHeight / height);
		t_options.inJustDecodeBounds = false;
		t_in = resolver.openInputStream(uri);
		// BitmapFactory returns null if the data cannot be decoded.
		Bitmap t_bitmap = BitmapFactory.decodeStream(t_in, null, t_options);
		t_in.close();
		return t_bitmap;
	}

	/**
	 * 缩放到width*height
	 */
	public static Bitmap adjustBitmapSize(Bitmap bitmap, int width, int height) {
		// The aspect ratio is not kept: the whole source is stretched to exactly width by height.
		Bitmap t_result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas t_canvas = new Canvas(t_result);
		// Bitmap filtering smooths the result when the source is scaled up or down.
		Paint t_paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		t_canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), t_paint);
		return t_result;
	}

	/**
	 * 按rectWidth:rectHeight的比例从中间裁剪
	 */
	public static Bitmap cropToRectWithScaleParam(Bitmap bitmap, int rectWidth, int rectHeight) {
		int t_width = bitmap.getWidth();
		int t_height = bitmap.getHeight();
		int t_cropWidth = t_width;
		// This starts from the full width and derives the height from the ratio. Example: 1000x800
		// at 16:9 gives 1000*9/16=562, which fits, so the top is (800-562)/2=119. Example: 600x800
		// at 1:2 gives 1200, which is too tall, so the crop becomes 400x800 with left 100. A zero
		// rectWidth divides by zero.
		int t_cropHeight = t_width * rectHeight / rectWidth;
		if (t_cropHeight > t_height) {
			t_cropHeight = t_height;
			t_cropWidth = t_height * rectWidth / rectHeight;
		}
		int t_left = (t_width - t_cropWidth) / 2;
		int t_top = (t_height - t_cropHeight) / 2;

		// The source and destination rects are the same size, so this is a 1:1 copy and needs no
		// paint.
		Bitmap t_result = Bitmap.createBitmap(t_cropWidth, t_cropHeight, Bitmap.Config.ARGB_8888);
		Canvas t_canvas = new Canvas(t_result);
		t_canvas.drawBitmap(bitmap, new Rect(t_left, t_top, t_left + t_cropWidth, t_top + t_cropHeight),
				new Rect(0, 0, t_cropWidth, t_cropHeight), null);
		return t_result;
	}

	/**
	 * 圆角图片
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int radius) {
		Bitmap t_result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas t_canvas = new Canvas(t_result);
		Paint t_paint = new Paint();
		t_paint.setAntiAlias(true);
		Rect t_rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// Starting from fully transparent pixels means everything outside the rounded rect stays
		// clear.
		t_canvas.drawARGB(0, 0, 0, 0);
		t_canvas.drawRoundRect(new RectF(t_rect), radius, radius, t_paint);
		// SRC_IN keeps source pixels only where the rounded rect has already drawn alpha, which
		// cuts the corners away.
		t_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		t_canvas.drawBitmap(bitmap, t_rect, t_rect, t_paint);
		return t_result;
	}

	/**
	 * 以quality压成JPEG后再解码
	 */
	public static Bitmap compressImage(Bitmap bitmap, int quality) {
		ByteArrayOutputStream t_stream = new ByteArrayOutputStream();
		// JPEG has no alpha channel, so transparent areas, such as toRoundCorner's corners, do not
		// survive. The quality value goes to Bitmap.compress, which accepts 0 to 100.
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, t_stream);
		return BitmapFactory.decodeStream(new ByteArrayInputStream(t_stream.toByteArray()));
	}

	public static Drawable bitmapToDrawable(Bitmap bitmap) {
		return new BitmapDrawable(bitmap);
	}
}
