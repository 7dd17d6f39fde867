package cn.velvania;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.velvania.intercloudcars.FragmentAdapter;
import cn.velvania.registerandlogin.UserInfoAndLoginState;
import stubserver.StubServer;

/** Runs a job as a user would: the app under Robolectric against the backend stand-in, freshly seeded. */
@RunWith(AppTestRunner.class)
public abstract class JobTestBase {
	private static final List<ActivityController<?>> sLaunched = new ArrayList<ActivityController<?>>();

	@Before
	public void startBackend() throws Exception {
		newProcess();
		StubServer.start();
		StubServer.reset();
		UserInfoAndLoginState.getInstance().setIsLogin(false);
		PayTask.setAnswerPaidForTest(false);
	}

	/**
	 * Each test is a new launch of the app: the tab fragments the app keeps in statics for its process are
	 * dropped, as a new process would not have them (screens of earlier tests still hold the old ones).
	 */
	private static void newProcess() throws Exception {
		for (Field t_field : FragmentAdapter.class.getDeclaredFields()) {
			if (Modifier.isStatic(t_field.getModifiers()) && Fragment.class.isAssignableFrom(t_field.getType())) {
				t_field.setAccessible(true);
				t_field.set(null, null);
			}
		}
	}

	/** Lets the main looper and the app's worker threads run until the condition holds (15 s at most). */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long t_end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > t_end) {
				fail("timed out waiting for: " + what);
			}
			idle(50);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Advances the main looper's clock by ms, running what falls due. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The phone's network provider reports this position now. */
	public static void simulateFix(double lat, double lng) {
		Location t_fix = new Location(LocationManager.NETWORK_PROVIDER);
		t_fix.setLatitude(lat);
		t_fix.setLongitude(lng);
		t_fix.setTime(System.currentTimeMillis());
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(t_fix);
	}

	/** Volley's dispatcher threads running now (each request queue starts its own until stopped). */
	public static long volleyThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().startsWith("com.android.volley.")).count();
	}

	public static void waitForToast(String text) {
		waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	public static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static <T extends Activity> T launch(Class<T> activityClass) {
		return launch(activityClass, new Intent());
	}

	public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
		ActivityController<T> t_controller = Robolectric.buildActivity(activityClass, intent);
		sLaunched.add(t_controller);
		return t_controller.setup().get();
	}

	/** Ends the screens a test opened, as the phone does when the app goes away. */
	@After
	public void closeScreens() {
		for (int i = sLaunched.size() - 1; i >= 0; i--) {
			try {
				sLaunched.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
				// already ended by the app itself
			}
		}
		sLaunched.clear();
		idle(100);
	}

	/** Waits for the activity to start another one and returns its intent. */
	public static Intent waitForStarted(Activity activity) {
		Intent[] t_next = new Intent[1];
		waitUntil("an activity started by " + activity.getClass().getSimpleName(),
				() -> (t_next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return t_next[0];
	}

	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	public static void click(Activity activity, int id) {
		View t_view = activity.findViewById(id);
		if (!t_view.performClick()) {
			fail("nothing answers a click on " + activity.getResources().getResourceEntryName(id));
		}
	}

	/** The first ListView in a view tree (a dialog's list of choices). */
	public static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView t_found = findList(((ViewGroup) view).getChildAt(i));
			if (t_found != null) {
				return t_found;
			}
		}
		return null;
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
