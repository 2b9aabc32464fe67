/*
 * Stores the stops of a walk and owns four child tables for their media, texts, links and tasks.
 * open creates and opens the children before the stop table itself, close shuts them before it,
 * and getRelations lists them. When a stop is saved, onSaved parses the four JSON arrays that came
 * with it and passes each one to HttpUtils.parseJsonArray with the matching child table. One stop
 * save therefore fills its child rows, and tasks in turn fill their answers through TaskTable.
 */
package cds.app.mav.db;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import app.media.KeyValue;
import app.net.tasks.HttpUtils;
import app.storage.DataModel;

public class StopTable extends DataModel {

	private MediaTable mediaTable;
	private TextTable textTable;
	private LinkTable linkTable;
	private TaskTable taskTable;

	public StopTable(Context context) {
		super(context);

		columnMap = new HashMap<String, String>();
		columnMap.put("id", "external_id");
		columnMap.put("walkID", "stop_walk_id");
		columnMap.put("title", "stop_title");
		columnMap.put("lat", "stop_lat");
		columnMap.put("lng", "stop_lng");
		columnMap.put("address", "stop_adress");
		columnMap.put("order", "stop_order");
		columnMap.put("mainMediaID", "stop_main_media_id");

		// These four keys carry JSON array strings. schema() has no columns for them, and onSaved
		// reads them from the saved values under these names.
		columnMap.put("media", "media_j");
		columnMap.put("text", "text_j");
		columnMap.put("links", "link_j");
		columnMap.put("tasks", "task_j");
	}

	@Override
	public DataModel open() {

		mediaTable = new MediaTable(context);
		textTable = new TextTable(context);
		linkTable = new LinkTable(context);
		taskTable = new TaskTable(context);
		mediaTable.open();
		textTable.open();
		linkTable.open();
		taskTable.open();

		return super.open();
	}

	@Override
	protected void onSaved(List<KeyValue> pars,
			final HashMap<String, Object> values, long id) {
		// All four arrays share one try block. For example, a malformed text_j is logged after
		// media has already been parsed, and links and tasks are then skipped.
		try {
			JSONArray json;

			json = new JSONArray((String) values.get("media_j"));
			HttpUtils.parseJsonArray(json, mediaTable, pars);

			json = new JSONArray((String) values.get("text_j"));
			HttpUtils.parseJsonArray(json, textTable, pars);

			json = new JSONArray((String) values.get("link_j"));
			HttpUtils.parseJsonArray(json, linkTable, pars);

			json = new JSONArray((String) values.get("task_j"));
			HttpUtils.parseJsonArray(json, taskTable, pars);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String[][] schema() {
		return new String[][] { { "external_id", " text unique not null " },
				{ "stop_walk_id", " long not null " },
				{ "stop_title", " text not null " },
				{ "stop_lat", " text " }, { "stop_lng", " text " },
				{ "stop_adress", " text " },
				{ "stop_order", " int  " },
				{ "stop_main_media_id", " long" }, };
	}

	@Override
	public String getTableName() {
		return "stop";
	}

	@Override
	public void close() {
		// The child fields are set only in open, so close must follow open.
		if (mediaTable.isOpen()) {
			mediaTable.close();
		}

		if (textTable.isOpen()) {
			textTable.close();
		}

		if (linkTable.isOpen()) {
			linkTable.close();
		}

		if (taskTable.isOpen()) {
			taskTable.close();
		}

		super.close();
	}

	@Override
	protected HashMap<DataModel, Integer> getRelations() {
		HashMap<DataModel, Integer> relations = new HashMap<DataModel, Integer>();
		relations.put(linkTable, 0);
		relations.put(taskTable, 0);
		relations.put(textTable, 0);
		relations.put(mediaTable, 0);
		return relations;
	}

}
