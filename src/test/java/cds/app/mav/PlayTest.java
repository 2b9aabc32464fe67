package cds.app.mav;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.EditText;

import java.util.HashMap;

import cds.app.mav.db.WalkInstanceTable;

import cds.app.mav.view.GroupDetailActivity;
import cds.app.mav.view.WalkHomeActivity;

/** The play path of a downloaded walk through the app's own screens: code screen → student → code → group → walk home. */
public abstract class PlayTest extends AppTest {

	/** The code entry screen that the code screen's student button opens. */
	protected static Activity codeEnter(Activity codeScreen) throws Exception {
		click(codeScreen, R.id.btnCodeStudent);
		return follow(codeScreen);
	}

	/** The group screen that a verified code opens. */
	protected GroupDetailActivity group(Activity codeScreen, String code) throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity enter = codeEnter(codeScreen);
		((EditText) enter.findViewById(R.id.txtWalkCode)).setText(code);
		click(enter, R.id.btnCodeUse);
		return follow(enter);
	}

	protected GroupDetailActivity group(String code) throws Exception {
		return group(downloadWalk(0), code);
	}

	/** A group saved under the given code and name, then its walk home. */
	protected WalkHomeActivity walkHome(Activity codeScreen, String code, String name) throws Exception {
		GroupDetailActivity group = group(codeScreen, code);
		((EditText) group.findViewById(R.id.txtGroupName)).setText(name);
		click(group, R.id.btnGroupDone);
		return follow(group);
	}

	/** Walk 1 downloaded, a group saved under HARB01, then its walk home. */
	protected WalkHomeActivity walkHome() throws Exception {
		return walkHome(downloadWalk(0), "HARB01", "Blue team");
	}

	/** Walk 1's group row for the code, read through the app's table. */
	protected HashMap<String, Object> instance(String code) {
		WalkInstanceTable table = new WalkInstanceTable(app);
		table.open();
		HashMap<String, Object> row = table.findOrCreateInstance(code, "1");
		table.close();
		return row;
	}
}
