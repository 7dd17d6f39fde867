/*
 * Checks that the screen-size screen shows each measure in its own text view, building the
 * expected width and height from the same display metrics the screen reads.
 */
package cn.velvania.relativefunction;

import static org.junit.Assert.assertEquals;

import android.os.Build;
import android.util.DisplayMetrics;

import org.junit.Test;

import appceo.base2.R;
import cn.velvania.JobTestBase;

public class ActivityScreenSizeTest extends JobTestBase {

	@Test
	public void eachMeasureShowsOnItsOwnLine() {
		ActivityScreenSize t_screen = launch(ActivityScreenSize.class);
		DisplayMetrics t_dm = t_screen.getResources().getDisplayMetrics();
		// Pixels are divided by densityDpi over 160: at 160 dpi the scale is 1.0, so 320 px reads
		// as "320.0dp".
		float t_scale = t_dm.densityDpi / 160f;
		assertEquals("getScreenWidth = " + t_dm.widthPixels / t_scale + "dp, (" + t_dm.widthPixels + "px)",
				text(t_screen, R.id.width));
		assertEquals("getScreenHeight = " + t_dm.heightPixels / t_scale + "dp, (" + t_dm.heightPixels + "px)",
				text(t_screen, R.id.height));
		// The maker's name is put in front of the model unless the model already starts with it.
		String t_model = Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL;
		assertEquals("phone name = " + t_model, text(t_screen, R.id.model));
		assertEquals("screen type = medium screen", text(t_screen, R.id.resolution));
		assertEquals("density = mdpi 1.0", text(t_screen, R.id.density));
		assertEquals("device type = Mobile", text(t_screen, R.id.dev_type));
	}
}
