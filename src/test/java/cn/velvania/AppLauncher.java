/*
 * Builds each activity from the intent the previous one started, polling the shadow activity until
 * an intent appears, and stops once the main activity is reached. A screen that starts nothing
 * counts as the first-run guide only if it holds the guide's ViewFlow; each page is selected and
 * shot before the last button is clicked, and any other such screen fails the test. Every screen
 * is drawn into its own PNG, numbered by a counter shared across the whole run.
 */
package cn.velvania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import appceo.base2.R;
import cn.velvania.flowwidget.ViewFlow;
import cn.velvania.relativefunction.ActivityMain;
import cn.velvania.relativefunction.ActivitySplash_1;
import stubserver.StubServer;

/**
 * The start command (README): starts the backend stand-in, launches the manifest's launcher activity under
 * Robolectric as the phone would, follows every activity the app starts until the main screen, shows the
 * four tabs, prints the activities passed through and writes a PNG of each screen under target/screens/.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	/**
	 * The screens folder sits beside the stub-files folder: with the default "target/stub-files"
	 * the parent is "target", giving "target/screens".
	 */
	private final File mDir = new File(new File(System.getProperty("stub.files", "target/stub-files")).getParentFile(), "screens");
	private int mShot;

	@Test
	public void launch() throws Exception {
		StubServer.start();
		mDir.mkdirs();
		Intent t_intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity t_current = start(ActivitySplash_1.class, t_intent);
		while (!(t_current instanceof ActivityMain)) {
			Intent t_next = null;
			// Up to 200 rounds of 50 ms looper time plus 10 ms real sleep give worker threads time
			// to post back before the loop decides nothing was started.
			for (int i = 0; i < 200 && t_next == null; i++) {
				JobTestBase.idle(50);
				Thread.sleep(10);
				t_next = shadowOf(t_current).getNextStartedActivity();
			}
			if (t_next == null && t_current.findViewById(R.id.first_exe_viewflow) != null) {
				ViewFlow t_flow = (ViewFlow) t_current.findViewById(R.id.first_exe_viewflow);
				for (int i = 0; i < t_flow.getAdapter().getCount(); i++) {
					t_flow.setSelection(i);
					JobTestBase.idle(100);
					shoot(t_current, "page" + (i + 1));
				}
				System.out.println("user: taps the guide's last button");
				t_flow.getSelectedView().findViewById(R.id.first_exe_btngonow).performClick();
				// Goes back to polling the same activity, on the expectation that the button click
				// has made it start the next one.
				continue;
			}
			if (t_next == null) {
				throw new AssertionError(t_current.getClass().getSimpleName() + " started nothing");
			}
			t_current = start(Class.forName(t_next.getComponent().getClassName()).asSubclass(Activity.class), t_next);
		}
		int[] t_tabs = {R.id.main_select_cars, R.id.main_renter, R.id.main_owner, R.id.main_center};
		for (int t_tab : t_tabs) {
			System.out.println("user: taps the tab " + t_current.getResources().getResourceEntryName(t_tab));
			t_current.findViewById(t_tab).performClick();
			JobTestBase.idle(1500);
			shoot(t_current, t_current.getResources().getResourceEntryName(t_tab));
		}
	}

	private Activity start(Class<? extends Activity> activityClass, Intent intent) throws Exception {
		System.out.println("activity: " + activityClass.getName());
		Activity t_activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		JobTestBase.idle(300);
		shoot(t_activity, "");
		return t_activity;
	}

	private void shoot(Activity activity, String what) throws Exception {
		View t_root = activity.getWindow().getDecorView();
		// At least 1 px each way, since Bitmap.createBitmap rejects a zero width or height, which
		// a view not yet laid out would give.
		Bitmap t_bitmap = Bitmap.createBitmap(Math.max(t_root.getWidth(), 1), Math.max(t_root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		t_root.draw(new Canvas(t_bitmap));
		// Files are numbered by mShot in order, for example "03-ActivityMain-main_renter.png", or
		// without the last part when what is empty.
		File t_file = new File(mDir, String.format("%02d-%s%s.png", ++mShot, activity.getClass().getSimpleName(),
				what.isEmpty() ? "" : "-" + what));
		try (FileOutputStream t_out = new FileOutputStream(t_file)) {
			t_bitmap.compress(Bitmap.CompressFormat.PNG, 100, t_out);
		}
		System.out.println("screen: " + t_file.getCanonicalPath());
	}
}
