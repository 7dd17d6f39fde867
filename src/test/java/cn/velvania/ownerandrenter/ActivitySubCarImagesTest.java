/*
 * Checks uploading a car's photos from the third row's detail screen, one chosen from the gallery
 * and one taken by the camera. The test answers each activity started for a result by hand,
 * writing a 1000 x 800 JPEG where it is to be read from. It then waits for the stub server to
 * store resized copies and checks their sizes. It also checks that the stored cover is shown again
 * on a reopened photo screen and in a reloaded list. Finally it checks that a camera photo is
 * still uploaded when the screen is recreated while the camera is in front.
 */
package cn.velvania.ownerandrenter;

import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.cameraPhotoAcrossRecreate;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.open;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.openList;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.openRow;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.photo;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.pick;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.shownResource;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.storedSize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import appceo.base2.R;
import cn.velvania.JobTestBase;
import stubserver.StubServer;

public class ActivitySubCarImagesTest extends JobTestBase {

	@Test
	public void photosFromGalleryOrCameraAreUploadedInTheirSizesShownAgainAndTheCoverListsTheCar() throws Exception {
		ActivityOwnerCarsList t_list = openList("13800000003", "owner123", 3);
		// The third row is car 2003, whose list row had no image URL in the list test.
		Activity t_page = openRow(t_list, 2);
		Activity t_photos = open(t_page, R.id.owner_setdetail_carimg);
		// Before any upload the button shows its placeholder drawable.
		assertEquals(R.drawable.sub_carimg_frontleft, shownResource(t_photos, R.id.submit_carimg_frontleft));
		pick(t_photos, R.id.submit_carimg_frontleft, "相册");
		IntentForResult t_gallery = shadowOf(t_photos).getNextStartedActivityForResult();
		// The gallery pick is a GET_CONTENT request; the reply carries the photo as the result
		// intent's data URI.
		assertEquals(Intent.ACTION_GET_CONTENT, t_gallery.intent.getAction());
		File t_file = photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "car.jpg"));
		shadowOf(t_photos).receiveResult(t_gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(t_file)));
		// The list's cover URL gains /Uploads/ once the server has stored the first photo.
		waitUntil("the cover uploaded", () -> ActivityOwnerCarsList.mAllCarsItemList.get(2).getCover_list().contains("/Uploads/"));
		JSONObject t_cover = StubServer.state().car("2003").getJSONObject("cover");
		// From the 1000 x 800 source, the server keeps a 200 x 160 list picture and an 800 x 450
		// app picture.
		assertEquals("200x160 800x450", storedSize(t_cover.getString("list_pic")) + " " + storedSize(t_cover.getString("app_pic")));
		pick(t_photos, R.id.submit_carimg_side, "相机");
		IntentForResult t_camera = shadowOf(t_photos).getNextStartedActivityForResult();
		// The camera reply has no data; the screen reads the EXTRA_OUTPUT file it named, so the
		// photo is written there before the result is delivered.
		photo(new File(((Uri) t_camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(t_photos).receiveResult(t_camera.intent, Activity.RESULT_OK, null);
		waitUntil("the side uploaded", () -> StubServer.state().car("2003").has("side_pic"));
		// A side photo is stored only in the 800 x 450 app size checked here.
		assertEquals("800x450", storedSize(StubServer.state().car("2003").getJSONObject("side_pic").getString("app_pic")));

		// Opening the photo screen again loads the stored cover for this button.
		View t_again = open(t_page, R.id.owner_setdetail_carimg).findViewById(R.id.submit_carimg_frontleft);
		waitUntil("the cover shown again", () -> t_again.getBackground() instanceof BitmapDrawable);
		// A width of 800 shows that the app picture is drawn, not the 200-wide list one.
		assertEquals(800, ((BitmapDrawable) t_again.getBackground()).getBitmap().getWidth());
		// The stored photo is the background, so the placeholder drawable must be gone.
		assertNull("no placeholder drawn over the stored photo", ((ImageButton) t_again).getDrawable());
		launch(ActivityOwnerCarsList.class);
		waitUntil("the list again", () -> ActivityOwnerCarsList.mAllCarsItemList.size() == 3);
		// The list's cover now points at the stored list picture under the server's host.
		assertEquals("http://www.rental.example" + t_cover.getString("list_pic"),
				ActivityOwnerCarsList.mAllCarsItemList.get(2).getCover_list());
	}

	/** The system makes the screen again while the camera is in front: the photo is still uploaded. */
	@Test
	public void aCameraPhotoIsUploadedWhenTheScreenWasMadeAgain() throws Exception {
		Activity t_page = openRow(openList("13800000003", "owner123", 3), 2);
		click(t_page, R.id.owner_setdetail_carimg);
		// Built through a controller from the started intent, so that recreate can be called on
		// it.
		ActivityController<ActivitySubCarImages> t_photos = Robolectric.buildActivity(ActivitySubCarImages.class, waitForStarted(t_page)).setup();
		cameraPhotoAcrossRecreate(t_photos, R.id.submit_carimg_side);
		waitUntil("the side uploaded", () -> StubServer.state().car("2003").has("side_pic"));
		// The hand-built screen is taken through pause, stop and destroy, so it does not stay open
		// after the test.
		t_photos.pause().stop().destroy();
	}
}
