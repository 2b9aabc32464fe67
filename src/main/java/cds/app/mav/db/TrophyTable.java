/*
 * Stores earned trophies, each one a triple of type id, walk-instance id and content id, and
 * answers whether a trophy exists. Every row gets an external_id built from its triple, which the
 * schema makes unique, so a triple is stored only once. The delete methods return true when at
 * least one row was removed.
 */
package cds.app.mav.db;

import android.content.ContentValues;
import android.content.Context;

import java.util.HashMap;

import app.storage.DataModel;

public class TrophyTable extends DataModel {

	public TrophyTable(Context context) {
		super(context);
	}

	@Override
	public DataModel open() {
		return super.open();
	}
	
	public void addTrophy(String walkinstanceId, String contentId){
		// Type 1 is fixed here and in deleteByWalkInstance; insertTrophy takes the type as a
		// parameter instead.
		int TYPE_WALKINSTANCE = 1;
		ContentValues data = new ContentValues();
		data.put("trophy_type_id", TYPE_WALKINSTANCE);
		data.put("trophy_walkinstance_id", walkinstanceId);
		data.put("trophy_content_id", contentId);
		// Example: walk instance "7" and content "42" give external_id "1_7_42". Inserting the
		// same triple again breaks the unique constraint, and SQLiteDatabase.insert then returns
		// -1 without throwing.
		data.put("external_id", Integer.toString(TYPE_WALKINSTANCE) + "_" + walkinstanceId + "_" + contentId);
		db.insert(getTableName(), null, data);
	}

	public boolean hasTrophy(int typeId, String contentId){
		// Matches on type and content only, so a trophy earned in any walk instance counts.
		HashMap<String, Object> data = findOne(
					new String[] { "_id" },
					new String[] { "trophy_type_id", "trophy_content_id" },
					new String[] { Integer.toString(typeId), contentId});
		
		return (data != null && data.size() > 0);
	}
	
	public boolean hasTrophyWithInstance(int typeId, String walkinstanceId, String contentId){
		HashMap<String, Object> data = findOne(
					new String[] { "_id" },
					new String[] { "trophy_type_id", "trophy_walkinstance_id", "trophy_content_id" },
					new String[] { Integer.toString(typeId), walkinstanceId, contentId});
		
		return (data != null && data.size() > 0);
	}
	
	public boolean deleteByWalkInstance(String walkinstanceId) {
		int TYPE_WALKINSTANCE = 1;
		
		// Only type-1 rows of this walk instance are removed; trophies of other types for the same
		// instance stay.
		long rows = db.delete(
				getTableName(),
				"trophy_type_id = ? AND trophy_walkinstance_id = ? ",
				new String[] { Integer.toString(TYPE_WALKINSTANCE), walkinstanceId });

		return rows > 0;
	}

	public void insertTrophy(int typeId, String walkInstanceId, String contentId){
		ContentValues data = new ContentValues();
		data.put("trophy_type_id", typeId);
		data.put("trophy_walkinstance_id", walkInstanceId);
		data.put("trophy_content_id", contentId);
		data.put("external_id", Integer.toString(typeId) + "_" + walkInstanceId + "_" + contentId);
		db.insert(getTableName(), null, data);
	}
	
	@Override
	public String[][] schema() {
		return new String[][] { 
				{ "external_id", " text unique not null " },
				{ "trophy_walkinstance_id", " text not null"},
				{ "trophy_type_id", " int not null " },
				{ "trophy_content_id", " text not null " },
			};
	}

	@Override
	public String getTableName() {
		return "trophy";
	}

	public boolean deleteTrophy(int typeId, String walkInstanceId, String contentId) {
		long rows = db.delete(
				getTableName(),
				"trophy_type_id = ? AND trophy_content_id = ? AND trophy_walkinstance_id = ? ",
				new String[] { Integer.toString(typeId), contentId, walkInstanceId });

		return rows > 0;
	}
}
