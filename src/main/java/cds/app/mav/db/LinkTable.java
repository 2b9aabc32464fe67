/*
 * Defines the link table: its name, its columns, and a columnMap from incoming names such as url,
 * imgUrl and stopID to column names. Each link belongs to a stop through link_stop_id.
 */
package cds.app.mav.db;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import app.media.KeyValue;
import app.storage.DataModel;

/**
 * The LinkTable provides persistent storage for links.
 */
public class LinkTable extends DataModel {

	public LinkTable(Context context) {
		super(context);
		columnMap = new HashMap<String, String>();
		columnMap.put("id", "external_id");
		columnMap.put("title", "link_title");
		columnMap.put("order", "link_order");
		columnMap.put("url", "link_url");
		columnMap.put("imgUrl", "link_img_url");
		columnMap.put("stopID", "link_stop_id");
		columnMap.put("typeID", "link_type");
	}

	@Override
	public DataModel open() {
		return super.open();
	}

	/**
	 * Saving a link triggers no further work, since links have no child rows to parse.
	 */
	@Override
	protected void onSaved(List<KeyValue> pars,
			HashMap<String, Object> values, long id) {
	}

	@Override
	public String[][] schema() {
		// link_order defaults to 0 and link_stop_id is required, so every link row must name its
		// stop.
		return new String[][] { 
				{ "external_id", " text unique not null " },
				{ "link_title", " text " },
				{ "link_order", " int not null default 0 " },
				{ "link_url", " text " },
				{ "link_img_url", " text " },
				{ "link_stop_id", " text not null " },
				{ "link_type", " int " }, 
			};
	}

	@Override
	public String getTableName() {
		return "link";
	}
}
