/*
 * Drives the identity-papers screen through Robolectric against the stub server. Photos of the
 * front, the back and the licence are picked through a gallery-or-camera dialog, handed back as
 * activity results, and then checked both on the buttons and in the stub server's member record.
 * The steps must run in the order pick, writePhoto, receiveResult: the result intent has to match
 * the one the screen started, and the photo file has to exist before the screen reads it. Papers
 * downloaded from the server are told apart from local photos by the stream each bitmap was
 * decoded from. The main screen opened through LoginTest is closed after every test.
 */
package cn.velvania.ownerandrenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.conn.EofSensorInputStream;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import appceo.base2.R;
import cn.velvania.JobTestBase;
import cn.velvania.registerandlogin.LoginTest;
import cn.velvania.registerandlogin.UserInfoAndLoginState;
import cn.velvania.relativefunction.ActivityMain;
import stubserver.StubServer;

public class SubmitIdentityTest extends JobTestBase {

	@After
	public void closeMainScreen() {
		// LoginTest keeps the main screen in a static field, so this class must close it too, or
		// the next test would find it still open.
		LoginTest.closeMain();
	}

	/** A photo file of the paper, as the gallery or the camera leaves it. */
	private static void writePhoto(File file) throws Exception {
		// The tests expect this 1600 by 1200 photo to be shown on a button as an 800 by 450
		// bitmap.
		Bitmap t_bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		// The parent folder is created first, so a path handed out through the camera intent can
		// be written even when its folder does not exist yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream t_out = new FileOutputStream(file)) {
			t_bitmap.compress(Bitmap.CompressFormat.JPEG, 90, t_out);
		}
	}

	/** Taps the paper's button and picks 相册 (0) or 相机 (1) in the dialog; returns the started picker. */
	private static Intent pick(ActivitySubmitIdentity screen, int button, int choice) {
		click(screen, button);
		// The button opens a chooser dialog, and the latest dialog is the way to reach its list.
		Dialog t_dialog = ShadowDialog.getLatestDialog();
		ListView t_list = findList(t_dialog.getWindow().getDecorView());
		// Position and id are both the choice, so 0 taps the first entry and 1 taps the second.
		t_list.performItemClick(null, choice, choice);
		// Callers pass this intent to receiveResult, which needs it to route the result back to
		// the screen.
		return shadowOf(screen).getNextStartedActivityForResult().intent;
	}

	private static Bitmap shown(Activity screen, int button) {
		Drawable t_drawable = ((ImageButton) screen.findViewById(button)).getDrawable();
		// Returns null when the button shows something other than a bitmap, such as a placeholder
		// resource, so callers can poll without a cast failing.
		return t_drawable instanceof BitmapDrawable ? ((BitmapDrawable) t_drawable).getBitmap() : null;
	}

	/** Waits until the three buttons show the papers as the server sent them (decoded from its answer). */
	private static void waitForDownloads(ActivitySubmitIdentity screen) {
		waitUntil("the papers on file shown", () -> fromServer(screen, R.id.submit_identity_front)
				&& fromServer(screen, R.id.submit_identity_back) && fromServer(screen, R.id.submit_identity_license));
	}

	private static boolean fromServer(ActivitySubmitIdentity screen, int button) {
		Bitmap t_bitmap = shown(screen, button);
		// A bitmap decoded from the HTTP client's EofSensorInputStream came straight out of a
		// server response, which separates a downloaded paper from a photo read from a local file.
		return t_bitmap != null && shadowOf(t_bitmap).getCreatedFromStream() instanceof EofSensorInputStream;
	}

	@Test
	public void anUnverifiedRenterUploadsThePapersAndSeesThemAgain() throws Exception {
		assertEquals("登录成功", LoginTest.logIn("13800000002", "newbie123"));
		ActivityMain t_main = LoginTest.openCentreTab().get();
		click(t_main, R.id.center_btn_auth);
		ActivityController<ActivitySubmitIdentity> t_controller =
				Robolectric.buildActivity(ActivitySubmitIdentity.class, waitForStarted(t_main)).setup();
		ActivitySubmitIdentity t_screen = t_controller.get();
		// This is the stub server's live member record; the waits below poll its fields as each
		// upload lands.
		JSONObject t_member = StubServer.state().member("1002");
		File t_dir = RuntimeEnvironment.getApplication().getCacheDir();

		Intent t_gallery = pick(t_screen, R.id.submit_identity_front, 0);
		assertEquals(Intent.ACTION_GET_CONTENT, t_gallery.getAction());
		assertEquals("image/*", t_gallery.getType());
		File t_front = new File(t_dir, "front.jpg");
		writePhoto(t_front);
		// A gallery pick returns the photo's URI as the result data.
		shadowOf(t_screen).receiveResult(t_gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(t_front)));
		assertEquals(800, shown(t_screen, R.id.submit_identity_front).getWidth());
		assertEquals(450, shown(t_screen, R.id.submit_identity_front).getHeight());
		// The stored name must be non-empty and must equal what the app records for the logged-in
		// user, which shows the app took the server's answer.
		waitUntil("the front uploaded", () -> !t_member.optString("idcard_pic").equals("")
				&& t_member.optString("idcard_pic").equals(UserInfoAndLoginState.getInstance().getIdcard_pic()));

		Intent t_camera = pick(t_screen, R.id.submit_identity_back, 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, t_camera.getAction());
		// A camera result carries no data, so the photo is written to the path the screen put in
		// EXTRA_OUTPUT and the result is sent with null.
		Uri t_output = t_camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writePhoto(new File(t_output.getPath()));
		shadowOf(t_screen).receiveResult(t_camera, Activity.RESULT_OK, null);
		waitUntil("the back uploaded", () -> !t_member.optString("idcard_bpic").equals(""));
		assertEquals(800, shown(t_screen, R.id.submit_identity_back).getWidth());

		Intent t_licence = pick(t_screen, R.id.submit_identity_license, 0);
		File t_licenceFile = new File(t_dir, "licence.jpg");
		writePhoto(t_licenceFile);
		shadowOf(t_screen).receiveResult(t_licence, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(t_licenceFile)));
		waitUntil("the licence uploaded", () -> !t_member.optString("licence_pic").equals("")
				&& t_member.optString("licence_pic").equals(UserInfoAndLoginState.getInstance().getLicence_pic()));
		// The upload's path must never appear in what the stub server recorded as cleartext.
		assertFalse(StubServer.state().cleartext.contains("File/doMemberFileUpload"));
		for (String t_field : new String[] { "idcard_pic", "idcard_bpic", "licence_pic" }) {
			// Each stored name must point to a non-empty file in the folder named by the
			// stub.files system property.
			assertTrue(new File(System.getProperty("stub.files"), t_member.getString(t_field)).length() > 0);
		}
		click(t_screen, R.id.submit_identity_complete);
		assertTrue(t_screen.isFinishing());
		// The first screen is torn down completely before a new one is launched, so the images
		// shown next must come from the server.
		t_controller.pause().stop().destroy();

		ActivitySubmitIdentity t_again = launch(ActivitySubmitIdentity.class);
		waitForDownloads(t_again);
		// An unverified member may still change the papers, so the buttons stay enabled after the
		// download.
		assertTrue(t_again.findViewById(R.id.submit_identity_front).isEnabled());
	}

	/** A camera photo taken while the system made the screen again is uploaded; one the server cannot store is not shown as sent. */
	@Test
	public void aPhotoIsSentAfterTheScreenWasMadeAgainAndAFailedOneIsNotShownAsSent() throws Exception {
		assertEquals("登录成功", LoginTest.logIn("13800000002", "newbie123"));
		ActivityController<ActivitySubmitIdentity> t_controller = Robolectric.buildActivity(ActivitySubmitIdentity.class).setup();
		JSONObject t_member = StubServer.state().member("1002");
		Intent t_camera = pick(t_controller.get(), R.id.submit_identity_back, 1);
		writePhoto(new File(((Uri) t_camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// recreate rebuilds the screen between starting the camera and getting its result, so the
		// new screen must still know where the photo was written.
		t_controller.recreate();
		shadowOf(t_controller.get()).receiveResult(t_camera, Activity.RESULT_OK, null);
		waitUntil("the back uploaded", () -> !t_member.optString("idcard_bpic").equals(""));

		// A copy of the member whose put always throws is swapped in, so the stub server fails to
		// store the next upload.
		StubServer.state().members.put("1002", new JSONObject(t_member.toString()) {
			@Override
			public JSONObject put(String name, Object value) throws JSONException {
				throw new JSONException("the server cannot store it");
			}
		});
		Intent t_gallery = pick(t_controller.get(), R.id.submit_identity_front, 0);
		File t_front = new File(RuntimeEnvironment.getApplication().getCacheDir(), "front.jpg");
		writePhoto(t_front);
		shadowOf(t_controller.get()).receiveResult(t_gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(t_front)));
		// After the failed upload, the front button must fall back to its placeholder drawable
		// instead of keeping the picked photo.
		waitUntil("the placeholder again", () -> ActivityOwnerCarsListTest.shownResource(t_controller.get(), R.id.submit_identity_front) == R.drawable.sub_identity_front);
		t_controller.pause().stop().destroy();
	}

	@Test
	public void aVerifiedRenterSeesThePapersWithoutChangingThem() {
		assertEquals("登录成功", LoginTest.logIn("13800000001", "renter123"));
		ActivitySubmitIdentity t_screen = launch(ActivitySubmitIdentity.class);
		// A verified renter's papers are read-only: all three buttons are disabled and the
		// complete button is hidden.
		assertFalse(t_screen.findViewById(R.id.submit_identity_front).isEnabled());
		assertFalse(t_screen.findViewById(R.id.submit_identity_back).isEnabled());
		assertFalse(t_screen.findViewById(R.id.submit_identity_license).isEnabled());
		assertEquals(View.GONE, t_screen.findViewById(R.id.submit_identity_complete).getVisibility());
		waitForDownloads(t_screen);
	}
}
