/*
 * Tests downloading walk 1 from its code screen. The first download goes ahead after the no-wifi
 * warning is confirmed, and it stores the walk's stops with their media, text, links and tasks,
 * its answers, and every media file. Later, a newer update time on the service makes the app offer
 * an update. When the service is down or replies with an error, the stored walk still opens. walk1
 * and assertMediaStored read the tables again on every call, and the @Before method grants storage
 * so that files can be written.
 */
package cds.app.mav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.widget.ListView;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import cds.app.mav.db.AnswerTable;
import cds.app.mav.db.ImageTable;
import cds.app.mav.db.StopTable;
import cds.app.mav.db.WalkTable;

/** Downloading a free walk from its code screen (the list row's walk button). */
public class WalkDownloadTest extends AppTest {

	@Before
	public void storageGranted() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private Activity codeScreen(Activity list) throws Exception {
		row((ListView) list.findViewById(android.R.id.list), 0).findViewById(R.id.btnWalkRowWalk).performClick();
		return follow(list);
	}

	private HashMap<String, Object> walk1() {
		WalkTable walks = (WalkTable) new WalkTable(app).open();
		HashMap<String, Object> walk = walks.findByExternalId("1");
		walks.close();
		return walk;
	}

	/** Every media file the stored walk names, with its local file present. */
	private List<String> assertMediaStored() throws Exception {
		WalkTable walks = (WalkTable) new WalkTable(app).open();
		// Its return value is unused; the lookup runs on the same table object just before
		// getMediaUrls.
		walks.findByExternalId("1");
		List<String> urls = walks.getMediaUrls();
		walks.close();
		ImageTable images = (ImageTable) new ImageTable(app).open();
		for (String url : urls) {
			Uri file = images.getImageUri(url);
			assertNotNull(url, file);
			// Each URL must map to a local file with content, not just to a row.
			assertTrue(url, new File(file.getPath()).length() > 0);
		}
		images.close();
		return urls;
	}

	@Test
	public void confirmedDownloadStoresWalkAndMedia() throws Exception {
		Activity code = codeScreen(walkList());
		// The first dialog is the no-wifi warning, and answering yes starts the download.
		assertEquals(app.getString(R.string.sync_nowifi), dialogMessage());
		answer(AlertDialog.BUTTON_POSITIVE);

		assertTrue(service.requests().contains("/getWalkDetails.php"));
		StopTable stops = (StopTable) new StopTable(app).open();
		HashMap<String, Object> tower = stops.findByExternalId("101");
		// Stop 101 belongs to walk 1 and has 2 media, 1 text, 2 links and 2 tasks.
		assertEquals("1", tower.get("stop_walk_id"));
		assertEquals(2, ((ArrayList<?>) tower.get("media")).size());
		assertEquals(1, ((ArrayList<?>) tower.get("text")).size());
		assertEquals(2, ((ArrayList<?>) tower.get("link")).size());
		assertEquals(2, ((ArrayList<?>) tower.get("task")).size());
		assertEquals("Harbour Steps", stops.findByExternalId("102").get("stop_title"));
		stops.close();
		AnswerTable answers = (AnswerTable) new AnswerTable(app).open();
		// Answer 5002 is stored with its text and its correct flag as the strings "1885" and "1".
		assertEquals("1885", answers.findByExternalId("5002").get("answer_answer"));
		assertEquals("1", answers.findByExternalId("5002").get("answer_correct"));
		answers.close();

		List<String> urls = assertMediaStored();
		assertTrue(urls.contains("http://service.example/images/stop101_clip.mp4"));
		// Each URL path must appear in the request log, so every file was fetched from the
		// service.
		for (String url : urls) assertTrue(url, service.requests().contains(new URL(url).getPath()));
		long downloaded = Long.parseLong((String) walk1().get("walk_downloaded_time"));
		// The download time is stored in seconds, so it is compared with the current time divided
		// by 1000, within 600 seconds.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - downloaded) < 600);
		assertTrue(screen(code).contains("Harbour Heritage Walk"));
	}

	@Test
	public void laterUpdateIsOfferedAndStoredWalkServesWhenServiceDown() throws Exception {
		downloadWalk(0);
		long downloaded = Long.parseLong((String) walk1().get("walk_downloaded_time"));
		// An update time 60 seconds after the download makes the stored walk count as out of date,
		// so the update dialog comes first.
		service.setUpdated("1", downloaded + 60);
		Activity list = walkList();
		// The service goes down only after the list has loaded, so it is the update fetch that
		// fails.
		service.setDown(true);
		Activity code = codeScreen(list);
		assertEquals(app.getString(R.string.walk_update), dialogMessage());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.sync_nowifi), dialogMessage());
		answer(AlertDialog.BUTTON_POSITIVE);

		// No download error is shown, and the stored walk opens with its stops and files
		// unchanged.
		assertFalse(dialogMessage().contains("Error Downloading"));
		assertTrue(screen(code).contains("Harbour Heritage Walk"));
		StopTable stops = (StopTable) new StopTable(app).open();
		assertEquals("Clock Tower", stops.findByExternalId("101").get("stop_title"));
		stops.close();
		assertMediaStored();
		// ">=" accepts a download time that was either kept or refreshed.
		assertTrue(Long.parseLong((String) walk1().get("walk_downloaded_time")) >= downloaded);

		// a service error in place of the walk: the stored walk serves as well
		service.setDown(false);
		// An update time an hour ahead makes the update prompt appear again.
		service.setUpdated("1", System.currentTimeMillis() / 1000 + 3600);
		service.failNext("/getWalkDetails.php", "Server busy, try later");
		code = codeScreen(walkList());
		answer(AlertDialog.BUTTON_POSITIVE);
		// The two answers confirm the update prompt and then the no-wifi warning.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(dialogMessage().contains("Error Downloading"));
		assertTrue(screen(code).contains("Harbour Heritage Walk"));
	}
}
