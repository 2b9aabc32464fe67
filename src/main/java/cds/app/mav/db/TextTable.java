/*
 * Defines the text table for a stop's information texts: its name, its columns, and a columnMap
 * from the incoming names id, text, order and stopID to column names.
 */
package cds.app.mav.db;

import android.content.Context;

import java.util.HashMap;

import app.storage.DataModel;

/**
 * The TextTable provides persistent storage for information texts.
 */
public class TextTable extends DataModel {

	public TextTable(Context context) {
		super(context);
		
		columnMap = new HashMap<String, String>();
		columnMap.put("id", "external_id");
		columnMap.put("text", "text_text");
		columnMap.put("order", "text_order");
		columnMap.put("stopID", "text_stop_id");
	}

	@Override
	public DataModel open() {
		return super.open();
	}

	@Override
	public String[][] schema() {
		return new String[][] { 
				{ "external_id", " text unique not null " },
				{ "text_text", " text no null" },
				{ "text_order", " int " },
				{ "text_stop_id", " text not null " }, 
			};
	}

	@Override
	public String getTableName() {
		return "text";
	}

}
