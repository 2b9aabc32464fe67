/*
 * Covers the student code entry screen, reached from the free walk's code screen after refusing
 * the download question. A verified code starts the group screen with the walk id and code. An
 * unknown code or a failed verification shows a message and starts nothing. The existing-codes
 * button fills the field from the code picked in the code list.
 */
package cds.app.mav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import cds.app.mav.db.WalkInstanceTable;
import cds.app.mav.view.CodeListActivity;
import cds.app.mav.view.GroupDetailActivity;

/** Code entry: the code screen's student button. */
public class CodeEnterTest extends AppTest {

	@Before
	public void storageGranted() {
		// Grants external storage writes up front, so each flow runs as on a device that has
		// already allowed them.
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** The code entry screen of the free walk: list row's walk button, "Not Now", student button. */
	private Activity codeEntry() throws Exception {
		Activity list = walkList();
		row((ListView) list.findViewById(android.R.id.list), 0).findViewById(R.id.btnWalkRowWalk).performClick();
		Activity code = follow(list);
		answer(AlertDialog.BUTTON_NEGATIVE);
		click(code, R.id.btnCodeStudent);
		return follow(code);
	}

	private static void use(Activity entry, String code) {
		((EditText) entry.findViewById(R.id.txtWalkCode)).setText(code);
		click(entry, R.id.btnCodeUse);
	}

	@Test
	public void verifiedCodeOpensGroupScreenElseMessages() throws Exception {
		Activity entry = codeEntry();
		use(entry, "HARB01");
		Intent group = shadowOf(entry).getNextStartedActivity();
		assertEquals(GroupDetailActivity.class.getName(), group.getComponent().getClassName());
		assertEquals("1", group.getStringExtra("_WALK_ID"));
		assertEquals("HARB01", group.getStringExtra("_WALK_CODE"));

		use(entry, "TOWN22");
		assertEquals(app.getString(R.string.error_code_invalid), dialogMessage());
		// The next verifyCode.php request fails, so the same valid code now gives the network
		// message instead of opening the group screen.
		service.failNext("/verifyCode.php", "database unavailable");
		use(entry, "HARB01");
		assertEquals(app.getString(R.string.error_code_network), dialogMessage());
		// Also shows that the first group intent was already taken off the queue by
		// getNextStartedActivity.
		assertEquals(null, shadowOf(entry).getNextStartedActivity());
	}

	@Test
	public void existingPutsCodePickedInCodeListIntoField() throws Exception {
		Activity entry = codeEntry();
		use(entry, "HARBOUR7");
		Activity group = follow(entry);
		((EditText) group.findViewById(R.id.txtGroupName)).setText("Blue team");
		click(group, R.id.btnGroupDone);
		// findOrCreateInstance returns the row the group screen saved for this code and walk, so
		// the stored name proves the save happened.
		WalkInstanceTable instances = (WalkInstanceTable) new WalkInstanceTable(app).open();
		assertEquals("Blue team", instances.findOrCreateInstance("HARBOUR7", "1").get("walkinstance_groupname"));
		instances.close();

		EditText field = entry.findViewById(R.id.txtWalkCode);
		field.setText("");
		click(entry, R.id.btnCodeExisting);
		// Peeking leaves the request queued for follow to start, and keeps its intent for routing
		// the result back.
		ShadowActivity.IntentForResult request = shadowOf(entry).peekNextStartedActivityForResult();
		assertNotNull(request);
		Activity codes = follow(entry);
		assertEquals(CodeListActivity.class, codes.getClass());
		ListView list = codes.findViewById(android.R.id.list);
		list.performItemClick(row(list, 0), 0, 0);
		assertTrue(codes.isFinishing());
		// Robolectric does not pass results between activities by itself, so the code list's
		// result is handed to the entry screen here.
		shadowOf(entry).receiveResult(request.intent, shadowOf(codes).getResultCode(), shadowOf(codes).getResultIntent());
		assertEquals("HARBOUR7", field.getText().toString());
	}
}
