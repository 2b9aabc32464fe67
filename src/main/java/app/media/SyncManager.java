/*
 * Runs a three-stage upload chained through onComplete, each stage tagged by the status code it
 * passes to HttpUtils. startSync opens both tables and asks the server which media it already
 * holds (status 2). Those records are marked synced locally, then all walk data and group photos
 * are uploaded (status 0). On success, the media records of qualifying walks are sent one request
 * at a time (status 1), each reply triggering the next until the queue is empty. The tables, the
 * queue and the current record are fields because they must survive between these asynchronous
 * callbacks.
 */
package app.media;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import app.net.tasks.HttpUtils;
import app.net.tasks.ResultCallback;
import cds.app.mav.R;
import cds.app.mav.db.UserMediaTable;
import cds.app.mav.db.WalkInstanceTable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncManager implements ResultCallback {

    /**
     * totalCount and uploadedCount only feed the "n of m" progress message.
     */
    private int totalCount = 0;
    private int uploadedCount = 0;

    WalkInstanceTable walkDb;
    private Context context = null;
    private ProgressDialog progressDialog = null;
    /**
     * Queue of media records, filled in uploadWalkData and drained by uploadNextMedia.
     */
    private Iterator<HashMap<String, Object>> recordIterator = null;
    /**
     * Record whose upload is in flight; the next uploadNextMedia call saves it as synced unless
     * onComplete has cleared it after a failed reply.
     */
    HashMap<String, Object> currentRecord = null;
    private UserMediaTable mediaDb = null;
    /**
     * All walk instances as JSON, built in startSync and sent as the "w" parameter.
     */
    private JSONArray pendingWalks = null;

    /**
     * The context must be an Activity, because it is cast to find the sync button; if that button
     * is absent, a sync starts only through a direct startSync call.
     */
    public SyncManager (Context context) {
        this.context = context;
        View syncButton = ((Activity) this.context).findViewById(R.id.btnWindowSync);
        if (syncButton != null) {
            syncButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSync();
                }
            });
        }
    }

    /**
     * Sends the walk JSON and the group photos with status 0. Beforehand it gathers the media to
     * upload later: every user media row of each walk instance whose code has at least 6
     * characters and whose fun flag is not "1". Both columns are cast straight to String and
     * dereferenced, so they must be non-null. Rows already synced are queued as well;
     * uploadNextMedia then sends only their metadata.
     */
    private void uploadWalkData() {
        ArrayList<KeyValue> formParams = HttpUtils.authParams();
        formParams.add(new NameValuePair("w", this.pendingWalks.toString()));
        ArrayList<KeyValue> where = new ArrayList<KeyValue>();
        ArrayList<HashMap<String, Object>> instances = walkDb.queryList(where);
        Iterator<HashMap<String, Object>> iterator = instances.iterator();
        ArrayList<HashMap<String, Object>> mediaList = new ArrayList<HashMap<String, Object>>();
        while (iterator.hasNext()) {
            HashMap<String, Object> item = iterator.next();
            if (((String) item.get("walkinstance_code")).length() >= 6 && !((String) item.get("walkinstance_fun")).equals("1")) {
                ArrayList<HashMap<String, Object>> mediaItems = mediaDb.findAll(new String[]{"*"}, new String[]{"usermedia_walkinstance_id"},
                        new String[]{(String) item.get("_id")});
                if (mediaItems != null && mediaItems.size() > 0) {
                    mediaList.addAll(mediaItems);
                }
            }
        }

        // Resetting here makes the progress message restart at 1 of totalCount.
        this.totalCount = mediaList.size();
        this.uploadedCount = 0;
        this.recordIterator = mediaList.iterator();

        this.progressDialog = HttpUtils.uploadFiles("uploadWalkData.php",
                formParams,
                this,
                this.context,
                0,
                walkDb.getGroupPhotos(),
                "media", true);

        this.progressDialog.setMessage("Uploading Group Data (" + instances.size() + " Groups )");
        this.progressDialog.setCancelable(false);
    }

    /**
     * Each call marks the record sent last as synced (unless its upload failed), then sends the
     * next; after the last one the media table is closed.
     */
    private void uploadNextMedia() {
        // Each request creates its own dialog, so the previous one is dismissed before the next is
        // made.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        if (this.currentRecord != null) {
            this.currentRecord.put("usermedia_synced", "1");
            mediaDb.save(null, this.currentRecord);
        }
        if (this.recordIterator.hasNext()) {
            this.currentRecord = this.recordIterator.next();
            String photoUri = (String)currentRecord.get("usermedia_photo_uri");
            File photoFile = new File(photoUri);
            uploadedCount ++;
            mediaDb.setRecord(this.currentRecord);
            JSONObject json = mediaDb.toJson();
            ArrayList<KeyValue> formParams = HttpUtils.authParams();
            formParams.add(new NameValuePair("user_media", json.toString()));
            File[] files = null;
            // A file is attached only while the record is still "0" and its photo exists on disk;
            // a record marked "1" by the status 2 step, or one whose photo was deleted, sends just
            // its JSON.
            if (((String)currentRecord.get("usermedia_synced")).equals("0") &&
                    photoFile.exists()) {
                files = new File[1];
                files[0] = photoFile;
            }
            this.progressDialog = HttpUtils.uploadFilesAsync("uploadMedia.php",
                    formParams,
                    this,
                    this.context,
                    1,
                    files,
                    "media", false, false);
            this.progressDialog.setMessage("Uploading Gallery Media " + uploadedCount + " of " + totalCount);
            this.progressDialog.setCancelable(false);
        } else {
            // After the last record the media table is closed; walkDb was already closed in the
            // status 0 branch.
            if (mediaDb.isOpen()) {
                mediaDb.close();
            }
        }
    }

    /**
     * Aborts with a message when offline. Otherwise it opens both tables, which stay open across
     * the callbacks that follow. With nothing to send it closes them again and reports that there
     * is no data.
     */
    public void startSync() {
        if (!HttpUtils.isOnline(this.context)) {
            UiUtils.showMessageRes(this.context, R.string.error_network_title, R.string.error_network_sync);
            return;
        }
        walkDb = new WalkInstanceTable(this.context);
        walkDb.open();
        mediaDb = new UserMediaTable(this.context);
        mediaDb.open();
        ArrayList<KeyValue> where = new ArrayList<KeyValue>();
        this.pendingWalks = walkDb.toJsonArray(where);
        if (this.pendingWalks == null || this.pendingWalks.length() == 0) {
            UiUtils.showMessage(context, "Data Sync", "No Data to Sync");
            walkDb.close();
            mediaDb.close();
            return;
        }

        // Status 2 routes the reply to the branch of onComplete that marks already-uploaded media.
        this.progressDialog = HttpUtils.sendRequestInContext("getSyncedMedia.php",
                HttpUtils.authParams(),
                this,
                2,
                context);
    }


    @Override
    public void onComplete(Object result, int status, ArrayList<KeyValue> request) {
        String response = null;
        if (result instanceof String) {
            response = (String) result;
        }
        switch (status) {
            // The walk data reply: code 0 marks the group photos synced and starts the media
            // queue. Any other code, or unparsable JSON, shows the server's error or a default
            // text and closes the media table, ending the sync.
            case 0:
                try {
                    JSONObject responseJson = new JSONObject(response);
                    if (responseJson.has("code") && responseJson.getInt("code") == 0) {
                        walkDb.markPhotosSynced();
                        uploadNextMedia();
                    } else {
                        String error;
                        if (responseJson.has("error")) {
                            error = responseJson.getString("error");
                        } else {
                            error = "Error contacting server.  Please try again later";
                        }
                        UiUtils.showMessage(context, "Error Uploading Group Data", error);
                        progressDialog.dismiss();
                        mediaDb.close();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    mediaDb.close();
                }
                // walkDb is closed on every path, because the media stage uses only mediaDb.
                walkDb.close();
                break;
            case 1:
                // a record whose upload failed stays unsynced, so the next sync sends it again
                try {
                    JSONObject responseJson = new JSONObject(response);
                    // A reply without code 0 counts as a failure, just like unparsable JSON in the
                    // catch below.
                    if (!(responseJson.has("code") && responseJson.getInt("code") == 0)) {
                        this.currentRecord = null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    this.currentRecord = null;
                }
                uploadNextMedia();
                break;
            case 2:
                try {
                    JSONObject responseJson = new JSONObject(response);
                    // Each external id the server already has is marked synced locally, so its
                    // file is not attached again. Any exception stops the marking but still leads
                    // on to the walk upload.
                    if (responseJson.has("extIDs") ) {
                        JSONArray ids = responseJson.getJSONArray("extIDs");
                        for (int i = 0; i < ids.length(); i++) {
                            // currentRecord is reused here, and the last record found stays in it,
                            // so the first uploadNextMedia call saves that record as synced once
                            // more.
                            this.currentRecord = this.mediaDb.findByExternalId(ids.getString(i));
                            currentRecord.put("usermedia_synced", "1");
                            mediaDb.save(null, this.currentRecord);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                uploadWalkData();
                break;
            default:
                break;
        }
    }
}
