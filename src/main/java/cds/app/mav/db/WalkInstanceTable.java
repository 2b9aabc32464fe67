/*
 * Stores each group's playthrough of a walk as a row keyed by walk and code, loads one row into
 * the shared `record`, and builds the export and progress checks on it. `findOrCreateInstance` or
 * `findByExternalId` loads `record`. `getUserMedia`, `getStops`, `toJson` and the trophy checks
 * then read that row. `toJsonArray` starts a fresh `groupPhotos` list. `toJson` appends unsynced
 * group photos to that list and writes each photo's index into the JSON, and `getGroupPhotos`
 * returns the collected files. `softDelete` stamps the row as deleted, removes its media, answers
 * and trophies in the related tables, and clears `record`.
 */
package cds.app.mav.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.media.KeyValue;
import app.media.NameValuePair;
import app.media.UiUtils;
import app.storage.DataModel;

public class WalkInstanceTable extends DataModel{
    /**
     * Files to upload with the exported JSON; a JSON `groupImgIdx` is an index into this list. It
     * stays null until `toJsonArray` runs, so `toJson` and `getGroupPhotos` need that call first.
     */
    private ArrayList<File> groupPhotos;

    /**
     * `jsonKeys` pairs columns with the JSON names used for export, for example
     * `walkinstance_groupname` as "name" and `external_id` as "id".
     */
    public WalkInstanceTable(Context c){
        super(c);
        this.columnMap = new HashMap<>();
        this.columnMap.put("walkinstance_deleted","walkinstance_deleted");
        this.jsonKeys = new HashMap<>();
        this.jsonKeys.put("external_id","id");
        this.jsonKeys.put("walkinstance_code","code");
        this.jsonKeys.put("walkinstance_groupname","name");
        this.jsonKeys.put("walkinstance_members", "members");
        this.jsonKeys.put("walkinstance_created", "created");
        this.jsonKeys.put("walkinstance_deleted","deleted");
    }

    @Override
    public DataModel open(){
        return super.open();
    }

    @Override
    public String[][] schema(){
        return new String[][]{
                {"external_id", " text unique not null "},
                {"walkinstance_walk_id", " long not null"},
                {"walkinstance_code", " text not null"},
                {"walkinstance_fun", " int not null default 0"},
                {"walkinstance_groupname", " text "},
                {"walkinstance_members", " text "},
                {"walkinstance_photo_uri", " text " },
                {"walkinstance_photo_external", " int not null default 0 " },
                {"walkinstance_photo_synced", " int not null default 0 "}, //keeps track of which photos have already been sent on sync
                {"walkinstance_created", " text "},
                {"walkinstance_deleted", " text "}
        };
    }

    @Override
    public HashMap<String,Object> findByExternalId(String eid) {
        // The lookup matches the `_id` column with `eid`, not `external_id`. The row found is also
        // kept in `record`.
        record = findOne(new String[]{"*"}, new String[]{"_id"},
                new String[]{eid});
        if (record == null || record.isEmpty()) return null;
        return record;
    }

    @Override
    public String getTableName(){
        return "walkinstance";
    }

    /**
     * Returns the instance for this code and walk, inserting it first if absent, and leaves it
     * loaded in `record`.
     */
    public HashMap<String,Object> findOrCreateInstance(String code, String walkId){
        record = findOne(
                new String[]{"*"},
                new String[]{"walkinstance_code","walkinstance_walk_id"},
                new String[]{code,walkId}
        );
        if(record == null || record.isEmpty()) {
            ContentValues cv = new ContentValues();
            cv.put("walkinstance_code",code);
            cv.put("walkinstance_walk_id",walkId);
            // Only the exact code "FUN" marks a fun instance. `filterWalkInstances` leaves such
            // rows out.
            cv.put("walkinstance_fun",code.equals("FUN")?1:0);
            // For example, code "AB12" on walk "7" gives external id "AB12_7". A unique, non-null
            // value is needed by the schema.
            cv.put("external_id", code + "_" + walkId);
            db.insert(getTableName(), null, cv);
            // The row is read again after the insert so `record` carries `_id` and the column
            // defaults. If the insert fails, `record` is whatever this second lookup finds.
            record = findOne(new String[]{"*"}, new String[]{"walkinstance_code","walkinstance_walk_id"}, new String[]{code,walkId});
        }
        return record;
    }

    /**
     * Instances saved for a group (walkinstance_created set), neither deleted nor fun. A non-empty
     * walkIds keeps only those of its walks. Never null.
     */
    public ArrayList<HashMap<String,Object>> filterWalkInstances(ArrayList<String> walkIds){
        String sql = "SELECT * FROM " + getTableName()
                + " WHERE walkinstance_created IS NOT NULL AND walkinstance_deleted IS NULL AND walkinstance_fun = 0";
        if(walkIds.size() > 0)
            sql += " AND walkinstance_walk_id IN (" + TextUtils.join(",", Collections.nCopies(walkIds.size(), "?")) + ")";
        ArrayList<HashMap<String,Object>> list = cursorToList(db.rawQuery(sql, walkIds.toArray(new String[0])));
        return list == null ? new ArrayList<HashMap<String,Object>>() : list;
    }

    /**
     * Needs an instance loaded in `record`, and returns null when none is. Rows are matched on
     * stop, on this instance's `_id`, and on a null deleted value, plus the task when `taskId` is
     * given.
     */
    public ArrayList<HashMap<String,Object>> getUserMedia(String stopId, String taskId){
        ArrayList<HashMap<String,Object>> uimgs = null;
        if(record != null && !record.isEmpty()){
            UserMediaTable uTable = new UserMediaTable(context);
            uTable.open();
            if(taskId == null)
                uimgs = uTable.findAll(new String[]{"*"},new String[]{"usermedia_stop_id","usermedia_walkinstance_id","usermedia_deleted"},new String[]{stopId,(String)record.get("_id"), null});
            else{
                uimgs = uTable.findAll(
                        new String[]{"*"},
                        new String[]{"usermedia_stop_id","usermedia_walkinstance_id","usermedia_deleted","usermedia_task_id"},
                        new String[]{stopId,(String)record.get("_id"), null, taskId}
                );
            }
            uTable.close();
        }
        return uimgs;
    }

    /**
     * Opens and closes the table itself and deletes each matching row by its external_id (user
     * media by its _id, which is what its deleteByExternalId matches).
     */
    private void clearRelated(String instanceId, DataModel table, String fCol){
        table.open();
        ArrayList<HashMap<String,Object>> arr = table.findAll(new String[]{"*"}, new String[]{fCol}, new String[]{instanceId} );
        if(arr != null && arr.size() > 0){
            for(HashMap<String,Object> row : arr){
                table.deleteByExternalId((String)row.get(table instanceof UserMediaTable ? "_id" : "external_id"));
            }
        }
        table.close();
    }

    @Override
    public JSONArray toJsonArray(List<KeyValue> data){
        // A new list for each array export, so the `groupImgIdx` values written by `toJson` count
        // from 0 within this export.
        groupPhotos = new ArrayList<>();
        return super.toJsonArray(data);
    }

    /**
     * Builds the instance's JSON from the base fields, an optional group photo index, and a
     * "stops" array. Each stop holds its id and the answers for this instance as "tasks". Returns
     * null when no instance is loaded.
     */
    @Override
    public JSONObject toJson(){
        JSONObject json = null;
        if(record == null) Log.w("WalkInstance","NO INSTANCE SET");
        else{
            json = super.toJson();
            try{
                //try to get group photo
                if (((String)record.get("walkinstance_photo_synced")).equals("0")) {
                    String photoUri = (String)record.get("walkinstance_photo_uri");
                    if (photoUri!=null) {
                        File photo = new File(photoUri);
                        if (photo.exists()){
                            groupPhotos.add(photo);
                            // The index is the photo's position in `groupPhotos`; for example, the
                            // second photo added in one export gets 1.
                            json.put("groupImgIdx", groupPhotos.size()-1);
                        }
                    }
                }
                //append the stop/answers
                StopTable sTable = new StopTable(context); sTable.open();
                // All stops of the instance's walk are listed, whether or not the group answered
                // them, so a stop with no answers still appears with its tasks array.
                ArrayList<HashMap<String,Object>> stops = sTable.findAll(new String[]{"external_id"}, new String[]{"stop_walk_id"}, new String[]{(String)record.get("walkinstance_walk_id")});
                if (stops == null) stops = new ArrayList<HashMap<String,Object>>();
                Iterator<HashMap<String,Object>> itr = stops.iterator();
                JSONArray sArr = new JSONArray();
                UserAnswerTable answerTable = new UserAnswerTable(context);
                answerTable.open();
                while(itr.hasNext()){
                    String stopId = (String) itr.next().get("external_id");
                    JSONObject walkStop = new JSONObject();
                    walkStop.put("stopID", stopId);
                    List<KeyValue> kvs = new ArrayList<KeyValue>();
                    // The answer table's filter keys are the instance `_id` and the stop external
                    // id.
                    kvs.add(new NameValuePair("instanceID", (String)record.get("_id")));
                    kvs.add(new NameValuePair("STOP_ID", stopId));
                    JSONArray taskArr = answerTable.toJsonArray(kvs);
                    walkStop.put("tasks", taskArr);
                    sArr.put(walkStop);
                }
                sTable.close();
                answerTable.close();
                json.put("stops", sArr);
            } catch (JSONException e){
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Needs `record` loaded; it reads the walk id from it.
     */
    public ArrayList<HashMap<String,Object>> getStops(){
        ArrayList<HashMap<String,Object>> stops = null;
        StopTable sTable = new StopTable(context);
        sTable.open();
        stops = sTable.findAll(
                new String[]{"*"},
                new String[]{"stop_walk_id"},
                new String[]{(String)record.get("walkinstance_walk_id")}
        );
        sTable.close();
        return stops;
    }

    /**
     * Returns a copy of the photos collected since the last `toJsonArray` call, in index order.
     */
    public File[] getGroupPhotos(){
        File[] files = new File[groupPhotos.size()];
        groupPhotos.toArray(files);
        return files;
    }

    /**
     * True when every task of the stop has a type 3 trophy for this instance, and also for a stop
     * with no tasks. It returns false when no instance is loaded.
     */
    public boolean hasAllTasksTrophied(String stopId){
        boolean all = false;
        if(record != null){
            // The LEFT JOIN keeps every task of the stop, with `trophy._id` null where no matching
            // trophy exists. So the rows returned are the untrophied tasks, and zero rows means
            // all are done.
            String sql = "SELECT * FROM task "
                    +"LEFT JOIN trophy ON ( "
                    +"task.external_id = trophy.trophy_content_id "
                    +"AND trophy.trophy_type_id = 3 "
                    +"AND trophy.trophy_walkinstance_id = ? "
                    +") WHERE "
                    +"task.task_stop_id = ? "
                    +"AND trophy._id IS NULL ";
            // The argument order follows the placeholders: the instance `_id` in the join
            // condition first, then the stop id in WHERE.
            Cursor cursor = db.rawQuery(sql, new String[]{ (String)record.get("_id"), stopId });
            if(cursor != null) { all = (cursor.getCount() == 0); cursor.close(); }
        }
        return all;
    }

    /**
     * Same as hasAllTasksTrophied, for the walk's stops with type 2 trophies: true means none are
     * left untrophied.
     */
    public boolean hasAllStopsTrophied(){
        boolean all = false;
        if(record != null) {
            String sql = "SELECT * FROM stop "
                    + "LEFT JOIN trophy ON ( "
                    + "stop.external_id = trophy.trophy_content_id "
                    + "AND trophy.trophy_type_id = 2 "
                    + "AND trophy.trophy_walkinstance_id = ? "
                    + ") WHERE "
                    + "stop.stop_walk_id = ? "
                    + "AND trophy._id IS NULL ";
            // The instance `_id` fills the join placeholder and the loaded walk id fills the WHERE
            // placeholder.
            Cursor cursor = db.rawQuery(sql, new String[]{ (String) record.get("_id"), (String) record.get("walkinstance_walk_id") });
            if (cursor != null) { all = (cursor.getCount() == 0); cursor.close(); }
        }
        return all;
    }

    public void markPhotosSynced(){
        ContentValues cv = new ContentValues();
        cv.put("walkinstance_photo_synced","1");
        // With no WHERE clause, this marks every row of the table as synced, not only the loaded
        // instance.
        db.update(getTableName(), cv, null, null);
    }

    /**
     * The `id` must match an existing row's `_id`, since `record` is read straight after the
     * lookup.
     */
    public void softDelete(String id){
        //clear files
        findByExternalId(id);
        // The photo file is deleted from disk only when `walkinstance_photo_external` is "0". In
        // every case the stored path is cleared below.
        if (((String)record.get("walkinstance_photo_external")).equals("0")) {
            String path = (String)record.get("walkinstance_photo_uri");
            if (path != null) {
                File file = new File(path);
                if (file.exists()) file.delete();
            }
        }
        //clear related tables
        record.put("walkinstance_photo_uri",null);
        record.put("walkinstance_deleted", UiUtils.currentTimestamp());
        // The row is saved with its deleted stamp before the related rows are cleared.
        // `filterWalkInstances` then stops listing it.
        save(null, record);
        clearRelated(id, new UserMediaTable(context), "usermedia_walkinstance_id");
        clearRelated(id, new UserAnswerTable(context), "useranswer_walk_instance_id");
        clearRelated(id, new TrophyTable(context), "trophy_walkinstance_id");
        // Unloads the instance, so methods that need `record` see none until another lookup.
        record = null;
    }
}
