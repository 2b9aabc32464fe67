/*
 * Creates and rebuilds the SQLite schema of mav.db at schema version 1. Both callbacks use the
 * same list of table models from models(). onCreate runs one create statement per model. onUpgrade
 * drops every listed table and then calls onCreate, so an upgrade discards all stored rows.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.storage.DataModel;
import cds.app.mav.db.AnswerTable;
import cds.app.mav.db.ImageTable;
import cds.app.mav.db.LinkTable;
import cds.app.mav.db.MediaTable;
import cds.app.mav.db.StopTable;
import cds.app.mav.db.TaskTable;
import cds.app.mav.db.TextTable;
import cds.app.mav.db.TrophyTable;
import cds.app.mav.db.UserAnswerTable;
import cds.app.mav.db.UserMediaTable;
import cds.app.mav.db.WalkInstanceTable;
import cds.app.mav.db.WalkPreviewTable;
import cds.app.mav.db.WalkTable;

/**
 * One table per data model, built from its getTableName() and schema() after an _id column.
 */
public class MavDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Kept so that models() can build the table objects whenever a callback runs.
	 */
	private Context context;

	public MavDatabaseHelper(Context context) {
		super(context, "mav.db", null, 1);
		this.context = context;
	}

	private DataModel[] models() {
		return new DataModel[] { new AnswerTable(context), new ImageTable(context),
				new LinkTable(context), new MediaTable(context), new StopTable(context),
				new TaskTable(context), new TextTable(context), new TrophyTable(context),
				new UserAnswerTable(context), new UserMediaTable(context),
				new WalkInstanceTable(context), new WalkPreviewTable(context), new WalkTable(context) };
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (DataModel model : models()) {
			// Every table starts with an autoincrement _id key. Each schema() pair is then
			// appended as ", name type", so a model with one pair {title, text} gives "create
			// table t (_id integer primary key autoincrement, title text)".
			String sql = "create table " + model.getTableName() + " (_id integer primary key autoincrement";
			for (String[] column : model.schema()) {
				sql += ", " + column[0] + " " + column[1];
			}
			db.execSQL(sql + ")");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (DataModel model : models()) {
			db.execSQL("drop table if exists " + model.getTableName());
		}
		onCreate(db);
	}
}
