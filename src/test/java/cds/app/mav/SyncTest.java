/*
 * Tests sync from the home menu's sync button: what goes up to the service, which rows get flagged
 * as synced, and the dialogs for failure, no network or nothing to sync. The main test stores a
 * group with a gallery photo plus a stop photo, then syncs four times: a failed walk data upload,
 * a failed media upload, a full upload, and a repeat that must send nothing. stored reads the
 * synced flags back, and picture copies a sample image into the public pictures folder.
 */
package cds.app.mav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import cds.app.mav.db.UserMediaTable;
import cds.app.mav.db.WalkInstanceTable;
import cds.app.mav.view.GroupDetailActivity;

/** Sync from the home menu's sync button. */
public class SyncTest extends PlayTest {

	@Before
	public void permissionsGranted() {
		// Granted before each test, so neither the group photo chooser nor the camera stops to
		// ask.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
	}

	/** A picture on the device, as the camera or gallery leaves it. */
	private static File picture(String name) throws Exception {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// The pictures folder may not exist yet, and the copy below needs it.
		dir.mkdirs();
		File file = new File(dir, name);
		Files.copy(new File("stubs/service/data/images/stop101_photo.png").toPath(), file.toPath());
		return file;
	}

	private void syncFromHome() {
		Activity home = home();
		// The sync button is looked up under the home screen's content view.
		home.findViewById(android.R.id.content).findViewById(R.id.btnWindowSync).performClick();
		settle();
	}

	private HashMap<String, Object> stored(String table, String id) {
		if (table.equals("usermedia")) {
			// open() hands back the table, which is cast to UserMediaTable to reach
			// findByExternalId.
			UserMediaTable media = (UserMediaTable) new UserMediaTable(app).open();
			HashMap<String, Object> row = media.findByExternalId(id);
			media.close();
			return row;
		}
		WalkInstanceTable instances = (WalkInstanceTable) new WalkInstanceTable(app).open();
		HashMap<String, Object> row = instances.findByExternalId(id);
		instances.close();
		return row;
	}

	@Test
	public void groupsPhotosAndMediaGoUpOnceAndErrorsShow() throws Exception {
		// a group saved with a verified code and a gallery photo, on the downloaded walk
		Activity group = group("HARB01");
		click(group, R.id.btnGroupPhoto);
		Intent chooser = shadowOf(group).getNextStartedActivityForResult().intent;
		shadowOf(group).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture("group.png"))));
		((EditText) group.findViewById(R.id.txtGroupName)).setText("Blue team");
		click(group, R.id.btnGroupDone);
		String instanceId = (String) instance("HARB01").get("_id");
		// a photo taken at the clock tower, stored as TakePhotoActivity stores it
		HashMap<String, Object> photo = new HashMap<>();
		// The external id is built from the instance id, stop 101 and a count of 1.
		photo.put("external_id", instanceId + "_101_1");
		photo.put("usermedia_walkinstance_id", instanceId);
		photo.put("usermedia_photo_uri", picture("tower.png").getPath());
		photo.put("usermedia_stop_id", "101");
		UserMediaTable media = (UserMediaTable) new UserMediaTable(app).open();
		// save's return value serves both to read the row back by external id and to match the id
		// the service receives.
		String mediaId = Long.toString(media.save(null, photo));
		media.close();

		// The next walk data upload fails with this message, which appears as a dialog; the group
		// photo and the media stay unsynced and no group reaches the service.
		service.failNext("/uploadWalkData.php", "Server busy, try later");
		syncFromHome();
		assertEquals("Server busy, try later", dialogMessage());
		assertEquals("0", stored("walkinstance", instanceId).get("walkinstance_photo_synced"));
		assertEquals("0", stored("usermedia", mediaId).get("usermedia_synced"));
		assertTrue(service.walkInstances().isEmpty());

		// a failed media upload leaves the record unsynced for the next sync
		service.failNext("/uploadMedia.php", "Server busy, try later");
		syncFromHome();
		// This time the group goes up but the media upload fails, so its flag stays "0" and the
		// next sync retries it.
		assertEquals(1, service.walkInstances().size());
		assertEquals("0", stored("usermedia", mediaId).get("usermedia_synced"));

		syncFromHome();
		List<JSONObject> groups = service.walkInstances();
		assertEquals(1, groups.size());
		assertEquals("HARB01", groups.get(0).getString("code"));
		assertEquals("Blue team", groups.get(0).getString("name"));
		// Three stops, because the walk was downloaded; the offline test's walk was not, and its
		// list of stops is empty.
		assertEquals(3, groups.get(0).getJSONArray("stops").length());
		assertTrue(groups.get(0).has("groupPhoto"));
		assertEquals(1, service.media().size());
		assertEquals(mediaId, service.media().get(0).getString("id"));
		assertEquals("HARB01", service.media().get(0).getString("code"));
		assertTrue(service.media().get(0).has("file"));
		// Two files: the group photo and the stop photo.
		assertEquals(2, service.uploadedFiles().size());
		assertEquals("1", stored("walkinstance", instanceId).get("walkinstance_photo_synced"));
		assertEquals("1", stored("usermedia", mediaId).get("usermedia_synced"));

		// Everything is now flagged "1", so this sync sends nothing new.
		syncFromHome();
		assertEquals(2, service.uploadedFiles().size());
		assertEquals(1, service.walkInstances().size());
		assertEquals(1, service.media().size());
		// the service's calls, with the device's login, go over https
		for (String path : service.plainRequests()) assertFalse(path, path.endsWith(".php"));
	}

	@Test
	public void groupOfAWalkNotDownloadedWaitsWhileOfflineThenSyncsWithoutStops() throws Exception {
		// "Not Now" to the Wi-Fi question, then a group entered for the walk
		Activity list = walkList();
		row((ListView) list.findViewById(android.R.id.list), 0).findViewById(R.id.btnWalkRowWalk).performClick();
		Activity code = follow(list);
		// The negative answer to the Wi-Fi question means walk 1 is never downloaded.
		answer(AlertDialog.BUTTON_NEGATIVE);
		GroupDetailActivity group = group(code, "HARB01");
		((EditText) group.findViewById(R.id.txtGroupName)).setText("Red team");
		click(group, R.id.btnGroupDone);

		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = network.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// Removing the mobile network info leaves the device without a connection, so sync shows
		// the network error and makes no request.
		shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		syncFromHome();
		assertEquals(app.getString(R.string.error_network_sync), dialogMessage());
		assertFalse(service.requests().contains("/getSyncedMedia.php"));

		// Putting the network info back lets the waiting group sync.
		shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		syncFromHome();
		assertEquals("Red team", service.walkInstances().get(0).getString("name"));
		// No stops are sent, since the walk's stops were never downloaded.
		assertEquals(0, service.walkInstances().get(0).getJSONArray("stops").length());
	}

	@Test
	public void nothingToSyncSaysSo() {
		syncFromHome();
		assertEquals("No Data to Sync", dialogMessage());
		// Nothing is stored, so sync makes no request at all.
		assertTrue(service.requests().isEmpty());
	}
}
