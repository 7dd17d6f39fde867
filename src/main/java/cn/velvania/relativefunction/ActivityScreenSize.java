/*
 * Shows a device report once in onCreate: screen width and height in dp and px, a display name
 * from manufacturer and model, a density bucket, and whether the device has a telephony radio.
 * Values come from the resources' DisplayMetrics and from TelephonyManager; the two converters
 * scale by densityDpi over the 160 dpi baseline.
 */
package cn.velvania.relativefunction;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.TextView;

import appceo.base2.R;

public class ActivityScreenSize extends Activity {

	private ImageView mImgView;
	private TextView mTvWidth;
	private TextView mTvHeight;
	private TextView mTvModel;
	private TextView mTvResolution;
	private TextView mTvDensity;
	private TextView mTvDevType;
	private DisplayMetrics mDisMetrics;
	private TelephonyManager mTelphonyManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_size);

		mImgView = (ImageView) findViewById(R.id.first_exe_bimg);
		mTvWidth = (TextView) findViewById(R.id.width);
		mTvHeight = (TextView) findViewById(R.id.height);
		mTvModel = (TextView) findViewById(R.id.model);
		mTvResolution = (TextView) findViewById(R.id.resolution);
		mTvDensity = (TextView) findViewById(R.id.density);
		mTvDevType = (TextView) findViewById(R.id.dev_type);

		mDisMetrics = getResources().getDisplayMetrics();
		mTelphonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Example: widthPixels 1080 at densityDpi 480 gives 1080 / (480 / 160) = 360 dp, shown as
		// "360.0dp, (1080px)".
		mTvWidth.setText("getScreenWidth = " + convertPixelsToDp(mDisMetrics.widthPixels)
				+ "dp, (" + mDisMetrics.widthPixels + "px" + ")");

		mTvHeight.setText("getScreenHeight = " + convertPixelsToDp(mDisMetrics.heightPixels)
				+ "dp, (" + mDisMetrics.heightPixels + "px" + ")");

		String manufacturer = Build.MANUFACTURER;
		String models = Build.MODEL;
		String text_model = models;
		// Avoids repeating the brand: a model already starting with the manufacturer's name is
		// used as is, otherwise the two are joined with a space.
		if (models.startsWith(manufacturer)) {
			text_model = models;
		} else {
			text_model = manufacturer + " " + models;
		}

		// 设置手机名称在mTvModel上
		mTvModel.setText("phone name = " + text_model);
		// 密度
		String text_density = null;
		// 屏幕类型
		String text_screen = null;
		// Only the four listed buckets are matched; any other densityDpi, such as 480, leaves both
		// strings null, and the concatenation below prints them as "null".
		switch (mDisMetrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			text_screen = "small";
			text_density = "ldpi";
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			text_screen = "medium";
			text_density = "mdpi";
			break;
		case DisplayMetrics.DENSITY_HIGH:
			text_screen = "large";
			text_density = "xdpi";
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			text_screen = "xlarge";
			text_density = "xhdpi";
			break;
		default:
			break;
		}
		mTvResolution.setText("screen type = " + text_screen + " screen");

		mTvDensity.setText("density = " + text_density + " "
				+ Float.toString(mDisMetrics.density));

		// 当前设施的类型
		int type_device_curr = mTelphonyManager.getPhoneType();
		String type_device = "";
		// A phone type of NONE, meaning no telephony radio, is reported as a tablet; any other
		// radio type counts as mobile.
		if (type_device_curr == TelephonyManager.PHONE_TYPE_NONE) {
			type_device = "Tablet";
		} else {
			type_device = "Mobile";
		}

		// 设置设备类型mTvDevType上
		mTvDevType.setText("device type = " + type_device);
		
		getResources();
	}

	/**
	 * Multiplies by densityDpi / DENSITY_DEFAULT; the float cast keeps the ratio from truncating,
	 * so 240 / 160 gives 1.5 rather than 1.
	 */
	public float convertDpToPixel(float dp) {
		float px = dp
				* ((float) mDisMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
		return px;
	}
	
	/**
	 * Inverse of convertDpToPixel; example: 600 px at densityDpi 240 gives 600 / 1.5 = 400 dp.
	 */
	public float convertPixelsToDp(float px) {
		float dp = px / ((float) mDisMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
		return dp;
	}
}
