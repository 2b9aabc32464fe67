/*
 * Drives the video task of stop 102 from start to end. The task screen asks for a capture with an
 * output file, and VideoCaptureActivity is built from that same intent. Its permissions are
 * granted, and its record, stop, play, reset and confirm buttons are pressed in several orders,
 * with pauses. The result intent goes back to the task screen, which must store a user media row
 * marked as video for task 4002 and open the gallery showing the video view. The camera and
 * recorder are read from the capture activity's fields "camera" and "recorder" by reflection, so
 * renaming those fields breaks this test.
 */
package cds.app.mav;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import cds.app.mav.db.UserMediaTable;
import cds.app.mav.view.TaskVideoActivity;
import cds.app.mav.view.UserGalleryActivity;
import cds.app.mav.view.VideoCaptureActivity;

/** Job: the video task (task 4002 of stop 102) and its VideoCaptureActivity. */
public class VideoTaskTest extends PlayTest {

	/** A phone with a back camera that records 480p. */
	private static void camera() {
		// Camera id 0 faces back with a 90 degree orientation, so camera lookups under Robolectric
		// find a back camera.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		// The arguments are, in order: duration 30, quality 480P, MPEG_4 file, H264 video at
		// 2000000 bit/s and 30 frames per second, 720 by 480, then AAC audio at 96000 bit/s, 44100
		// Hz and 1 channel.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
				30, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
				2000000, 30, 720, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
	}

	/**
	 * Asserts that the button is visible before clicking it, so each press also checks that the
	 * screen offers that button at this stage.
	 */
	private static void press(Activity capture, int id) {
		View button = capture.findViewById(id);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		settle();
	}

	@Test
	public void recordStopPlayResetConfirmStoresTheTaskVideo() throws Exception {
		camera();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		playWalk();
		Activity videoTask = task(1, 0);
		assertTrue(videoTask instanceof TaskVideoActivity);
		click(videoTask, R.id.btnTaskMedia);
		Intent asked = shadowOf(videoTask).getNextStartedActivityForResult().intent;
		// The path of the EXTRA_OUTPUT URI is the file that the recorder must write and that the
		// stored row must name.
		String output = ((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();

		// The capture screen is built with the very intent the task asked for, so it sees the same
		// output extra.
		ActivityController<VideoCaptureActivity> screen = Robolectric.buildActivity(VideoCaptureActivity.class, asked).setup();
		settle();
		VideoCaptureActivity capture = screen.get();
		String[] permissions = shadowOf(capture).getLastRequestedPermission().requestedPermissions;
		// Camera and audio are asked for together, in this order.
		assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, permissions);
		shadowOf(app).grantPermissions(permissions);
		// Robolectric shows no permission dialog, so the grant result is delivered by calling the
		// callback directly, with request code 2 and both permissions granted.
		capture.onRequestPermissionsResult(2, permissions,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

		// The preview starts only after the permissions are granted.
		assertTrue(shadowOf((Camera) ReflectionHelpers.getField(capture, "camera")).isPreviewing());
		// a pause gives the camera up; back on the screen the preview runs again
		screen.pause().resume();
		assertNotNull(ReflectionHelpers.getField(capture, "camera"));

		press(capture, R.id.button_capture);
		MediaRecorder recorder = ReflectionHelpers.getField(capture, "recorder");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
		// The recorder writes to the file the task asked for, not to a path of its own.
		assertEquals(output, shadowOf(recorder).getOutputPath());
		Files.write(new File(output).toPath(), new byte[] {0, 0, 0, 24}); // what the recorder wrote
		press(capture, R.id.button_stop);
		press(capture, R.id.button_play);
		// Play shows the recorded file in the VideoView.
		assertEquals(output, shadowOf((VideoView) capture.findViewById(R.id.video_view)).getVideoPath());
		press(capture, R.id.button_reset);
		// After reset, the preview surface is visible again for a new take.
		assertEquals(View.VISIBLE, capture.findViewById(R.id.surface_view).getVisibility());
		press(capture, R.id.button_capture);
		press(capture, R.id.button_stop);
		// reset straight after stop: the preview runs again for the next capture
		press(capture, R.id.button_reset);
		press(capture, R.id.button_capture);
		// a pause while recording stops it as the stop button does
		screen.pause().resume();
		// Reset is offered right after the pause, so the pause has left the screen in its stopped
		// state.
		press(capture, R.id.button_reset);
		press(capture, R.id.button_capture);
		press(capture, R.id.button_stop);
		press(capture, R.id.button_confirm);
		assertTrue(capture.isFinishing());
		// Confirm ends the screen with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

		// The capture's own result intent is passed back to the task screen as its
		// onActivityResult data.
		shadowOf(videoTask).receiveResult(asked, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		settle();
		UserMediaTable media = new UserMediaTable(app);
		media.open();
		HashMap<String, Object> video = media.findAll(new String[] {"*"},
				new String[] {"usermedia_walkinstance_id", "usermedia_task_id"}, new String[] {instanceId, "4002"}).get(0);
		media.close();
		assertEquals(output, video.get("usermedia_photo_uri"));
		// The video flag is stored as the string "1", and the stop id comes from the task's stop,
		// 102.
		assertEquals("1", video.get("usermedia_is_video"));
		assertEquals("102", video.get("usermedia_stop_id"));

		// Once the video is stored, the task screen starts the gallery next.
		Activity gallery = follow(videoTask);
		assertTrue(gallery instanceof UserGalleryActivity);
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.imgGalleryMainVid).getVisibility());
		assertEquals(View.GONE, gallery.findViewById(R.id.imgGalleryMain).getVisibility());
	}
}
