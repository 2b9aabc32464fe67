package cds.app.mav;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.robolectric.shadows.ShadowMediaPlayer;

import cds.app.mav.db.TrophyTable;
import cds.app.mav.db.WalkInstanceTable;
import cds.app.mav.view.GroupDetailActivity;
import cds.app.mav.view.WalkHomeActivity;

/** The play path of a downloaded walk through the app's own screens: code screen → student → code → group → walk home. */
public abstract class PlayTest extends AppTest {
	protected Activity codeScreen;
	protected Activity walkHome;
	protected String instanceId;
	/** The media players the app created, in order. */
	protected final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void sounds() {
		// the device plays the app's raw sounds
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	/** The code entry screen that the code screen's student button opens. */
	protected static Activity codeEnter(Activity codeScreen) throws Exception {
		click(codeScreen, R.id.btnCodeStudent);
		return follow(codeScreen);
	}

	/** The group screen that a verified code opens. */
	protected GroupDetailActivity group(Activity codeScreen, String code) throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity enter = codeEnter(codeScreen);
		((EditText) enter.findViewById(R.id.txtWalkCode)).setText(code);
		click(enter, R.id.btnCodeUse);
		return follow(enter);
	}

	protected GroupDetailActivity group(String code) throws Exception {
		return group(downloadWalk(0), code);
	}

	/** A group saved under the given code and name, then its walk home. */
	protected WalkHomeActivity walkHome(Activity codeScreen, String code, String name) throws Exception {
		GroupDetailActivity group = group(codeScreen, code);
		((EditText) group.findViewById(R.id.txtGroupName)).setText(name);
		click(group, R.id.btnGroupDone);
		return follow(group);
	}

	/** Walk 1 downloaded, a group saved under HARB01, then its walk home. */
	protected WalkHomeActivity walkHome() throws Exception {
		return walkHome(downloadWalk(0), "HARB01", "Blue team");
	}

	/** Walk 1's group row for the code, read through the app's table. */
	protected HashMap<String, Object> instance(String code) {
		WalkInstanceTable table = new WalkInstanceTable(app);
		table.open();
		HashMap<String, Object> row = table.findOrCreateInstance(code, "1");
		table.close();
		return row;
	}

	/** Walk 1 downloaded (once), code verified, group saved: the walk home that Done opens. */
	protected Activity playWalk(String walkCode, String groupName) throws Exception {
		if (codeScreen == null) codeScreen = downloadWalk(0);
		walkHome = walkHome(codeScreen, walkCode, groupName);
		instanceId = (String) instance(walkCode).get("_id");
		return walkHome;
	}

	protected Activity playWalk() throws Exception {
		return playWalk("HARB01", "Owls");
	}

	/** The stop home from the walk home's row button of the stop at this position. */
	protected Activity stopHome(int position) throws Exception {
		row((ListView) walkHome.findViewById(R.id.lstCustom), position).findViewById(R.id.btnStopRowOrder).performClick();
		return follow(walkHome);
	}

	/** The stop home's Tasks button, then the task row at this position. */
	protected Activity task(int stop, int position) throws Exception {
		Activity home = stopHome(stop);
		click(home, R.id.btnStopTasks);
		Activity taskList = follow(home);
		ListView list = (ListView) taskList.findViewById(R.id.lstCustom);
		list.performItemClick(row(list, position), position, position);
		return follow(taskList);
	}

	/**
	 * The photo task's camera: the button asks for the camera permission, the user allows it, the
	 * camera writes its picture to the task's EXTRA_OUTPUT file and returns. Gives the intent of the
	 * gallery the task opens next.
	 */
	protected Intent takePhoto(Activity photoTask) throws Exception {
		click(photoTask, R.id.btnTaskMedia);
		assertEquals(Manifest.permission.CAMERA, shadowOf(photoTask).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		photoTask.onRequestPermissionsResult(5, new String[] {Manifest.permission.CAMERA},
				new int[] {PackageManager.PERMISSION_GRANTED});
		Intent camera = shadowOf(photoTask).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File picture = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picture);
		shadowOf(photoTask).receiveResult(camera, Activity.RESULT_OK, null);
		settle();
		return shadowOf(photoTask).getNextStartedActivityForResult().intent;
	}

	protected boolean trophy(int type, String contentId) {
		TrophyTable trophies = new TrophyTable(app);
		trophies.open();
		boolean has = trophies.hasTrophyWithInstance(type, instanceId, contentId);
		trophies.close();
		return has;
	}

	/** A trophy won elsewhere on the walk, as the app stores it. */
	protected void award(int type, String contentId) {
		TrophyTable trophies = new TrophyTable(app);
		trophies.open();
		trophies.insertTrophy(type, instanceId, contentId);
		trophies.close();
	}
}
