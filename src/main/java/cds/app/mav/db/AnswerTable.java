/*
 * Defines the answer table: its name, its columns with SQL constraints, and a columnMap from
 * incoming field names such as order and taskID to column names. Each row is keyed by a unique
 * external_id and points to its task through answer_task_id.
 */
package cds.app.mav.db;

import android.content.Context;

import java.util.HashMap;

import app.storage.DataModel;

public class AnswerTable extends DataModel {

	public AnswerTable(Context context) {
		super(context);
		columnMap = new HashMap<String, String>();
		columnMap.put("id", "external_id");
		columnMap.put("correct", "answer_correct");
		columnMap.put("order", "answer_order");
		columnMap.put("answer", "answer_answer");
		columnMap.put("taskID", "answer_task_id");
	}

	@Override
	public DataModel open() {
		return super.open();
	}

	@Override
	public String[][] schema() {
		// answer_correct defaults to 0, so an answer saved without a correct value counts as 0.
		return new String[][] { 
				{ "external_id", " text unique not null " },
				{ "answer_correct", " int not null default 0 " },
				{ "answer_order", " int not null " },
				{ "answer_answer", " text not null " },
				{ "answer_task_id", " text not null " },
			};
	}

	@Override
	public String getTableName() {
		return "answer";
	}
}
