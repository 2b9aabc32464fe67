/*
 * Drives the photo task from the task list through the camera to the gallery, and checks what
 * lands in the user media table and the trophy table. takePhoto grants the camera, writes a
 * picture and gives back the gallery intent; photos reads the rows stored for this walk instance
 * and task 4001. The second half recreates the task screen while the camera is out and checks that
 * the result still reaches the new screen and stores the camera's file.
 */
package cds.app.mav;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import cds.app.mav.db.UserMediaTable;
import cds.app.mav.view.UserGalleryActivity;

/** Job: the photo task (task 4001 of stop 101). */
public class PhotoTaskTest extends PlayTest {

	private List<HashMap<String, Object>> photos() {
		UserMediaTable media = new UserMediaTable(app);
		media.open();
		// Matches rows on both the walk instance that playWalk sets and the task id, so playWalk
		// must run first.
		List<HashMap<String, Object>> rows = media.findAll(new String[] {"*"},
				new String[] {"usermedia_walkinstance_id", "usermedia_task_id"}, new String[] {instanceId, "4001"});
		media.close();
		return rows;
	}

	@Test
	public void cameraPhotoStoredGalleryOpensOnItAndTaskCompletes() throws Exception {
		playWalk();
		Activity photoTask = task(0, 0);
		// No type 3 trophy for task 4001 exists before the photo is taken.
		assertFalse(trophy(3, "4001"));

		Intent gallery = takePhoto(photoTask);

		List<HashMap<String, Object>> rows = photos();
		assertEquals(1, rows.size());
		HashMap<String, Object> photo = rows.get(0);
		assertEquals("101", photo.get("usermedia_stop_id"));
		assertEquals("0", photo.get("usermedia_is_video"));
		assertTrue(new File((String) photo.get("usermedia_photo_uri")).exists());

		assertEquals(UserGalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertTrue(gallery.getBooleanExtra("_FOCUS_LAST", false));
		assertEquals("4001", gallery.getStringExtra("_TASK_ID"));
		Activity shown = start(UserGalleryActivity.class, gallery);
		assertEquals(View.VISIBLE, shown.findViewById(R.id.imgGalleryMain).getVisibility());
		click(shown, R.id.btnMenuDone);

		// The trophy appears only once the gallery the task opened has returned, even with a
		// cancelled result.
		shadowOf(photoTask).receiveResult(gallery, Activity.RESULT_CANCELED, null);
		assertTrue(trophy(3, "4001"));

		// recreated by the system while the camera is open: the photo is stored where the camera wrote it
		click(photoTask, R.id.btnTaskMedia);
		Intent camera = shadowOf(photoTask).getNextStartedActivityForResult().intent;
		// Keeps the controller that built the screen, because recreate replaces the activity and
		// screen.get() then gives the new one.
		ActivityController<?> screen = ReflectionHelpers.getField(shadowOf(photoTask), "controller");
		photoTask.recreate();
		settle();
		Activity again = screen.get();
		File picture = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// Puts a real picture at the camera's output path, as the camera would have written it.
		Files.copy(new File((String) photo.get("usermedia_photo_uri")).toPath(), picture.toPath());
		shadowOf(again).callOnActivityResult(0, Activity.RESULT_OK, null);
		// The second stored row is the one made after recreation, and its path is the EXTRA_OUTPUT
		// file, so the output location outlived the recreate.
		assertEquals(picture.getPath(), photos().get(1).get("usermedia_photo_uri"));
	}
}
