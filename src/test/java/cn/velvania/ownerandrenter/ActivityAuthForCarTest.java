/*
 * Tests the car papers screen opened from a car's page. It shows a placeholder for each paper,
 * takes a camera photo through the system capture intent, uploads it, and shows it again on the
 * next open. The first test drives the camera round trip by hand with shadows, writing the photo
 * to the output file the intent names. The second hands that round trip to
 * cameraPhotoAcrossRecreate, so that the screen is made again in between. Both tests check the
 * stub server's record for car 2003.
 */
package cn.velvania.ownerandrenter;

import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.cameraPhotoAcrossRecreate;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.open;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.openList;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.openRow;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.photo;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.pick;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.shownResource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageButton;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import appceo.base2.R;
import cn.velvania.JobTestBase;
import stubserver.StubServer;

public class ActivityAuthForCarTest extends JobTestBase {

	@Test
	public void aCameraPhotoOfThePapersIsUploadedAndShownAgainBesideThePlaceholders() throws Exception {
		ActivityOwnerCarsList t_list = openList("13800000003", "owner123", 3);
		Activity t_page = openRow(t_list, 2);
		Activity t_papers = open(t_page, R.id.owner_setdetail_auth);
		// The pause gives the screen time to set its images before the placeholder checks.
		idle(500);
		int[] t_buttons = { R.id.auth_forcar_identity_front, R.id.auth_forcar_identity_back, R.id.auth_forcar_insure, R.id.auth_forcar_license };
		int[] t_placeholders = { R.drawable.sub_identity_front, R.drawable.sub_identity_back, R.drawable.sub_identity_sure, R.drawable.sub_identity_licence };
		for (int i = 0; i < 4; i++) {
			// Each of the four buttons shows its own placeholder for car 2003.
			assertEquals(t_placeholders[i], shownResource(t_papers, t_buttons[i]));
		}

		// Choosing 相机 starts the capture intent for a result, which the shadow records instead of
		// opening a camera.
		pick(t_papers, R.id.auth_forcar_license, "相机");
		IntentForResult t_camera = shadowOf(t_papers).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, t_camera.intent.getAction());
		// The photo is written to the path given as EXTRA_OUTPUT before RESULT_OK is delivered, so
		// the file is there when the screen reacts to the result.
		photo(new File(((Uri) t_camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(t_papers).receiveResult(t_camera.intent, Activity.RESULT_OK, null);
		// A stored path containing /Uploads/ marks the upload as done; the list item holds the
		// server's path behind a base address.
		waitUntil("the licence uploaded", () -> ActivityOwnerCarsList.mAllCarsItemList.get(2).getLicence_pic().contains("/Uploads/"));
		assertEquals("http://www.carrental.example" + StubServer.state().car("2003").getString("licence_pic"),
				ActivityOwnerCarsList.mAllCarsItemList.get(2).getLicence_pic());
		assertFalse(StubServer.state().cleartext.contains("File/doCarOwnerFileUpload"));

		Activity t_again = open(t_page, R.id.owner_setdetail_auth);
		ImageButton t_licence = t_again.findViewById(R.id.auth_forcar_license);
		// A bitmap wider than 64 px is taken as the uploaded photo having loaded.
		waitUntil("the licence shown again", () -> t_licence.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) t_licence.getDrawable()).getBitmap().getWidth() > 64);
		// Only the licence was replaced, so the other buttons keep their placeholders.
		assertEquals(R.drawable.sub_identity_sure, shownResource(t_again, R.id.auth_forcar_insure));
		assertEquals(R.drawable.sub_identity_front, shownResource(t_again, R.id.auth_forcar_identity_front));
	}

	/** The system makes the screen again while the camera is in front: the photo is still uploaded. */
	@Test
	public void aCameraPhotoIsUploadedWhenTheScreenWasMadeAgain() throws Exception {
		Activity t_page = openRow(openList("13800000003", "owner123", 3), 2);
		click(t_page, R.id.owner_setdetail_auth);
		// The intent the page started is built into a controller, so the helper can make the
		// screen again.
		ActivityController<ActivityAuthForCar> t_papers = Robolectric.buildActivity(ActivityAuthForCar.class, waitForStarted(t_page)).setup();
		cameraPhotoAcrossRecreate(t_papers, R.id.auth_forcar_insure);
		waitUntil("the insurance uploaded", () -> StubServer.state().car("2003").optString("insure_pic").startsWith("/Uploads/"));
		// The screen is taken through pause, stop and destroy at the end of the test.
		t_papers.pause().stop().destroy();
	}
}
