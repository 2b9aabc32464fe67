/*
 * Opens a stop home from the first walk home row and checks its titles, its media list and the
 * screens its buttons start. The media list starts on its first item, a photo; selecting the
 * second item, a clip, swaps the title and caption and shows the overlay over the main image,
 * whose tag holds the URL of the shown media. opens clicks a button and checks that the next
 * started intent names the expected screen and carries stop 101 and the same walk instance id.
 */
package cds.app.mav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import cds.app.mav.view.LinkListActivity;
import cds.app.mav.view.StopHomeActivity;
import cds.app.mav.view.TaskListActivity;
import cds.app.mav.view.UserGalleryActivity;
import cds.app.mav.view.WalkHomeActivity;

/** Job: the stop home, from a stop row's button on the walk home. */
public class StopHomeTest extends PlayTest {

	@Test
	public void mediaShownAndButtonsOpenTheirScreens() throws Exception {
		WalkHomeActivity home = walkHome();
		// The walk instance id handed to the walk home; every button's intent must carry it on.
		String group = home.getIntent().getStringExtra("_WALK_INSTANCE_ID");
		row((ListView) home.findViewById(R.id.lstCustom), 0).findViewById(R.id.btnStopRowOrder).performClick();
		StopHomeActivity stop = follow(home);
		assertEquals("101", stop.getIntent().getStringExtra("_STOP_ID"));
		String shown = screen(stop);
		assertTrue(shown, shown.contains("Harbour Heritage Walk") && shown.contains("Clock Tower"));

		ListView media = stop.findViewById(R.id.lstCustom);
		assertEquals(2, media.getAdapter().getCount());
		assertEquals("The tower", text(stop, R.id.txtStopMediaTitle));
		assertEquals("The clock tower seen from the square.", text(stop, R.id.txtStopCaption));
		assertEquals(View.VISIBLE, stop.findViewById(R.id.imgStopMain).getVisibility());
		// The overlay stays hidden for the photo and appears once the clip is selected.
		assertEquals(View.GONE, stop.findViewById(R.id.imgStopOverlay).getVisibility());
		assertEquals("http://service.example/images/stop101_photo.png", stop.findViewById(R.id.imgStopMain).getTag());

		media.performItemClick(row(media, 1), 1, 1);
		// settle lets the selection handling run before the texts are read.
		settle();
		assertEquals("The bells", text(stop, R.id.txtStopMediaTitle));
		assertEquals("The bells ringing at noon.", text(stop, R.id.txtStopCaption));
		assertEquals(View.VISIBLE, stop.findViewById(R.id.imgStopMain).getVisibility());
		assertEquals(View.VISIBLE, stop.findViewById(R.id.imgStopOverlay).getVisibility());
		assertEquals("http://service.example/images/stop101_clip.mp4", stop.findViewById(R.id.imgStopMain).getTag());

		opens(stop, R.id.btnStopTasks, TaskListActivity.class, group);
		opens(stop, R.id.btnStopLinks, LinkListActivity.class, group);
		opens(stop, R.id.btnStopGallery, UserGalleryActivity.class, group);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void opens(Activity stop, int button, Class<?> screen, String group) {
		click(stop, button);
		// Reads one queued intent per click, so each opens call must follow exactly one click.
		Intent next = shadowOf(stop).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		assertEquals("101", next.getStringExtra("_STOP_ID"));
		assertEquals(group, next.getStringExtra("_WALK_INSTANCE_ID"));
	}
}
