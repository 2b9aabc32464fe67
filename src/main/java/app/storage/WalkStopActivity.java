package app.storage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.media.UiUtils;
import cds.app.mav.R;
import cds.app.mav.db.StopTable;
import cds.app.mav.db.WalkInstanceTable;
import cds.app.mav.view.GroupDetailActivity;
import cds.app.mav.view.GroupDetailOpener;
import cds.app.mav.view.TrophyListActivity;
import cds.app.mav.view.WalkHomeActivity;

import java.util.HashMap;

/**
 * Base activity for a walk stop.
 * 
 * Expects STRING extra parameters with keys :
 * <ul>
 * <li> _WALK_INSTANCE_ID (external ID type, optional)</li>
 * <li> _STOP_ID (external ID type)</li>
 * </ul>
 * 
 */
public class WalkStopActivity extends BaseActivity
		implements GroupDetailOpener {

	/**
	 * walkInstanceId is optional and stays null without the extra.
	 */
	protected String stopId, walkInstanceId;
	protected HashMap<String, Object> stopData;

	@Override
	public void openGroupDetail() {
		// Lets try to find it on SQLite
		final WalkInstanceTable wit = new WalkInstanceTable(this);
		wit.open();
		// Returns null when no walk instance has this external id.
		HashMap<String, Object> groupData = wit.findByExternalId(walkInstanceId);
		wit.close();
		
		if (groupData == null) {
			UiUtils.showAlert(this, "Error", "Group Data Not Found.", true);
			return;
		}
		// This should have all data of walk and instance to start the walk
		Intent intent = new Intent(this, GroupDetailActivity.class);
		// The group screen receives the instance's code and walk id columns.
		intent.putExtra("_WALK_CODE", ((String)groupData.get("walkinstance_code")));
		intent.putExtra("_WALK_ID", ((String)groupData.get("walkinstance_walk_id")));
		intent.putExtra("_FROM_TAB", true);
		startActivity(intent);
	}
	
	@Override
	public void openTrophyList() {
		Intent i = new Intent(this, TrophyListActivity.class);
		i.putExtra(TrophyListActivity.EXTRA_WALK_INSTANCE_ID, walkInstanceId);
		startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Intent intent = getIntent();
		
		// read parameters from list
		if (intent.hasExtra("_WALK_INSTANCE_ID")) 
			this.walkInstanceId = intent.getStringExtra("_WALK_INSTANCE_ID");
		
		this.stopId = intent.getStringExtra("_STOP_ID");
		
		// Lets try to find it on SQLite
		final StopTable st = new StopTable(this);
		st.open();
		stopData = st.findByExternalId(stopId);
		
		// If the stop is missing, the alert is shown and the rest of setup is skipped.
		if (stopData == null) {
			UiUtils.showAlert(this, "Error Retrieving Stop", "Stop Data Not Found.  Please retry stop download", true);
			st.close();
			return;
		} 
		
		UiUtils.showStopWindow(this, stopData);
		
		// Closed only after the stop data has been read into the map; this also closes any related
		// models readRow opened.
		st.close();
		
		if (!WalkHomeActivity.syncEnabled) {
			View v = findViewById(R.id.btnWindowSync);
			// INVISIBLE keeps the button's space in the layout.
			v.setVisibility(View.INVISIBLE);
		}
	}

}
