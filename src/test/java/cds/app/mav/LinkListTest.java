/*
 * Checks a stop's link list screen: the test saves one more link through the app's link table,
 * opens the list from the stop home's links button, and reads the rows of the two link holders. It
 * then taps rows and checks the browser intents they start. Finally it opens a stop without links,
 * where each holder shows one plain "No links" text in place of rows. The helpers links, title and
 * tap wrap the button click, the row title lookup and the tap-to-intent step.
 */
package cds.app.mav;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Test;

import cds.app.mav.db.LinkTable;

/** Job: a stop's links (stop 101: link 3001 type 1 and 3002 type 2; stop 102 none). */
public class LinkListTest extends PlayTest {

	/**
	 * Clicks the stop home's links button and follows the activity that click starts.
	 */
	private static Activity links(Activity stopHome) throws Exception {
		click(stopHome, R.id.btnStopLinks);
		return follow(stopHome);
	}

	private static String title(View row) {
		return ((TextView) row.findViewById(R.id.txtLinkRowTitle)).getText().toString();
	}

	/** The browser intent a tap on this row starts. */
	private static Intent tap(Activity links, View row) {
		row.performClick();
		// Takes the next queued started activity, so each tap's intent must be read before the
		// next tap.
		Intent view = shadowOf(links).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		return view;
	}

	@Test
	public void typesInTheirGroupsNoLinkRowAndTapOpensBrowser() throws Exception {
		playWalk();
		// a link given without its scheme, stored as the walk download stores links
		HashMap<String, Object> bare = new HashMap<>();
		bare.put("external_id", "3009");
		bare.put("link_title", "Ferry timetable");
		bare.put("link_url", "ferries.example/timetable");
		bare.put("link_stop_id", "101");
		bare.put("link_type", "2");
		LinkTable table = new LinkTable(app);
		table.open();
		table.save(null, bare);
		table.close();

		Activity links = links(stopHome(0));
		LinearLayout first = (LinearLayout) links.findViewById(R.id.loLinkCHolder);
		LinearLayout second = (LinearLayout) links.findViewById(R.id.loLinkDHolder);
		// The holder that has one row holds link 3001 and the other holds 3002 and the saved 3009,
		// in that order, so the second holder grows to two rows.
		assertEquals(1, first.getChildCount());
		assertEquals("Town history society", title(first.getChildAt(0)));
		assertEquals(2, second.getChildCount());
		assertEquals("How clocks work", title(second.getChildAt(0)));
		assertEquals("Ferry timetable", title(second.getChildAt(1)));

		assertEquals("http://history.example/tower", tap(links, first.getChildAt(0)).getDataString());
		assertEquals("http://ferries.example/timetable", tap(links, second.getChildAt(1)).getDataString());

		Activity none = links(stopHome(1));
		for (int holder : new int[] {R.id.loLinkCHolder, R.id.loLinkDHolder}) {
			LinearLayout group = (LinearLayout) none.findViewById(holder);
			assertEquals(1, group.getChildCount());
			// The empty-state row is a bare TextView rather than a link row, so it has no title
			// view inside it.
			assertNull(group.getChildAt(0).findViewById(R.id.txtLinkRowTitle));
			assertEquals("No links", ((TextView) group.getChildAt(0)).getText().toString());
		}
	}
}
