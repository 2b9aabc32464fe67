/*
 * Walks through the saved-codes list. It starts empty, then lists two named groups and leaves out
 * the fun instance. A row opens its walk home. A delete marks the group deleted and clears its
 * photo, media, answers and trophy. Before pressing the row's delete button, the test writes the
 * red group's data straight into the tables.
 */
package cds.app.mav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;

import java.io.File;
import java.util.HashMap;

import cds.app.mav.db.TrophyTable;
import cds.app.mav.db.UserAnswerTable;
import cds.app.mav.db.UserMediaTable;
import cds.app.mav.db.WalkInstanceTable;
import cds.app.mav.view.WalkHomeActivity;

/** Job: the code list (code screen → student → existing). */
public class CodeListTest extends PlayTest {

	@Test
	public void savedGroupsListedOpenedAndDeleted() throws Exception {
		Activity code = downloadWalk(0);
		Activity none = existing(code);
		assertNull(none.findViewById(android.R.id.list));
		assertTrue(screen(none).contains("no saved walk codes"));

		// Two groups are saved under different codes, then the fun button is used; its instance
		// must not show in the list.
		walkHome(code, "HARB01", "Blue team");
		walkHome(code, "HARBOUR7", "Red team");
		click(code, R.id.btnCodeFun);
		follow(code);

		Activity list = existing(code);
		ListView rows = list.findViewById(android.R.id.list);
		assertEquals(2, rows.getAdapter().getCount());
		String shown = screen(list);
		assertTrue(shown, shown.contains("HARB01") && shown.contains("Blue team") && shown.contains("Red team"));
		assertFalse(shown, shown.contains("FUN"));

		// Read before the click, so the expected _id comes from the stored row rather than from
		// the intent.
		HashMap<String, Object> red = instance("HARBOUR7");
		rows.performItemClick(row(rows, 1), 1, 1);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(WalkHomeActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(red.get("_id"), open.getStringExtra("_WALK_INSTANCE_ID"));

		// the red group's photo, media, answer and trophy, as the app's screens store them
		String id = (String) red.get("_id");
		// Real files on storage let the test show that the delete removes them.
		File photo = new File(app.getExternalFilesDir(null), "group_HARBOUR7.jpg");
		File media = new File(app.getExternalFilesDir(null), "media.jpg");
		assertTrue(photo.createNewFile() && media.createNewFile());
		WalkInstanceTable groups = new WalkInstanceTable(app);
		groups.open();
		red.put("walkinstance_photo_uri", photo.getPath());
		groups.save(null, red);
		groups.close();
		UserMediaTable medias = new UserMediaTable(app);
		medias.open();
		HashMap<String, Object> item = new HashMap<>();
		// These ids follow the layouts the screens store: instance_101_1 for media and
		// task_instance for answers.
		item.put("external_id", id + "_101_1");
		item.put("usermedia_walkinstance_id", id);
		item.put("usermedia_photo_uri", media.getPath());
		item.put("usermedia_stop_id", "101");
		medias.save(null, item);
		medias.close();
		UserAnswerTable answers = new UserAnswerTable(app);
		answers.open();
		HashMap<String, Object> answer = new HashMap<>();
		answer.put("external_id", "4003_" + id);
		answer.put("useranswer_task_id", "4003");
		answer.put("useranswer_walk_instance_id", id);
		answer.put("useranswer_answer_id", "5002");
		answers.save(null, answer);
		answers.close();
		TrophyTable trophies = new TrophyTable(app);
		trophies.open();
		trophies.insertTrophy(3, id, "4003");
		trophies.close();

		row(rows, 1).findViewById(R.id.btnCodeDelete).performClick();
		assertTrue(dialogMessage().contains("delete all data"));
		// Confirming finishes this list and starts a fresh one, which now holds only the blue
		// group.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(list.isFinishing());
		Activity after = follow(list);
		assertEquals(1, ((ListView) after.findViewById(android.R.id.list)).getAdapter().getCount());
		assertFalse(screen(after).contains("Red team"));

		// The group row stays with a deleted mark, and media rows are marked too, while the
		// answers and trophy are removed outright.
		assertNotNull(instance("HARBOUR7").get("walkinstance_deleted"));
		assertFalse(photo.exists());
		assertFalse(media.exists());
		medias = new UserMediaTable(app);
		medias.open();
		assertNotNull(medias.findAll(new String[] {"*"}, new String[] {"usermedia_walkinstance_id"}, new String[] {id})
				.get(0).get("usermedia_deleted"));
		medias.close();
		answers = new UserAnswerTable(app);
		answers.open();
		assertTrue(answers.loadAnswers(id, "4003").isEmpty());
		answers.close();
		trophies = new TrophyTable(app);
		trophies.open();
		assertFalse(trophies.hasTrophyWithInstance(3, id, "4003"));
		trophies.close();
	}

	/**
	 * Opens the code entry screen from the code screen, then follows its existing button to the
	 * code list.
	 */
	private static Activity existing(Activity code) throws Exception {
		Activity enter = codeEnter(code);
		click(enter, R.id.btnCodeExisting);
		return follow(enter);
	}
}
