/*
 * Defines the media table for a stop's images and videos: its name, its columns, and a columnMap
 * from incoming names such as mediaUrl, isVideo and thumbUrl to column names. It can also rewrite
 * the table's autoincrement counter.
 */
package cds.app.mav.db;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import app.media.KeyValue;
import app.storage.DataModel;

/**
 * The MediaTable provides persistent storage for media.
 */
public class MediaTable extends DataModel {

	public MediaTable(Context ctx) {
		super(ctx);
		columnMap = new HashMap<String, String>();
		columnMap.put("id", "external_id");
		columnMap.put("title", "media_title");
		columnMap.put("caption", "media_caption");
		columnMap.put("order", "media_order");
		columnMap.put("mediaUrl", "media_url");
		columnMap.put("stopID", "media_stop_id");
		columnMap.put("isVideo", "media_is_video");
		columnMap.put("thumbUrl", "media_thumb_url");
		columnMap.put("previewUrl", "media_preview_url");
	}

	@Override
	public DataModel open() {
		return super.open();
	}

	/**
	 * Reset the ID sequence.
	 * @param start_id
	 *            new sequence value
	 */
	public void resetSequence(int start_id) {
		// SQLITE_SEQUENCE is SQLite's per-table AUTOINCREMENT counter; setting seq for the row
		// named media moves where new ids continue. For example, start_id 100 makes the next id
		// 101 when no larger id is stored.
		db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = ? WHERE name = ?", new String[] { Integer.toString(start_id), getTableName() });
	}
	
	/**
	 * Media rows have no nested data, so nothing runs after a save.
	 */
	@Override
	protected void onSaved(List<KeyValue> pars,
			HashMap<String, Object> values, long id) {
	}

	@Override
	public String[][] schema() {
		// media_url and media_stop_id are required, and media_is_video defaults to 0.
		return new String[][] { 
				{ "external_id", " text unique not null " },
				{ "media_title", " text " },
				{ "media_caption", " text " },
				{ "media_order", " int " },
				{ "media_url", " text not null " },
				{ "media_stop_id", " text not null " },
				{ "media_is_video", " int not null default 0 " },
				{ "media_preview_url", " text " }, 
				{ "media_thumb_url", " text " }, 
			};
	}

	@Override
	public String getTableName() {
		return "media";
	}
}
