/*
 * Keeps the walk catalogue and builds each walk's linked data when a walk is saved. `columnMap`
 * turns incoming JSON keys into columns. On save, `onSaved` fills the stop table from the walk's
 * stop JSON and links its preview image URLs through the image and preview tables. `open` creates
 * the preview table that `getImageUrls` and `getRelations` use, so it must run before them. Other
 * methods mark purchases by SKU, read the title, and gather every media URL of the loaded walk's
 * stops for download.
 */
package cds.app.mav.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import app.media.KeyValue;
import app.net.tasks.HttpUtils;
import app.storage.DataModel;

public class WalkTable extends DataModel{
    private WalkPreviewTable previewTable;
    private StopTable stopTable;

    public WalkTable(Context c){
        super(c);
        this.columnMap = new HashMap<>();
        // Both "id" and "wID" map to `external_id`. "previews" and "stops" map to `preview_j` and
        // `stop_j`, which `onSaved` reads back from the saved row.
        this.columnMap.put("id", "external_id");
        this.columnMap.put("title", "walk_title");
        this.columnMap.put("description", "walk_description");
        this.columnMap.put("enabled", "walk_enabled");
        this.columnMap.put("price", "walk_price");
        this.columnMap.put("imageUrl", "walk_logo_url");
        this.columnMap.put("mapUrl", "walk_map_url");
        this.columnMap.put("sku", "walk_sku");
        this.columnMap.put("updated", "walk_updated_time");
        this.columnMap.put("wID", "external_id");
        this.columnMap.put("previews", "preview_j");
        this.columnMap.put("stops", "stop_j");
    }

    @Override
    public String[][] schema(){
        return new String[][]{
                {"external_id", " text unique not null "},
                {"walk_title", " text not null "},
                {"walk_description", " text not null "},
                {"walk_price", " text not null "},
                {"walk_purchased", " int not null default 0 "},
                {"walk_downloaded_time", " text not null default 0 "},
                {"walk_updated_time", " text not null default 1 "},
                {"walk_enabled", " int not null default 1 "},
                {"walk_logo_url", " text not null "},
                {"walk_map_url", " text "},
                {"walk_sku", " text "},
                {"walk_order_info", " text "},
                {"walk_deleted", " int "}
        };
    }

    @Override
    public String getFlagColumn() {
        return "walk_deleted";
    }

    @Override
    public String getTableName() {
        return "walk";
    }

    @Override
    public DataModel open() {
        this.previewTable = new WalkPreviewTable(context);
        this.stopTable = new StopTable(context);
        return super.open();
    }

    public void markPurchased(String sku, String orderId, String token) {
        ContentValues cv = new ContentValues();
        cv.put("walk_purchased", "1");
        // The order id and token are stored together joined by "::". The update touches every walk
        // with this SKU.
        cv.put("walk_order_info", orderId+"::"+token);
        db.update(getTableName(), cv, "walk_sku = ? ", new String[]{ sku });
    }

    /**
     * Runs after a walk row is saved. Its stop JSON is turned into stop rows, and each preview URL
     * becomes an image id linked to the walk.
     */
    @Override
    protected void onSaved(List<KeyValue> data, HashMap<String,Object> insertedRow, long rowId){
        StopTable sTable = new StopTable(context);
        sTable.open();
        try{
            String stopJ = (String)insertedRow.get("stop_j");
            if(stopJ != null) {
                JSONArray stops = new JSONArray(stopJ);
                // The walk's save data is passed along together with the stop table, which is
                // closed after this step.
                HttpUtils.parseJsonArray(stops, sTable, data);
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
        sTable.close();
        ImageTable iTable = new ImageTable(context);
        iTable.open();
        WalkPreviewTable walkPreviewTable = new WalkPreviewTable(context);
        walkPreviewTable.open();
        try{
            if(insertedRow.containsKey("preview_j")){
                JSONArray previewArr = new JSONArray((String)insertedRow.get("preview_j"));
                for(int i=0; i<previewArr.length(); i++){
                    long imgId = iTable.getOrInsertImageId(previewArr.getString(i));
                    // Only positive image ids are linked. A walk external id that is not numeric
                    // throws in `Long.parseLong`, which the generic catch absorbs, ending the loop
                    // at that preview.
                    if(imgId > 0) walkPreviewTable.getOrCreatePreview(Long.parseLong((String)insertedRow.get("external_id")),imgId);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch(Exception e){
            e.printStackTrace();
        }
        iTable.close();
        walkPreviewTable.close();
    }

    /**
     * Returns one image URL per preview row of the walk, and an empty array when it has none.
     * Needs `open` first, since it reads `previewTable`.
     */
    public String[] getImageUrls(String walkId){
        String[] urls = null;
        ImageTable iTable = new ImageTable(context);
        iTable.open();
        // The image table is opened only to read its table name for the join.
        String imgTName = iTable.getTableName();
        iTable.close();
        String prevTName = previewTable.getTableName();
        // The join runs walk to walkpreview on the walk's external id, then walkpreview to image
        // on the image `_id`.
        Cursor cursor = db.query(
                getTableName()+" JOIN "+prevTName+" ON ("+prevTName+".walkpreview_walk_id = "+getTableName()+".external_id) JOIN "+imgTName+" ON ("+prevTName+".walkpreview_image_id = "+imgTName+"._id)",
                new String[]{"image_url"},
                getTableName()+".external_id = ?",
                new String[]{walkId},
                null,null, null
        );
        if (cursor!=null) {
            cursor.moveToFirst();
            int rows = cursor.getCount();
            urls = new String[rows];
            for(int r=0; r<rows; r++){
                urls[r] =  cursor.getString(0);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return urls;
    }

    public String getTitle(String walkId){
        findByExternalId(walkId);
        // "Walk" is returned when no row matches `walkId`.
        String title = "Walk";
        if (record!=null && record.size()>0) {
            title = (String)this.findByExternalId(walkId).get("walk_title");
        }
        return title;
    }

    @Override
    protected HashMap<DataModel,Integer> getRelations(){
        HashMap<DataModel,Integer> rels = new HashMap<DataModel,Integer>();
        // Registers the preview table as a relation of the walk. `previewTable` exists only after
        // `open`.
        rels.put(previewTable, 0);
        return rels;
    }

    public void markUnpurchased(String sku) {
        ContentValues cv = new ContentValues();
        cv.put("walk_purchased","0");
        // This stores the text "null", not an SQL NULL.
        cv.put("walk_order_info","null");
        db.update(getTableName(), cv, "walk_sku = ? ", new String[] { sku });
    }

    /**
     * Needs a walk loaded in `record`. The URLs come in this order: the map URL if set, then for
     * each stop its media preview and media URLs, link images and task media.
     */
    public ArrayList<String> getMediaUrls(){
        ArrayList<String> urls = new ArrayList<>();
        String mapUrl = (String)record.get("walk_map_url");
        if(mapUrl != null) urls.add(mapUrl);
        StopTable sTable = new StopTable(context);
        sTable.open();
        ArrayList<HashMap<String,Object>> stops = sTable.findAll(new String[]{"*"}, new String[]{"stop_walk_id"}, new String[]{ (String)record.get("external_id") });
        sTable.close();
        if(stops == null) Log.w("MEDIA DOWNLOAD","NO STOPS FOUND");
        else{
            LinkTable lTable=new LinkTable(context);
            MediaTable mTable=new MediaTable(context);
            TaskTable tTable=new TaskTable(context);
            lTable.open(); mTable.open(); tTable.open();
            for(HashMap<String,Object> stop : stops){
                String stopId = (String)stop.get("external_id");
                ArrayList<HashMap<String,Object>> medias = mTable.findAll(new String[]{"*"},new String[]{"media_stop_id"},new String[]{stopId});
                if(medias != null && medias.size() > 0){
                    for (HashMap<String,Object> media : medias){
                        // These two values are added without a null check, unlike the link and
                        // task images below.
                        urls.add((String)media.get("media_preview_url")); //thumbnail
                        urls.add((String)media.get("media_url"));
                    }
                }
                ArrayList<HashMap<String,Object>> links = lTable.findAll(new String[]{"*"},new String[]{"link_stop_id"},new String[]{stopId});
                if(links != null && links.size() > 0){
                    for (HashMap<String,Object> link : links){
                        String img = (String)link.get("link_img_url");
                        if(img != null) urls.add(img);
                    }
                }
                ArrayList<HashMap<String,Object>> tasks = tTable.findAll(new String[]{"*"},new String[]{"task_stop_id"},new String[]{stopId});
                if(tasks != null && tasks.size() > 0){
                    for (HashMap<String,Object> task : tasks){
                        String img = (String)task.get("task_media_url");
                        if(img != null) urls.add(img);
                    }
                }
            }
            tTable.close(); mTable.close(); lTable.close();
        }
        return urls;
    }
}
