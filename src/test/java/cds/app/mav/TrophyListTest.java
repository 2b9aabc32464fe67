/*
 * Tests the trophy list, opened with the trophy button. From the walk list it shows every group
 * that has played. From a stop home it shows only the current group. rows turns the list's
 * LinearLayout into "title: gold" or "title: grey" strings, so the assertions compare plain lists.
 */
package cds.app.mav;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import cds.app.mav.view.TrophyListActivity;

/** Job: the trophy list from the tab bar's trophy button. */
public class TrophyListTest extends PlayTest {

	/** Each row of the list as "title: gold" or "title: grey". */
	private static List<String> rows(Activity trophies) {
		LinearLayout list = (LinearLayout) trophies.findViewById(R.id.loTrophyList);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) list.getChildAt(i);
			// Each row is read as title at child 0 and icon at child 1; another child order breaks
			// these casts.
			ImageView icon = (ImageView) row.getChildAt(1);
			boolean gold = shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_stat_trophy_gold;
			rows.add(((TextView) row.getChildAt(0)).getText() + ": " + (gold ? "gold" : "grey"));
		}
		return rows;
	}

	private static Activity trophies(Activity from) throws Exception {
		click(from, R.id.trophyButton);
		Activity list = follow(from);
		assertTrue(list instanceof TrophyListActivity);
		return list;
	}

	@Test
	public void everyGroupFromTheWalkListOneGroupFromItsOwnScreens() throws Exception {
		playWalk("HARB01", "Owls");
		// Owls win task 4003. Gulls, played second, win task 4002 and stop 102.
		award(3, "4003");
		playWalk("HARBOUR7", "Gulls");
		award(3, "4002");
		award(2, "102");

		List<String> all = rows(trophies(walkList()));
		// 14 rows come from two groups, each with 7 rows: one header row, then 6 rows for its
		// stops and tasks. The headers sit at 0 and 7.
		assertEquals(all.toString(), 14, all.size());
		// The text after "on" and "@" changes from run to run, so it is matched as any non-space
		// text.
		assertTrue(all.get(0), all.get(0).matches("Harbour Heritage Walk as Owls on \\S+ @ \\S+: grey"));
		assertTrue(all.get(7), all.get(7).matches("Harbour Heritage Walk as Gulls on \\S+ @ \\S+: grey"));
		assertEquals(Arrays.asList("Clock Tower: grey", "Tower photo: grey", "Tower quiz: gold",
				"Harbour Steps: grey", "Harbour video: grey", "Lighthouse: grey"), all.subList(1, 7));
		List<String> gulls = Arrays.asList("Clock Tower: grey", "Tower photo: grey", "Tower quiz: grey",
				"Harbour Steps: gold", "Harbour video: gold", "Lighthouse: grey");
		assertEquals(gulls, all.subList(8, 14));

		// From a stop home, only the group played last (Gulls) is listed, and it has no header
		// row.
		assertEquals(gulls, rows(trophies(stopHome(0))));
	}
}
