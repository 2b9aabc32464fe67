/*
 * Stores a user's answers to tasks for each walk instance. It also builds custom JOIN and WHERE
 * parts so answers can be filtered by the stop that their task belongs to. columnMap translates
 * query keys to column names, and jsonKeys maps columns back to JSON keys.
 */
package cds.app.mav.db;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import app.media.KeyValue;
import app.storage.DataModel;

public class UserAnswerTable extends DataModel {	
	public UserAnswerTable(Context context) {
		super(context);		
		columnMap = new HashMap<String, String>();
		columnMap.put("id", "external_id");
		columnMap.put("taskID", "useranswer_task_id");
		columnMap.put("instanceID", "useranswer_walk_instance_id");
		
		jsonKeys = new HashMap<String, String>();
		jsonKeys.put("useranswer_task_id", "taskID");
		jsonKeys.put("useranswer_answer_id", "answerID");
	}

	@Override
	public DataModel open() {
		return super.open();
	}
	
	public HashMap<String, Object> loadAnswers(String walkinstanceID, String taskID) {		

		// The first row matching both this walk instance and this task is loaded with all its
		// columns.
		HashMap<String, Object> data = findOne(
				new String[] { "*" },
				new String[] { 
					"useranswer_walk_instance_id", 
					"useranswer_task_id" },
				new String[] { walkinstanceID, taskID });
	
		// The loaded row is kept in record as well as returned, and it is null if nothing matched.
		this.record = data;
				
		return record;
	}
	
	// Builds the JOIN and WHERE parts of the query; STOP_ID joins the task table
	@Override
	protected String[] buildWhere(List<KeyValue> params) {
		// Returns {join, where}. Example: params taskID="t1" and STOP_ID="s1" give the join " JOIN
		// task ON (task.external_id = useranswer_task_id) " and the where useranswer_task_id =
		// "t1" AND task.task_stop_id = "s1".
		String join = "";
		String where = "";
		HashMap<String, String> fields = getColumnMap();
		
		for(KeyValue par : params){
			if(where != ""){
				where += " AND ";
			}
			
			String key = par.getKey();
			String value = par.getValue();
			
			if(key.equals("STOP_ID")){
				String taskTable = new TaskTable(context).getTableName();
				join += " JOIN "+taskTable+" ON ("+taskTable+".external_id = useranswer_task_id) ";
				
				where += taskTable+".task_stop_id = "+(value == null ? "null" : "\""+value.replace("\"", "\"\"")+"\"");
				continue;
			}
			
			// Keys found in columnMap become conditions on their column, and a null value becomes
			// IS NULL; other keys add no condition.
			if(fields.containsKey(key)){
				where += fields.get(key);
				if(value == null){
					where += " IS NULL";
				}
				else{
					where += " = \""+value.replace("\"", "\"\"")+"\"";
				}
			}
		}
		return new String[] { join, where };
	}


	@Override
	public String[][] schema() {
		return new String[][] {
				{ "external_id", " text unique not null " },
				{ "useranswer_walk_instance_id", " int not null" },
				{ "useranswer_task_id", " text not null " },
				{ "useranswer_answer_id", " text " },
			};
	}


	@Override
	public String getTableName() {
		return "useranswer";
	}
}
