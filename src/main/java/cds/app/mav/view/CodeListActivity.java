/*
 * Lists the earlier walk instances of one walk and hands a chosen one onward. Rows come from
 * WalkInstanceTable, filtered by walk id, deleted and fun flag, and are shown through
 * WalkCodeAdapter; with none, a no-codes layout replaces the list. A tap returns the row's code as
 * the activity result, opens WalkHomeActivity for the row's _id, and finishes.
 */
package cds.app.mav.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cds.app.mav.R;
import cds.app.mav.db.WalkInstanceTable;
import cds.app.mav.view.adapter.WalkCodeAdapter;
import app.storage.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class CodeListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private String walkId;
	private ArrayList<HashMap<String, Object>> walkInstances;
	private SimpleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lo_list);

		Intent i = getIntent();
		walkId = i.getStringExtra("_WALK_ID");

		WalkInstanceTable wdt = new WalkInstanceTable(this);
		wdt.open();
		// The filter columns and values pair by position: walk id, null for deleted, and "0" for
		// fun.
		walkInstances = wdt.findAll(
				new String [] { "*" },
				new String [] { "walkinstance_walk_id", "walkinstance_deleted", "walkinstance_fun" },
				new String [] { walkId, null, "0" }
		);
		wdt.close();

		if (walkInstances != null && walkInstances.size() > 0) {
		    ListView listView = (ListView) findViewById(android.R.id.list);

		    String[] from = { "walkinstance_created", "walkinstance_code", "walkinstance_groupname", "walkinstance_members" };
			// from and to pair by index, so the four keys must stay in the same order as the four
			// view ids.
			int[] to = { R.id.txtCodeRowDate, R.id.txtCodeRowCode, R.id.txtCodeTeamName, R.id.txtCodeTeamMemebers };

			adapter = new WalkCodeAdapter(this, walkInstances, R.layout.row_code, from, to);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		} else {
			/* no previous walks */
			setContentView(R.layout.activity_code_list_no_codes);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View row, int pos, long selId) {
		// pos indexes walkInstances directly because the adapter was built on the same list.
		String instanceId = (String) walkInstances.get(pos).get("_id");
		// The picked code goes back to the code entry screen that asked for it.
		setResult(RESULT_OK, new Intent().putExtra("_SELECTED_CODE", (String) walkInstances.get(pos).get("walkinstance_code")));
		Intent i = new Intent(this, WalkHomeActivity.class);
		i.putExtra("_WALK_INSTANCE_ID", instanceId);
		startActivity(i);
		finish();
	}
}
