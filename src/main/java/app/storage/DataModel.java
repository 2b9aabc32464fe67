package app.storage;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import app.database.MavDatabaseHelper;
import app.media.AesCrypto;
import app.media.KeyValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class that represents a Data Model
 * using a relational entity.  Intended to represent a table.  Its goal
 * is to let children classes not deal with low level SQLite queries and data types.
 * 
 * To use this class, create a child class that knows the table name and schema
 * of its relational entity and implement the abstract methods.
 */
public abstract class DataModel {
	/**
	 * Row most recently loaded by findByExternalId or set through setRecord; toJson reads only
	 * this map.
	 */
	protected HashMap<String, Object> record;
	protected SQLiteDatabase db; 
	protected Context context;
	protected MavDatabaseHelper dbHelper;
	// jsonKeys and columnMap are filled by each child class
	// jsonKeys: column name inside db as key, value as json key
	protected HashMap<String, String> jsonKeys; 
	protected HashMap<String, String> columnMap;
	
	/**
	 * Both statics are shared by every DataModel subclass, so setting one changes it for all
	 * models unless a subclass overrides getFilterColumn.
	 */
	public static String defaultKeyColumn = null;
	/**
	 * In some cases this is used to filter results
	 */
	public static String filterColumn = null;
	
	/**
	 * No database is opened here; call open() before any query, or db is still null.
	 */
	public DataModel(Context aContext) {
		context = aContext;
	}
	
	/**
	 * Creates new instance if not exists
	 */
	public DataModel open() {
		// Opens when not open (never opened, or closed since); repeated calls reuse the open database.
		if (db == null || !db.isOpen()) {
			dbHelper = new MavDatabaseHelper(context);
			db = dbHelper.getWritableDatabase();
		}
		return this;
	}
	
	/**
	 * Closes this model's helper and then every relation that is still open, so models opened by
	 * readRow are closed with their parent.
	 */
	public void close() {
		dbHelper.close();
		
		// also close relations of this model
		final HashMap<DataModel, Integer> relations = getRelations(); 
		if (relations != null) {
			for (DataModel r : relations.keySet()) {
				if (r != null && r.isOpen()) {
					r.close();
				}
			}
		}
	}
	
	public boolean isOpen() {
		return db == null ? false : db.isOpen();
	}
	
	/**
	 * Matches keys with related columns then stores in the repository
	 * @param criteria
	 * @param params
	 * @return
	 * 		row id of the inserted or updated record
	 */
	public long save(List<KeyValue> criteria, HashMap<String, Object> params) {
		// Upsert keyed on external_id: an existing row is updated, otherwise a new row is
		// inserted.
		long id = -1;
		
		ContentValues values = new ContentValues();
		ArrayList<String> columns = getEncodedColumns();
		
		String flag = getFlagColumn();
		
		// Every save resets the flag column to false; markFlag sets it and deleteWhere removes
		// rows still set, so rows marked and not saved again are deleted.
		if (flag != null) {
			values.put(flag, false);
		}
		
		for (String key : params.keySet()) {
			// Only keys prefixed with the table name and an underscore, plus external_id, are
			// stored. With table "stop", "stop_name" is kept and "walk_name" is ignored.
			if (key.startsWith(getTableName() + "_") || key.equals("external_id")) {
				Object myVal = params.get(key);
				
				// A null value is written as SQL NULL and never encrypted.
				if (myVal == null) {
					values.putNull(key);
					continue;
				}
				// Types are matched by exact class; values of any other type (Double, Boolean and
				// so on) are left out of the row.
				if (myVal.getClass() == String.class) {
					// Columns listed by getEncodedColumns are stored encrypted; readRow decrypts
					// them again.
					if (columns.contains(key))
						values.put(key, AesCrypto.encrypt((String) params.get(key)) );
					else values.put(key, (String) params.get(key));
				}
				else if (myVal.getClass() == Long.class) {
					values.put(key, (Long) params.get(key));
				}
				else if (myVal.getClass() == Integer.class) {
					values.put(key, (Integer) params.get(key));
				}
				else if (myVal.getClass() == JSONObject.class) {
					values.put(key, params.get(key).toString());
				}
			}
		}
		
		// external_id must be a String or absent; any other type fails this cast.
		String externalId = (String) params.get("external_id");
		// first try to find by external id
		
		id = findIdByExternalId(getTableName(), externalId);
		// On update the returned id is the existing _id; on insert it is the new row id, or -1 if
		// the insert failed.
		if (id == -1) {
			id = db.insert(getTableName(), null, values);
		} else {
			db.update(getTableName(), values, "external_id = ?", new String[] {externalId});
		}
		
		// Runs after the write even when the insert returned -1, so overrides should check the id.
		onSaved(criteria, params, id);
		
		return id;
	}
	
	/**
	 * If a data model saves his children (treated as array), then 
	 * the save should be done in here
	 * @param params
	 */
	protected void onSaved(List<KeyValue> criteria, HashMap<String, Object> params, long id) {
		// NOOP
	}
	
	/**
	 * Finds one record using 1-to-N criteria by parameter.  It is lenient with NULL VALUES .
	 * 
	 * To find null values set the corresponding parameter as NULL (plainJavaNull)
	 * 
	 * @param columns
	 * 			array of columns to retrieve, if null then get all columns
	 * @param keys
	 * 			array of key columns that will be filtered
	 * @param values
	 * 			values to filter for the columns
	 * @return
	 * 			HashMap with key/values pairs of value/item
	 */
	public HashMap<String, Object> findOne(String[] columns, 
			String[] keys, String[] values) {
		// keys and values are parallel arrays, and values must be at least as long as keys. A null
		// value becomes "is null" with no bind argument: keys {"a","b"} with values {"x",null}
		// give "a = ? AND b is null" and args {"x"}.
		HashMap<String, Object> item = null;

		String where = "";
		int i = 0;
		ArrayList<String> params = new ArrayList<String>(values.length);
		for (String key : keys) {
			if (where.length() > 0) where +=  " AND ";
			where += key;
			final String val = values[i++];
			if (val == null) {
				where += " is null ";
			}
			else {
				where += " = ? ";
				params.add(val);
			}
		}
		String[] whereArgs = new String[params.size()];
		params.toArray(whereArgs);
		
		// Errors are printed and swallowed; this method never returns null, and an empty map means
		// no row or a failed query.
		try {
			final Cursor cursor =  db.query(getTableName(), columns, where , whereArgs, 
					null , null ,null);
			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getCount() > 0)
					item = readRow(cursor);
				cursor.close();
			}
		}
		catch (Exception e) { e.printStackTrace(); }
		
		if (item== null) item = new HashMap<String, Object>();
		return item;
	}

	public void setRecord(HashMap<String, Object> myRecord) {
		this.record = myRecord;
	}
	
	/**
	 * Returns the complete table name to be used for acting upon database
	 * @return 
	 *  String with an alphanumeric name of the table
	 */
	public abstract String getTableName();

	/**
	 * Reads current row of given cursor. 
	 * Also stores derived information of current record
	 * @param cursor
	 * @return
	 * 		HashMap with all column names as keys and values as its key values
	 */
	@SuppressLint("NewApi")
	protected HashMap<String, Object> readRow(Cursor cursor) {
		// Reads the cursor's current row only; callers position it first.
		HashMap<String, Object> record = new HashMap<String, Object>();
		
		// holds the list of columns that are encrypted
		ArrayList<String> columns = getEncodedColumns();
		
		// An empty cursor yields an empty map, and relations are not loaded.
		if (cursor.getCount() == 0)
			return record;

		String[] colsarray = cursor.getColumnNames();
		for (String col : colsarray) {
			int cIdx = cursor.getColumnIndex(col);
			if (columns.contains(col)) {
				// will decrypt content of field
				record.put(col, AesCrypto.decrypt(cursor.getString(cIdx)) );
			}
			else {
				// From API 11, typed values are converted to Strings, so plain columns in the map
				// hold Strings (or null for SQL NULL). Blobs are decoded with the platform default
				// charset.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					switch (cursor.getType(cIdx)) {
					case Cursor.FIELD_TYPE_BLOB:
						record.put(col, new String(cursor.getBlob(cIdx)));
					 break;
					case Cursor.FIELD_TYPE_FLOAT:
						record.put(col, Float.toString(cursor.getFloat(cIdx)));
			        break;
					case Cursor.FIELD_TYPE_INTEGER:
						record.put(col, Long.toString(cursor.getLong(cIdx)));
			        break;
					case Cursor.FIELD_TYPE_STRING:
						record.put(col, cursor.getString(cIdx));
			        break;
					default:
						record.put(col, cursor.getString(cIdx));
						break;
					}
					continue;
				}
				
				// previous Builds; assume all columns are String type 
				record.put(col, cursor.getString(cIdx));
			}
		}
		
		// FIND RELATED ONLY ONE LEVEL EACH TIME
		final HashMap<DataModel, Integer> relations = getRelations(); 
		// Related models are opened here if needed and are left open; close() on this model closes
		// them.
		if (relations != null) {
			for (DataModel r : relations.keySet()) {
				if (!r.isOpen()) r.open();
				// Relation types must be non-null, since unboxing a null Integer throws.
				int type = relations.get(r);
				switch (type) {
				// Child table "stop" related to parent "walk" matches stop_walk_id against this
				// row's external_id, with double quotes doubled inside the literal. The child rows
				// are stored under the child's table name.
				case 0:
					// this is a one to many relation and
					// external is parent
					String where = " WHERE " + r.getTableName() + "_" + getTableName() + "_id = \""
							+ String.valueOf(record.get("external_id")).replace("\"", "\"\"") + "\"";
					
					// add condition of filter column if not null
					if (r.getFilterColumn() != null) 
						where += " AND " + r.getFilterColumn() + " IS NULL ";

					record.put(r.getTableName(), r.queryWhere(where));
					break;
				case 1:
					// this is a one to many relation and
					// this is parent of remote record; the clause is built but not executed
					String wherethisRec = " WHERE external_id=" + getTableName() + "_" + r.getTableName() + "_id";
					if (filterColumn != null) wherethisRec += " AND " + filterColumn + " IS NULL ";
					break;
				default:
					break;
				}
			}
		}
		return record;
	}
	
	public abstract String[][] schema();
	
	/**
	 * Convenience method for building SQL clauses
	 * from given parameters and column criteria.
	 * This is a 1:N comparison between related columns and parameters;
	 * a null parameter value is compared with IS NULL
	 * 
	 * @param params
	 * @return
	 * 		String array of two positions
	 * 		first contains the joins (currently always empty)
	 * 		last contains SQL data filter clause
	 * 		
	 * Sample use:
	 * 		query += joinColumns;
	 * 		query += " WHERE " + clause
	 */
	protected String[] buildWhere(final List<KeyValue> params) {
		
		// joins stays empty; only the filter part is built.
		String joins = "";
		String where = "";
		HashMap<String, String> map = getColumnMap();
		
		for (KeyValue param : params) {
			String key = param.getKey(), val = param.getValue();
			// Only keys present in columnMap are used, mapped to their column names; other keys
			// are dropped. columnMap must be filled by the child class.
			if (map.containsKey(key)) {
				final String col = map.get(key);
				// process value
				where += (where != "" ? " AND " : "") 
						 + col;
				if (val == null) where += " IS NULL";
				else where += " = \"" + val.replace("\"", "\"\"") + "\"";
				
			} 
		}
	
		// A key mapped to stop_name with value a"b yields stop_name = "a""b", inlined as a literal
		// rather than bound.
		return new String[] {joins, where};
	}
	
	/**
	 * Executes query of any type to this data model.
	 * Then returns record cursor
	 * 
	 * Dispose the returning Cursor when done
	 * @param params
	 * 		query
	 * @return
	 * 		Open Cursor with the matching records
	 */
	public Cursor queryCursor(final List<KeyValue> params) {
		
		String[] where = buildWhere(params);
		final String joins = where[0];
		String clause = where[1];
		
		// No usable criteria means "WHERE 1", which matches every row.
		if( clause.length() == 0 ){
			clause = "1";
		}
		
		String query = "SELECT "+ getTableName() +".* FROM " + getTableName() + " ";
		//Join if needed
		query += joins;
		// Data filter
		query += " WHERE " + clause;
		
		final Cursor cursor = 	db.rawQuery(query ,
				null);
		
		return cursor;
	}
	
	/**
	 * Specify model relations: related model as key and relation type as value
	 * (0 one to many, 1 one to many where this record is the parent).
	 * 
	 * ONLY THE FIRST LEVEL OF RELATIONS CAN BE RETRIEVED.
	 * 
	 * @return
	 * 
	 */
	protected HashMap<DataModel, Integer> getRelations() {
		// The default has no relations, so readRow loads nothing extra.
		return new HashMap<DataModel, Integer>();
	}
	
	/**
	 * Executes given WHERE clause WITHOUT JOINS THAT WILL BE RESOLVED BY THIS 
	 * DATA MODEL INSTANCE
	 * @return
	 */
	public ArrayList<HashMap<String, Object>> queryWhere(final String where) {
		// where is appended directly after the table name, so it must begin with a space and
		// include WHERE. The result is null when no rows match.
		ArrayList<HashMap<String, Object>> list = null;
		try {
			Cursor cursor = db.rawQuery(
					"SELECT * FROM " + getTableName() + where, null);
			list = cursorToList(cursor); 
		}
		catch (NullPointerException ex) {
			list = new ArrayList<HashMap<String,Object>>();
		}
		return list;
	}
	
	/**
	 * Perform batch query of collection of records
	 * @param params
	 * @return
	 * 		ArrayList from HashMap elements.  Each HashMap is a different row or column=value pairs,
	 * 		null when there are no records
	 */
	public ArrayList<HashMap<String, Object>> queryList(final List<KeyValue> params) {
		// Returns null, not an empty list, when nothing matches.
		final Cursor cursor = queryCursor(params);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursorToList(cursor);
	}
	
	/**
	 * Reads records from a database cursor and transforms the reading within
	 *  ArrayList of HashMaps
	 * @param cursor
	 * @return
	 * 		ArrayList of HashMaps with data row content
	 */
	protected ArrayList<HashMap<String, Object>> cursorToList(final Cursor cursor) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();

		System.out.println(cursor.getCount());
		
		// Callers must handle a null result for an empty cursor. The cursor is closed either way.
		if (cursor == null || cursor.getCount() <= 0) {
			if (cursor != null) cursor.close();
			return null;
		}
		
		// Always restarts from the first row, whatever the cursor position was.
		cursor.moveToFirst();
		do {
			list.add(readRow(cursor));
		} while( cursor.moveToNext() );
		cursor.close();
			
		return list;
	}
	
	/**
	 * Reads a single record, supposedly is the first record
	 * from the element cursor.
	 * 
	 * @param params
	 * 		SQL dialect filters
	 * @return
	 * 		Key/values of row as a HashMap with simple value types
	 */
	public HashMap<String, Object> findRow(final List<KeyValue> params) {
		// Returns the first matching row, or an empty map when none matches.
		HashMap<String, Object> item = new HashMap<String, Object>();
		
		final Cursor cursor = queryCursor(params);
		if (cursor != null) {
			cursor.moveToFirst();
			item = readRow(cursor);
			cursor.close();
		}
		
		return item;
	}
	
	/**
	 * null disables flag handling in save, markFlag and deleteWhere.
	 */
	public String getFlagColumn() {
		return null;
	}
	
	/**
	 * Informs the JSON Counterparts of record values 
	 * according to defined column mapping
	 */
	public JSONObject toJson() {
		// Only columns listed in jsonKeys and present in the record are emitted. Values must be
		// Strings or the cast fails; a null value leaves the key out, since JSONObject.put with
		// null removes it.
		if( record == null ) return null;
		
		JSONObject json = new JSONObject();
		for(String key : jsonKeys.keySet()) {
			if (! record.containsKey(key)) continue;
			
			String jsonKey = jsonKeys.get(key);
			String valueStr = (String) record.get(key);
			try {
				json.put(jsonKey, valueStr);
			} 
			catch (JSONException e) { e.printStackTrace(); }
		}
		return json;
	}
	
	/**
	 * Builds Array of Json records 
	 * 
	 * @return
	 * 		JsonArray collection
	 */
	public JSONArray toJsonArray(final List<KeyValue> params) {
	
		// Each row replaces this.record, so after the call record holds the last row.
		JSONArray json = new JSONArray();
		
		final ArrayList<HashMap<String,Object>> list = queryList(params);
		if (list != null) {
			for (HashMap<String,Object> record : list) {
				setRecord(record);
				json.put( toJson() );
			}
		}
		
		return json;
	}

	public HashMap<String, String> getColumnMap() {
		return this.columnMap;
	}
	
	/**
	 * In some cases this is used to filter results
	 */
	public String getFilterColumn() {
		return filterColumn;
	}
	
	/**
	 * Holds the list of columns that are encrypted
	 */
	public ArrayList<String> getEncodedColumns() {
		return new ArrayList<String>();
	}
	
	/**
	 * With empty criteria the clause falls back to "1" and every row is flagged.
	 */
	public void markFlag(List<KeyValue> criteria) {
		final String flag = getFlagColumn();
		if (flag == null) return;
		
		// get data of where
		String[] where = buildWhere(criteria);
		String clause = where[1];
		
		if (clause.length() == 0) clause = "1";
		
		ContentValues values = new ContentValues();
		values.put(flag, true);
		
		db.update(getTableName(), values, clause, null);
	}
	
	/**
	 * Retrieves the row referenced by given external id
	 * @param id
	 * @return
	 * 		HashMap of key/value if record found
	 * 		NULL in any other case
	 */
	public HashMap<String, Object> findByExternalId(String id) {
		// this.record is overwritten even when nothing is found, leaving an empty map. A null id
		// matches rows whose external_id is NULL.
		record = findOne(new String[]{"*"}, new String[] {"external_id"}, new String[] {id});
		
		if (record == null || record.isEmpty() ) return null;
		
		return record;
	}

	/**
	 * Without a flag column nothing is deleted; otherwise only flagged rows that match the
	 * criteria are removed.
	 */
	public void deleteWhere(final List<KeyValue> criteria) {
		String flag = getFlagColumn();
		
		if (flag == null) return;
		
		// get data of where
		String[] where = buildWhere(criteria);
		String clause = where[1];
		
		if (clause.length() == 0) clause = "1";

		db.delete(getTableName(), clause + " AND " + flag + " = 1", null);
	}
	
	public void deleteByExternalId(String id) {
		db.delete(getTableName(), "external_id = ? ", new String[] {id});
	}
	
    /**
     * Finds the row id of the record with given external id
     * in this model's table.
     * @param tableName
     * @param value
     * @return long (-1 if empty)
     */
    public long findIdByExternalId(String tableName, final String value) {
        // The tableName argument is not used; the lookup always runs on getTableName(). Any error,
        // or no match, yields -1.
        String sortOrder = null;

        long rowId = -1;
        try {
            Cursor c = db.query(true, getTableName(),
                    new String[] { "_id" }, "external_id = ? ", new String[] { value },
                    null, null, sortOrder, null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                rowId = c.getLong(0);
            }
            if (c != null) c.close();
        } catch (Exception e) {
        }
        return rowId;
    }

	/**
	 * Retrieves list of records matching given key columns;
	 * a null value is compared with IS NULL
	 * @param columns
	 * @param keys
	 * @param values
	 * @return
	 */
	public ArrayList<HashMap<String, Object>> findAll(String[] columns,
			String[] keys, String[] values) {
		// Same clause rules as findOne. The result is null when no rows match and an empty list on
		// error.
		ArrayList<HashMap<String, Object>> list = null;
		
		String where = "";
		int i = 0;
		ArrayList<String> params = new ArrayList<String>(values.length);
		for (String key : keys) {
			if (where.length() > 0) where +=  " AND ";
			where += key;
			final String val = values[i++];
			if (val == null) {
				where += " is null ";
			} else {
				where += " = ? ";
				params.add(val);
			}
		}
		String[] whereArgs = new String[params.size()];
		params.toArray(whereArgs);
		
		try {
			final Cursor cursor =  db.query(getTableName(), columns, where , whereArgs, 
					null , null ,null);
			if (cursor != null) cursor.moveToFirst();
			list = cursorToList(cursor);
		} catch (Exception e) {
			e.printStackTrace();
			list = new ArrayList<HashMap<String,Object>>();
		}
		
		return list;
	}
}
