package cds.app.mav;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.HashMap;

import cds.app.mav.db.WalkInstanceTable;

/** Plays walk 1: downloaded, a group saved under HARB01 through the app's own screens. */
public abstract class PlayTest extends AppTest {
	protected Activity walkHome;
	protected String instanceId;

	/** Walk 1 downloaded, code HARB01 verified, group "Owls" saved: the walk home it opens. */
	protected Activity playWalk() throws Exception {
		Activity code = downloadWalk(0);
		click(code, R.id.btnCodeStudent);
		Activity enter = follow(code);
		((EditText) enter.findViewById(R.id.txtWalkCode)).setText("HARB01");
		click(enter, R.id.btnCodeUse);
		Activity group = follow(enter);
		((EditText) group.findViewById(R.id.txtGroupName)).setText("Owls");
		click(group, R.id.btnGroupDone);
		walkHome = follow(group);
		WalkInstanceTable instances = new WalkInstanceTable(app);
		instances.open();
		instanceId = (String) instances.findOrCreateInstance("HARB01", "1").get("_id");
		instances.close();
		return walkHome;
	}

	/** The stop home from the walk home's row button of the stop at this position. */
	protected Activity stopHome(int position) throws Exception {
		row((ListView) walkHome.findViewById(R.id.lstCustom), position).findViewById(R.id.btnStopRowOrder).performClick();
		return follow(walkHome);
	}

	/** The task screen as the task list opens it for a stop's task row. */
	protected Activity task(Activity taskList, int position) throws Exception {
		ListView list = (ListView) taskList.findViewById(R.id.lstCustom);
		list.performItemClick(row(list, position), position, position);
		return follow(taskList);
	}
}
