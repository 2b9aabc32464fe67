/*
 * Tests the shared tab and action bar on the stop screen, the take photo screen, the large image
 * viewer and two help screens. stopIntent downloads walk 1, opens the fun walk home and captures
 * the intent a stop row starts, which the tests reuse to start the stop and photo screens
 * directly. Camera results are produced by copying a sample image to the EXTRA_OUTPUT path and
 * sending a result. touch builds multi-pointer MotionEvents, and matrix reads the image view's
 * transform so drag and pinch can be measured.
 */
package cds.app.mav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import cds.app.mav.db.ImageTable;
import cds.app.mav.db.UserMediaTable;
import cds.app.mav.view.AboutActivity;
import cds.app.mav.view.CodeHelpActivity;
import cds.app.mav.view.GroupDetailActivity;
import cds.app.mav.view.LargeImageActivity;
import cds.app.mav.view.MenuActivity;
import cds.app.mav.view.StopHomeActivity;
import cds.app.mav.view.TakePhotoActivity;
import cds.app.mav.view.TeacherHelpActivity;
import cds.app.mav.view.TrophyListActivity;

/** Jobs 20-23: tab bar and action bar, take photo, large image, help screens. */
public class SmallScreensTest extends AppTest {

	/** The intent of stop 101's screen, from the fun walk home's first stop row. */
	private Intent stopIntent() throws Exception {
		Activity code = downloadWalk(0);
		click(code, R.id.btnCodeFun);
		Activity walkHome = follow(code);
		row((ListView) walkHome.findViewById(R.id.lstCustom), 0).findViewById(R.id.btnStopRowOrder).performClick();
		// Returns the intent instead of following it, so callers can start StopHomeActivity from
		// it or retarget it to another screen that keeps the same extras.
		return shadowOf(walkHome).getNextStartedActivity();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Intent clickTab(Activity activity, int id) {
		click(activity, id);
		// Reads the one intent each tab click starts, keeping the queue in step with the clicks.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void tabBarAndActionBar() throws Exception {
		Intent intent = stopIntent();
		Activity stop = start(StopHomeActivity.class, intent);
		assertEquals("Harbour Heritage Walk", text(stop, R.id.txtWindowTitle));
		assertEquals("Clock Tower", text(stop, R.id.txtWindowSubTitle));
		assertEquals(View.VISIBLE, stop.findViewById(R.id.txtWindowSubTitle).getVisibility());

		Intent trophies = clickTab(stop, R.id.trophyButton);
		assertEquals(TrophyListActivity.class.getName(), trophies.getComponent().getClassName());
		assertEquals(intent.getStringExtra("_WALK_INSTANCE_ID"),
				trophies.getStringExtra(TrophyListActivity.EXTRA_WALK_INSTANCE_ID));
		Intent profile = clickTab(stop, R.id.profileButton);
		assertEquals(GroupDetailActivity.class.getName(), profile.getComponent().getClassName());
		// The fun walk uses the code FUN, which the profile tab passes on with walk id 1.
		assertEquals("FUN", profile.getStringExtra("_WALK_CODE"));
		assertEquals("1", profile.getStringExtra("_WALK_ID"));
		assertEquals(AboutActivity.class.getName(), clickTab(stop, R.id.moreButton).getComponent().getClassName());
		Intent home = clickTab(stop, R.id.homeButton);
		assertEquals(MenuActivity.class.getName(), home.getComponent().getClassName());
		// Home brings the existing menu to the front instead of stacking a new one.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		click(stop, R.id.btnWindowBack);
		assertTrue(stop.isFinishing());

		// Profile returns from the trophy and link screens too
		for (int screen : new int[] {R.id.trophyButton, R.id.btnStopLinks}) {
			click(stop, screen);
			assertTrue(clickTab(follow(stop), R.id.profileButton).getBooleanExtra("_FROM_TAB", false));
		}
	}

	@Test
	public void takePhotoStoresPhotoAndCaption() throws Exception {
		// Same extras as the stop screen, retargeted to TakePhotoActivity, which starts the camera
		// itself on create with request code 0.
		Intent intent = stopIntent().setClass(app, TakePhotoActivity.class);
		Activity photo = start(TakePhotoActivity.class, intent);
		ShadowActivity.IntentForResult camera = shadowOf(photo).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(0, camera.requestCode);
		File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// REPLACE_EXISTING is needed because the camera's output file may already exist.
		Files.copy(new File("stubs/service/data/images/stop101_photo.png").toPath(), shot.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		shadowOf(photo).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		settle();
		// The preview gets its picture only after settle lets the result handling run.
		assertNotNull(((ImageView) photo.findViewById(R.id.imgTakePhoto)).getDrawable());

		((EditText) photo.findViewById(R.id.txtTakePhotoCaption)).setText("The tower at noon");
		click(photo, R.id.btnTakePhotoDone);
		assertTrue(photo.isFinishing());
		UserMediaTable table = new UserMediaTable(app);
		table.open();
		// Exactly one stop 101 row is expected, holding the typed caption, the camera's file path
		// and the walk instance from the intent.
		ArrayList<HashMap<String, Object>> rows = table.queryWhere(" WHERE usermedia_stop_id = '101'");
		table.close();
		assertEquals(1, rows.size());
		assertEquals("The tower at noon", rows.get(0).get("usermedia_caption"));
		assertEquals(shot.getPath(), rows.get(0).get("usermedia_photo_uri"));
		assertEquals(intent.getStringExtra("_WALK_INSTANCE_ID"), rows.get(0).get("usermedia_walkinstance_id"));
	}

	@Test
	public void cancelledFirstCaptureClosesTakePhoto() throws Exception {
		Activity photo = start(TakePhotoActivity.class, stopIntent().setClass(app, TakePhotoActivity.class));
		Intent camera = shadowOf(photo).getNextStartedActivityForResult().intent;
		shadowOf(photo).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertTrue(photo.isFinishing());
		UserMediaTable table = new UserMediaTable(app);
		table.open();
		assertNull(table.queryWhere(" WHERE usermedia_stop_id = '101'")); // null: no rows
		table.close();
	}

	private static void touch(View view, int action, float... xy) {
		// Two floats per pointer, so (10, 10) is one pointer and (0, 0, 0, 100) is two; each
		// pointer's id is its index.
		int pointers = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, x and y precision are 1, and the other fields are
		// 0.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** The matrix the view draws its image with. */
	private static float[] matrix(ImageView image) {
		float[] values = new float[9];
		// The nine values are row-major, so Matrix.MTRANS_X, MTRANS_Y and MSCALE_X index straight
		// into the array.
		image.getImageMatrix().getValues(values);
		return values;
	}

	@Test
	public void largeImageShownScaledWithDragAndPinch() throws Exception {
		String url = "http://service.example/images/stop101_photo.png";
		Intent intent = new Intent(app, LargeImageActivity.class).putExtra("_image", url);
		Activity large = start(LargeImageActivity.class, intent);
		assertTrue(service.requests().contains("/images/stop101_photo.png"));
		ImageView image = large.findViewById(R.id.imgLarge);
		ImageTable images = new ImageTable(app);
		images.open();
		Uri stored = images.getImageUri(url);
		images.close();
		int width = MediaStore.Images.Media.getBitmap(app.getContentResolver(), stored).getWidth();
		// The view shows the stored bitmap at twice its width, for example a 300-pixel-wide image
		// as 600 pixels.
		assertEquals(2 * width, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		float[] before = matrix(image);
		// Down at (10, 10) and move to (40, 30): the translation must grow by 30 in x and 20 in y.
		touch(image, MotionEvent.ACTION_DOWN, 10, 10);
		touch(image, MotionEvent.ACTION_MOVE, 40, 30);
		touch(image, MotionEvent.ACTION_UP, 40, 30);
		float[] dragged = matrix(image);
		assertEquals(before[Matrix.MTRANS_X] + 30, dragged[Matrix.MTRANS_X], 0.01);
		assertEquals(before[Matrix.MTRANS_Y] + 20, dragged[Matrix.MTRANS_Y], 0.01);

		touch(image, MotionEvent.ACTION_DOWN, 0, 0);
		// A second pointer goes down at (0, 100), 100 pixels from the first; its index 1 is
		// shifted into the action's pointer index bits.
		touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 0, 100);
		touch(image, MotionEvent.ACTION_MOVE, 0, 0, 0, 150);
		// Moving the second pointer to (0, 150) makes the spread 150 instead of 100, so the scale
		// grows by 150 / 100 = 1.5 from the dragged state.
		assertEquals(dragged[Matrix.MSCALE_X] * 1.5f, matrix(image)[Matrix.MSCALE_X], 0.01);

		// a secure address is fetched over https
		intent.putExtra("_image", "https://service.example/images/walk1_logo.png");
		ImageView logo = start(LargeImageActivity.class, intent).findViewById(R.id.imgLarge);
		assertTrue(service.requests().contains("/images/walk1_logo.png"));
		// plainRequests lists paths fetched over plain http, so the https logo must appear in
		// requests but not there.
		assertFalse(service.plainRequests().contains("/images/walk1_logo.png"));
		assertTrue(logo.getDrawable() instanceof BitmapDrawable);

		// storage unavailable: no image to show, the screen closes
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		intent.putExtra("_image", "http://service.example/images/stop102_photo.png");
		assertTrue(start(LargeImageActivity.class, intent).isFinishing());
	}

	@Test
	public void helpScreensShowTheirText() throws Exception {
		Activity code = downloadWalk(0);
		click(code, R.id.btnCodeTeacher);
		Activity teacher = follow(code);
		assertEquals(TeacherHelpActivity.class, teacher.getClass());
		// Passing the screen text as the assert message shows what was on screen when the check
		// fails.
		assertTrue(screen(teacher), screen(teacher).contains("Teachers: download the walk"));
		Activity codeHelp = start(CodeHelpActivity.class, new Intent(app, CodeHelpActivity.class));
		assertTrue(screen(codeHelp), screen(codeHelp).contains("Your teacher gives your group a walk code"));
	}
}
