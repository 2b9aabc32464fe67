/*
 * Stores the tasks of a stop and, through an AnswerTable it owns, their answers. Each saved task
 * carries an answer_j JSON string, which onSaved parses and passes to HttpUtils.parseJsonArray
 * with the answer table, so a task's answers are saved along with it.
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

public class TaskTable extends DataModel {

	private AnswerTable answerTable;

	public TaskTable(Context context) {
		super(context);
		columnMap = new HashMap<String, String>();
		
		columnMap.put("id", "external_id");
		columnMap.put("title", "task_title");
		columnMap.put("question", "task_question");
		columnMap.put("stopID", "task_stop_id");
		columnMap.put("typeID", "task_type_id");
		columnMap.put("order", "task_order");
		columnMap.put("mediaUrl", "task_media_url");
		columnMap.put("answers", "answer_j");
	}

	@Override
	public DataModel open() {
		// The answer table is created here, so open must run before onSaved, getRelations or close
		// of the child.
		answerTable = new AnswerTable(context);
		answerTable.open();
		return super.open();
	}

	@Override
	protected void onSaved(List<KeyValue> pars,
			HashMap<String, Object> values, long id) {
		try {
			// answer_j has no column in schema() and only carries the task's answers array as a
			// JSON string. A malformed string is logged, and the task is kept without answers.
			JSONArray json = new JSONArray((String) values.get("answer_j"));
			HttpUtils.parseJsonArray(json, answerTable, pars);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String[][] schema() {
		return new String[][] {
				{ "external_id", " text unique not null " },
				{ "task_title", " text " },
				{ "task_question", " text " },
				{ "task_type_id", " int not null " },
				{ "task_order", " text not null default 0 " },
				{ "task_media_url", " text " },
				{ "task_stop_id",   " text not null " }, 
			};
	}

	@Override
	public String getTableName() {
		return "task";
	}

	@Override
	protected HashMap<DataModel, Integer> getRelations() {
		HashMap<DataModel, Integer> relations = new HashMap<DataModel, Integer>();
		relations.put(answerTable, 0);
		return relations;
	}

}
