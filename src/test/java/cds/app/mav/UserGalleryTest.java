/*
 * Tests the user gallery opened from a stop home's gallery button. A photo taken for task 4001 is
 * shown, captioned, synced and then deleted, and the delete takes back the task, stop and walk
 * trophies it earned. photoRow reads the stored media row of task 4001 for the current instance
 * again on each call, so each check sees the database after the last action. The second test opens
 * the gallery of a stop that has no media.
 */
package cds.app.mav;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;

import cds.app.mav.db.UserMediaTable;

/** Job: the user gallery of a stop (or a task). */
public class UserGalleryTest extends PlayTest {

	private Activity gallery(int stop) throws Exception {
		Activity home = stopHome(stop);
		click(home, R.id.btnStopGallery);
		return follow(home);
	}

	private HashMap<String, Object> photoRow() {
		UserMediaTable media = new UserMediaTable(app);
		media.open();
		HashMap<String, Object> row = media.findAll(new String[] {"*"},
				new String[] {"usermedia_walkinstance_id", "usermedia_task_id"}, new String[] {instanceId, "4001"}).get(0);
		media.close();
		return row;
	}

	@Test
	public void photoShownCaptionSavedSyncedThenDeletedWithItsTrophies() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		playWalk();
		award(3, "4003");
		award(2, "102");
		// With task 4003 and stops 102 and 103 already awarded, the one photo for task 4001
		// completes stop 101 and walk 1 too.
		award(2, "103");
		Activity photoTask = task(0, 0);
		// The camera result is handed straight back to the task screen as RESULT_OK with no data
		// intent.
		shadowOf(photoTask).receiveResult(takePhoto(photoTask), Activity.RESULT_OK, null);
		assertTrue(trophy(3, "4001") && trophy(2, "101") && trophy(1, "1"));

		Activity gallery = gallery(0);
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.imgGalleryMain).getVisibility());
		assertEquals(View.GONE, gallery.findViewById(R.id.imgGalleryMainVid).getVisibility());
		((EditText) gallery.findViewById(R.id.txtGalleryCaption)).setText("Our group at the tower");
		click(gallery, R.id.btnMenuDone);
		assertEquals("Our group at the tower", photoRow().get("usermedia_caption"));

		// Reopening the gallery shows that the caption was loaded from storage and not just kept
		// in the old view.
		gallery = gallery(0);
		assertEquals("Our group at the tower",
				((EditText) gallery.findViewById(R.id.txtGalleryCaption)).getText().toString());
		click(gallery, R.id.btnWindowSync);
		assertTrue(service.requests().toString(), service.requests().contains("/uploadMedia.php"));
		// The uploaded record must carry the caption saved a moment before.
		assertEquals("Our group at the tower", service.media().get(0).optString("caption"));

		click(gallery, R.id.btnGalleryDelete);
		assertEquals("Are you sure you wish to delete this image?", dialogMessage());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(gallery.isFinishing());
		HashMap<String, Object> deleted = photoRow();
		// The delete marks the row with usermedia_deleted and keeps it, which is why photoRow
		// still finds it; only the image file is removed.
		assertNotNull(deleted.get("usermedia_deleted"));
		assertFalse(new File((String) deleted.get("usermedia_photo_uri")).exists());
		assertFalse(trophy(3, "4001") || trophy(2, "101") || trophy(1, "1"));

		// a new photo on the task screen, which heard nothing of the delete, wins them back
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		shadowOf(photoTask).receiveResult(takePhoto(photoTask), Activity.RESULT_OK, null);
		assertTrue(trophy(3, "4001") && trophy(2, "101") && trophy(1, "1"));
	}

	@Test
	public void withoutMediaShowsNoGalleryMessageAndCloses() throws Exception {
		playWalk();
		// No media was stored for stop 1 in this test.
		Activity gallery = gallery(1);
		assertEquals(app.getString(R.string.error_no_gallery), dialogMessage());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(gallery.isFinishing());
	}
}
