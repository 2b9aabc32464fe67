/*
 * Tests the walk detail screen, opened with a walk id extra. For walk 2 it shows the title,
 * description, price, icon and previews. It caches the preview image in ImageTable, opens a
 * preview in an image viewer and sends the buy button on to the code screen. The second test
 * covers a failed walk fetch and a back press while the fetch never runs.
 */
package cds.app.mav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import cds.app.mav.db.ImageTable;
import cds.app.mav.view.WalkCodeActivity;
import cds.app.mav.view.WalkDetailActivity;

/** The walk detail, as a walk list row opens it. */
public class WalkDetailTest extends AppTest {

	@Test
	public void showsWalkWithPreviewsAndOpensCodeScreen() throws Exception {
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// walk 2 fetched alone first, so its row id (1) differs from its id (2)
		Activity detail = start(WalkDetailActivity.class,
				new Intent(app, WalkDetailActivity.class).putExtra("_WALKID", "2"));
		String shown = screen(detail);
		assertTrue(shown, shown.contains("Old Town Trail\n"));
		assertTrue(shown, shown.contains("A guided trail through the old town's lanes and market."));
		assertTrue(shown, shown.contains("$2.50"));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.imgWalkIcon).getVisibility());
		// Walk 2 has a price, so its walk button is hidden and the buy button leads on.
		assertEquals(View.GONE, detail.findViewById(R.id.btnWalkWalk).getVisibility());

		// the logo's copy, then the walk's one preview
		LinearLayout previews = detail.findViewById(R.id.loWalkPreview);
		assertEquals(View.VISIBLE, previews.getVisibility());
		assertEquals(2, previews.getChildCount());
		// Idling the main looper for 1 ms lets posted image work set the drawable of the first
		// preview.
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		assertNotNull(((ImageView) previews.getChildAt(0)).getDrawable());
		// The full URL is the ImageTable key, while the request log holds only paths.
		String url = "http://service.example/images/walk2_preview1.png";
		assertTrue(service.requests().contains("/images/walk2_preview1.png"));
		ImageTable images = (ImageTable) new ImageTable(app).open();
		Uri stored = images.getImageUri(url);
		images.close();
		// A stored file of non-zero length shows that the preview was downloaded to local storage.
		assertTrue(new java.io.File(stored.getPath()).length() > 0);

		previews.getChildAt(1).performClick();
		Intent view = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(stored, view.getData());
		assertEquals("image/*", view.getType());

		click(detail, R.id.btnWalkBuy);
		Intent code = shadowOf(detail).getNextStartedActivity();
		assertEquals(WalkCodeActivity.class.getName(), code.getComponent().getClassName());
		// The code screen gets the walk id as the string "2".
		assertEquals("2", code.getStringExtra("_WALKID"));
	}

	@Test
	public void noWalkInReplyEndsProgressAndBackBeforeReplyLeaves() throws Exception {
		Intent open = new Intent(app, WalkDetailActivity.class).putExtra("_WALKID", "2");
		// Only the next /getWalks.php call fails, with the given message as its error.
		service.failNext("/getWalks.php", "database unavailable");
		start(WalkDetailActivity.class, open);
		// No progress dialog may still be showing once the error reply has arrived; if no dialogs
		// were shown at all, the loop passes.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse(shown instanceof ProgressDialog && shown.isShowing());
		}
		assertEquals("Error Downloading Walk Data. Please try again later", dialogMessage());

		// back pressed while the walk is still being fetched
		ShadowPausedAsyncTask.overrideExecutor(fetch -> { });
		WalkDetailActivity early = Robolectric.buildActivity(WalkDetailActivity.class, open).setup().get();
		click(early, R.id.btnWindowBack);
		assertTrue(early.isFinishing());
	}
}
