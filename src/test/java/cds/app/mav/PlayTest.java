package cds.app.mav;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.EditText;

import cds.app.mav.view.GroupDetailActivity;
import cds.app.mav.view.WalkHomeActivity;

/** The play path of walk 1 through the app's own screens: code screen → student → code → group → walk home. */
public abstract class PlayTest extends AppTest {

	/** The code entry screen of the downloaded walk at the given list position. */
	protected Activity codeEnter(int position) throws Exception {
		Activity code = downloadWalk(position);
		click(code, R.id.btnCodeStudent);
		return follow(code);
	}

	/** The group screen that a verified code opens. */
	protected GroupDetailActivity group(String code) throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity enter = codeEnter(0);
		((EditText) enter.findViewById(R.id.txtWalkCode)).setText(code);
		click(enter, R.id.btnCodeUse);
		return follow(enter);
	}

	/** A group saved under the given code and name, then its walk home. */
	protected WalkHomeActivity walkHome(String code, String name) throws Exception {
		GroupDetailActivity group = group(code);
		((EditText) group.findViewById(R.id.txtGroupName)).setText(name);
		click(group, R.id.btnGroupDone);
		return follow(group);
	}
}
