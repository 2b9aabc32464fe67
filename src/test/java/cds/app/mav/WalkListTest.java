/*
 * Runs the walk list screen against the local WalkService and checks both what it stores and what
 * it shows. The first test seeds a won trophy and checks the requests sent, the rows saved to
 * WalkTable, each row's text, buttons and trophy, the screens a row starts, and that stored walks
 * stay listed when getWalks fails. The second serves 25 walks from a temporary data folder. The
 * third cuts the logo download short and checks that the full image ends up stored.
 */
package cds.app.mav;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import cds.app.mav.db.ImageTable;
import cds.app.mav.db.TrophyTable;
import cds.app.mav.db.WalkTable;
import cds.app.mav.view.WalkCodeActivity;
import cds.app.mav.view.WalkDetailActivity;
import service.WalkService;

/** The walk list from the home Walks button. */
public class WalkListTest extends AppTest {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Robolectric's shadow gives the resource id the row's trophy drawable was built from, which
	 * is how the gold icon is told apart from the grey one.
	 */
	private static int trophy(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.imgWalkRowTrophy)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listsStoredWalksAndOpensDetailAndCode() throws Exception {
		// a group finished walk 1 earlier: its walk trophy, as the task screens store it
		TrophyTable trophies = new TrophyTable(app);
		// The trophy is stored before the list opens, so row 0 (walk 1) is expected to show gold
		// below.
		trophies.open();
		trophies.addTrophy("1", "1");
		trophies.close();

		Activity list = walkList();
		// Only the first two requests are checked, getMaxID before getWalks; any later requests
		// are ignored.
		assertEquals(Arrays.asList("/getMaxID.php", "/getWalks.php"), service.requests().subList(0, 2));
		WalkTable walks = (WalkTable) new WalkTable(app).open();
		assertEquals("Harbour Heritage Walk", walks.findByExternalId("1").get("walk_title"));
		assertEquals("2.50", walks.findByExternalId("2").get("walk_price"));
		walks.close();

		ListView listView = list.findViewById(android.R.id.list);
		View free = row(listView, 0), priced = row(listView, 1);
		assertEquals("Harbour Heritage Walk", text(free, R.id.txtWalkRowTitle));
		// The description is cut to its first 20 characters ("A short free walk fr") and then
		// "..." is added.
		assertEquals("A short free walk fr...", text(free, R.id.txtWalkRowDesc));
		assertEquals("Old Town Trail", text(priced, R.id.txtWalkRowTitle));
		// The free walk shows only the Walk button, and the priced walk (2.50) shows only Buy.
		assertEquals(View.VISIBLE, free.findViewById(R.id.btnWalkRowWalk).getVisibility());
		assertEquals(View.GONE, free.findViewById(R.id.btnWalkRowBuy).getVisibility());
		assertEquals(View.GONE, priced.findViewById(R.id.btnWalkRowWalk).getVisibility());
		assertEquals(View.VISIBLE, priced.findViewById(R.id.btnWalkRowBuy).getVisibility());
		assertEquals(R.drawable.ic_stat_trophy_gold, trophy(free));
		assertEquals(R.drawable.ic_stat_trophy_grey, trophy(priced));

		// Tapping the row opens the detail screen, while the Walk button opens the code screen;
		// both pass the walk id as _WALKID.
		priced.performClick();
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(WalkDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("2", detail.getStringExtra("_WALKID"));
		free.findViewById(R.id.btnWalkRowWalk).performClick();
		Intent code = shadowOf(list).getNextStartedActivity();
		assertEquals(WalkCodeActivity.class.getName(), code.getComponent().getClassName());
		assertEquals("1", code.getStringExtra("_WALKID"));

		// the service answers with an error: the stored walks stay listed
		service.failNext("/getWalks.php", "database unavailable");
		// failNext makes the next getWalks.php answer {"code":1,"error":...}, and the reopened
		// list still counts the two walks kept in WalkTable.
		assertEquals(2, ((ListView) walkList().findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void listsAFullPageOfWalks() throws Exception {
		// the service lists 25 walks, one full page
		File dir = Files.createTempDirectory("walks").toFile();
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(WalkService.defaultDataDir(), "walks.json").toPath()), "UTF-8"));
		JSONArray walks = data.getJSONArray("walks");
		// Clones of walk 0 get ids 3 to 25, so 2 + 23 = 25 walks in all.
		for (int id = 3; id <= 25; id++) walks.put(new JSONObject(walks.getJSONObject(0).toString()).put("id", id));
		Files.write(new File(dir, "walks.json").toPath(), data.toString().getBytes("UTF-8"));
		// stop clears the proxy settings that point at the old service, and start points them at
		// the new one, so the app's URLs stay unchanged.
		service.stop();
		service = WalkService.start(dir);

		ListView listView = walkList().findViewById(android.R.id.list);
		assertEquals(25, listView.getAdapter().getCount());
		// Row 24 is the last clone of walk 1, which is why it carries walk 1's title.
		assertEquals("Harbour Heritage Walk", text(row(listView, 24), R.id.txtWalkRowTitle));
	}

	@Test
	public void logoCutShortIsFetchedAgain() throws Exception {
		// The first logo request gets half the file before the connection drops.
		service.cutNext("/images/walk1_logo.png");
		row((ListView) walkList().findViewById(android.R.id.list), 0);
		View free = row((ListView) walkList().findViewById(android.R.id.list), 0);
		settle();
		ImageTable images = (ImageTable) new ImageTable(app).open();
		Uri stored = images.getImageUri("http://service.example/images/walk1_logo.png");
		images.close();
		// The stored file's size must equal the full served image, so the half body was not kept.
		assertEquals(new File("stubs/service/data/images/walk1_logo.png").length(), new File(stored.getPath()).length());
		assertEquals(View.VISIBLE, free.findViewById(R.id.imgWalkRowIcon).getVisibility());
	}
}
