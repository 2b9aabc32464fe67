/*
 * Exercises the group detail screen, opened both for a verified code and from the walk home
 * profile button. The first test covers the missing-fields dialog, the member rows, the camera
 * permission and chooser, camera and gallery results, and checks that Done stores the group and
 * opens the walk home with its instance id. The second test checks that Done from the profile
 * saves the new name and returns without starting a walk home.
 */
package cds.app.mav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import cds.app.mav.view.GroupDetailActivity;
import cds.app.mav.view.WalkHomeActivity;

/** Job: group detail, from a verified code. */
public class GroupDetailTest extends PlayTest {

	@Test
	public void namedGroupWithMembersAndPhotoIsSavedAndOpensWalkHome() throws Exception {
		GroupDetailActivity group = group("HARB01");
		assertTrue(screen(group).contains("Your walk code is HARB01"));

		// Done is refused while the group has no name.
		click(group, R.id.btnGroupDone);
		assertEquals("Missing Fields", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(started(group, WalkHomeActivity.class));

		((EditText) group.findViewById(R.id.txtGroupName)).setText("Blue team");
		LinearLayout members = group.findViewById(R.id.loGroupMembers);
		click(group, R.id.txtAddGroupMember);
		member(members, 0).setText("Ann");
		// Enter on a member row adds the next row, which is why index 1 exists without a second
		// click.
		member(members, 0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		member(members, 1).setText("Bo");
		click(group, R.id.txtAddGroupMember);
		member(members, 2).setText("Cy");
		members.getChildAt(2).findViewById(R.id.imgRowNameRemove).performClick();
		// Three rows less the removed one leave Ann and Bo, later stored as "Ann,Bo".
		assertEquals(2, members.getChildCount());

		// the camera: permission first, then the chooser with the phone's camera app
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		// A single resolvable camera app is registered, so the chooser carries exactly one initial
		// intent.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		click(group, R.id.btnGroupPhoto);
		assertEquals(Manifest.permission.CAMERA, shadowOf(group).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// Robolectric does not call back after a permission request, so the grant is delivered to
		// the activity here.
		group.onRequestPermissionsResult(6, new String[] {Manifest.permission.CAMERA},
				new int[] {PackageManager.PERMISSION_GRANTED});
		Intent chooser = shadowOf(group).peekNextStartedActivityForResult().intent;
		Parcelable[] cameras = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		assertEquals(1, cameras.length);
		Uri output = ((Intent) cameras[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera writes to the EXTRA_OUTPUT file it was handed. A null result intent makes
		// that file the photo, stored with external flag 0.
		writePhoto(new File(output.getPath()));
		shadowOf(group).receiveResult(chooser, Activity.RESULT_OK, null);
		assertEquals(output.getPath(), instance("HARB01").get("walkinstance_photo_uri"));
		assertEquals("0", instance("HARB01").get("walkinstance_photo_external"));
		// a camera app that answers with an empty intent
		shadowOf(group).receiveResult(chooser, Activity.RESULT_OK, new Intent());
		assertEquals("0", instance("HARB01").get("walkinstance_photo_external"));

		// or the gallery
		File picked = new File(app.getExternalFilesDir(null), "picked.png");
		writePhoto(picked);
		// A result carrying a data Uri takes the gallery path: the picked file replaces the photo,
		// and the flag is 1 after Done.
		shadowOf(group).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		click(group, R.id.btnGroupDone);
		HashMap<String, Object> saved = instance("HARB01");
		assertEquals("Blue team", saved.get("walkinstance_groupname"));
		assertEquals("Ann,Bo", saved.get("walkinstance_members"));
		assertNotNull(saved.get("walkinstance_created"));
		assertEquals(picked.getPath(), saved.get("walkinstance_photo_uri"));
		assertEquals("1", saved.get("walkinstance_photo_external"));
		Intent next = started(group, WalkHomeActivity.class);
		assertEquals(saved.get("_id"), next.getStringExtra("_WALK_INSTANCE_ID"));
	}

	@Test
	public void openedFromProfileButtonDoneReturns() throws Exception {
		WalkHomeActivity home = walkHome();
		click(home, R.id.profileButton);
		GroupDetailActivity group = follow(home);
		assertEquals("Blue team", ((EditText) group.findViewById(R.id.txtGroupName)).getText().toString());
		((EditText) group.findViewById(R.id.txtGroupName)).setText("Red team");
		click(group, R.id.btnGroupDone);
		assertTrue(group.isFinishing());
		assertNull(started(group, WalkHomeActivity.class));
		assertEquals("Red team", instance("HARB01").get("walkinstance_groupname"));
	}

	/** The last started intent for the given screen, or null; the started list is drained. */
	private static Intent started(Activity from, Class<?> type) {
		// Every queued intent is read and the last one for the screen is kept, so later calls find
		// an empty list.
		Intent found = null;
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found = i;
		}
		return found;
	}

	private static EditText member(LinearLayout members, int index) {
		return members.getChildAt(index).findViewById(R.id.txtRowName);
	}

	private static void writePhoto(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A 64 by 48 PNG gives the file real image content.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
