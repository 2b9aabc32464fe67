/*
 * Links walks to their preview images through one row per walk and image pair.
 * `getOrCreatePreview` makes sure each pair is stored once.
 */
package cds.app.mav.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.storage.DataModel;

public class WalkPreviewTable extends DataModel{
    public WalkPreviewTable(Context c){
        super(c);
    }

    @Override
    public String[][] schema(){
        return new String[][]{
                {"walkpreview_walk_id", " integer not null"},
                {"walkpreview_image_id", " integer not null "}
        };
    }

    @Override
    public String getTableName() {
        return "walkpreview";
    }

    /**
     * Returns the `_id` of the row pairing this walk and image. When no such row exists it inserts
     * one and returns the new row id, which is -1 if the insert fails.
     */
    public long getOrCreatePreview(long wId, long iId){
        long id;
        ContentValues cv = new ContentValues();
        Cursor cursor = db.query(
                getTableName(),
                new String[]{"_id"},
                "walkpreview_walk_id = ? AND walkpreview_image_id = ?",
                new String[]{ Long.toString(wId), Long.toString(iId) },
                null,null,null
        );
        if (cursor!=null) cursor.moveToFirst();
        // A count above zero means the pair exists, and `moveToFirst` has already placed the
        // cursor on it for `getLong(0)`.
        if(cursor.getCount() > 0) {
            id = cursor.getLong(0);
        } else {
            cv.put("walkpreview_walk_id", wId);
            cv.put("walkpreview_image_id", iId);
            id = db.insert(getTableName(), null, cv);
        }
        cursor.close();
        return id;
    }
}
