/*
 * Tracks images in the image table, one row per unique image_url, with a local file path, an
 * optional size and a last-updated time in milliseconds. Callers look up or create a row id by
 * URL, upsert a URL's path and size, touch the timestamp for a URL and path pair, and turn a
 * stored path into a file Uri while that file still exists.
 */
package cds.app.mav.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

import app.storage.DataModel;

public class ImageTable extends DataModel {

	public ImageTable(Context context) {
		super(context);
	}

	public long getOrInsertImageId(String url) {
		ContentValues data = new ContentValues();
		data.put("image_url", url);

		// Looks for an existing row with exactly this URL; when one is found its _id is returned
		// and nothing is inserted.
		Cursor c = db.query(getTableName(),
				new String[] { "_id" },
				"image_url = ?", new String[] {url}, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}

		if (c.getCount() > 0) {
			long id = c.getLong(0);
			c.close();
			return id;
		}
		c.close();

		// No match, so a row holding only image_url is inserted; SQLiteDatabase.insert returns the
		// new row id, or -1 if the insert fails.
		return db.insert(getTableName(), null, data);
	}

	public void markImageUpdated(String imageUrl, String imageFilepath) {
		ContentValues data = new ContentValues();
		data.put("image_updated", Calendar.getInstance().getTimeInMillis());
		// update returns the number of rows changed. 0 means no row has this exact url and path
		// pair.
		long rows = db.update(
				getTableName(),
				data,
				"image_url = ? AND image_filepath = ? ",
				new String[] { imageUrl, imageFilepath });
		
		// No row had both this URL and this path, so saveImage with size 0 inserts or updates by
		// URL alone and leaves image_size unwritten.
		if(rows == 0){
			saveImage(imageUrl, imageFilepath, 0);
		}
	}

	public void saveImage(String imageUrl, String imageFilepath,
			long imageSize) {
		ContentValues data = new ContentValues();
		data.put("image_url", imageUrl);
		data.put("image_filepath", imageFilepath);
		// Size 0 means unknown, so the column is left out and an update keeps whatever size is
		// already stored.
		if (imageSize != 0) {
			data.put("image_size", imageSize);
		}
		data.put("image_updated", Calendar.getInstance().getTimeInMillis());

		HashMap<String, Object> dbData = findOne(
				new String[] { "_id" },
				new String[] { "image_url" },
				new String[] { imageUrl });

		// A null or empty result means no row for this url.
		if (dbData == null || dbData.size() == 0) {
			db.insert(getTableName(), null, data);
		} else {
			db.update(getTableName(), data, "image_url = ?",
					new String[] { imageUrl });
		}
	}
	

	public Uri getImageUri(String imageUrl) {
		HashMap<String, Object> data = findOne(
				new String[] { "image_filepath" },
				new String[] { "image_url" },
				new String[] { imageUrl });

		// A stored path only counts if the file is still on disk; otherwise the caller gets null.
		if (data != null) {
			String imageFilePath = (String) data.get("image_filepath");
			if (imageFilePath != null) {
				File file = new File(imageFilePath);
				if (file.exists()) {
					return Uri.fromFile(file);
				}
			}
		}

		return null;
	}

	@Override
	public String[][] schema() {
		return new String[][] { 
				{ "image_updated", " long " },
				{ "image_url", " text unique not null " },
				{ "image_filepath", " text " },
				{ "image_size", " long " },
			};
	}

	@Override
	public String getTableName() {
		return "image";
	}
}
