/*
 * Small lookups that need a Context: the app's versionCode from the package manager, and the
 * display width and height in pixels from the current resources, which follow the present
 * orientation.
 */
package cn.velvania.commonutil;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用版本号与屏幕尺寸（像素）
 */
public class PhoneInfo {

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If the package cannot be found, the method logs the exception and falls back to 0.
			return 0;
		}
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
