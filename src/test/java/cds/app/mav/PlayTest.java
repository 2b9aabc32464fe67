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
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.robolectric.shadows.ShadowMediaPlayer;

import cds.app.mav.db.TrophyTable;
import cds.app.mav.db.WalkInstanceTable;

/** Plays walk 1: downloaded, a group saved under HARB01 through the app's own screens. */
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

	/** Walk 1 downloaded (once), code verified, group saved: the walk home that Done opens. */
	protected Activity playWalk(String walkCode, String groupName) throws Exception {
		if (codeScreen == null) codeScreen = downloadWalk(0);
		click(codeScreen, R.id.btnCodeStudent);
		Activity enter = follow(codeScreen);
		((EditText) enter.findViewById(R.id.txtWalkCode)).setText(walkCode);
		click(enter, R.id.btnCodeUse);
		Activity group = follow(enter);
		((EditText) group.findViewById(R.id.txtGroupName)).setText(groupName);
		click(group, R.id.btnGroupDone);
		walkHome = follow(group);
		WalkInstanceTable instances = new WalkInstanceTable(app);
		instances.open();
		instanceId = (String) instances.findOrCreateInstance(walkCode, "1").get("_id");
		instances.close();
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
