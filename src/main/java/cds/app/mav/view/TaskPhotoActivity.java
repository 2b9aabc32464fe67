/*
 * Lets the user capture a photo for the current task through the system camera. Each capture is
 * stored as a UserMediaTable row keyed by walk instance, stop and task, and UserGalleryActivity is
 * then opened on it. One open mediaDb is kept from onCreate until finish or onDestroy. photoUri
 * must exist before launchCamera runs: it is created in onCreate, kept across recreation by
 * onSaveInstanceState, and replaced after each saved capture. Completion is re-derived from the
 * table on creation and whenever the gallery returns, and isVideoCapture lets a subclass switch
 * the file extension and the is_video flag.
 */
package cds.app.mav.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import app.media.MediaUtils;
import cds.app.mav.R;
import cds.app.mav.db.UserMediaTable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class TaskPhotoActivity extends TaskDetailActivity
{
    /**
     * Opened in onCreate and kept open for the life of the screen; findAll and save in this class
     * rely on that.
     */
    protected UserMediaTable mediaDb;
    /**
     * Target file the capture app writes into, and the file recorded in the table after a
     * successful result.
     */
    protected Uri photoUri;
    private boolean useVideo;

    /**
     * Marks the task complete when at least one row matches and unmarks it otherwise, so deleting
     * the last item in the gallery clears completion; rows match on this walk instance and task,
     * with null passed for usermedia_deleted.
     */
    private void checkExistingMedia()
    {
        ArrayList<HashMap<String, Object>> existingMedia = this.mediaDb.findAll(
            new String[] { "*" },
            new String[] { "usermedia_walkinstance_id", "usermedia_task_id", "usermedia_deleted" },
            new String[] { this.walkInstanceId, this.taskId, null });

        if (existingMedia != null && existingMedia.size() > 0)
            this.markComplete();

        else
            this.unmarkComplete();
    }

    /**
     * Names are unique per capture through the millisecond timestamp, e.g.
     * mav_gallery_<walk>_<task>_<millis>.jpg, or .mp4 when useVideo is set; onCreate sets useVideo
     * before the first call.
     */
    private void createPhotoUri()
    {
        String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis());
        String fileExt = this.useVideo ? ".mp4" : ".jpg";

        this.photoUri = MediaUtils.createPhotoUri(
            "mav_gallery_" + this.walkInstanceId + "_" + this.taskId + "_" + timestamp + fileExt, this);
    }

    /**
     * State is saved while the table is still open, and closing it here means onDestroy finds it
     * closed and skips its own close.
     */
    @Override
    public void finish()
    {
        this.saveState();
        this.mediaDb.close();

        super.finish();
    }

    @Override
    public void onDestroy()
    {
        // Closed here when the screen ends without finish(), e.g. on rotation.
        if (this.mediaDb.isOpen())
            this.mediaDb.close();

        super.onDestroy();
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_task_media;
    }

    /**
     * Launches the camera at once when CAMERA is granted; otherwise the answer to request code 5
     * arrives in onRequestPermissionsResult, which launches it on a grant.
     */
    public void startCapture()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            this.launchCamera();

        else
            ActivityCompat.requestPermissions(this, new String [] { Manifest.permission.CAMERA }, 5);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
    {
        // Request code 0 is the capture started by launchCamera or by a subclass's startCapture,
        // and 1 is the gallery.
        switch (requestCode)
        {
            case 0: // Photo/Video Capture
                if (resultCode == Activity.RESULT_OK)
                {
                    Uri uri = this.photoUri;

                    if (resultIntent == null)
                        uri = this.photoUri;

                    // Copy returned media onto our uri
                    else
                    {
                        Uri dataUri = resultIntent.getData();

                        // When the capture app returned a different location, its content is
                        // copied into photoUri, so the row below records photoUri.
                        if (dataUri != null && !dataUri.equals(this.photoUri))
                        {
                            MediaUtils.copyVideo(this, dataUri, this.photoUri);
                            uri = this.photoUri;
                        }
                    }

                    if (uri == null)
                        uri = this.photoUri;

                    // Only photos are rotated and rewritten in place at their file path; videos
                    // are stored as recorded.
                    if (!this.useVideo)
                        MediaUtils.rotateAndSaveImage(uri.getPath(), null);

                    // usermedia_photo_uri holds the file path rather than the uri string, and
                    // external_id is the file name, e.g. mav_gallery_<walk>_<task>_<millis>.jpg.
                    HashMap<String, Object> photoMedia = new HashMap<String, Object>();
                    photoMedia.put("external_id", uri.getLastPathSegment());
                    photoMedia.put("usermedia_walkinstance_id", this.walkInstanceId);
                    photoMedia.put("usermedia_photo_uri", uri.getPath());
                    photoMedia.put("usermedia_stop_id", this.stopId);
                    photoMedia.put("usermedia_task_id", this.taskId);
                    photoMedia.put("usermedia_is_video", this.useVideo ? 1 : 0);

                    this.mediaDb.save(null, photoMedia);

                    // Create a new uri for the next capture
                    this.createPhotoUri();

                    // _FOCUS_LAST makes the gallery select its last item, and request code 1 makes
                    // completion be rechecked on return.
                    Intent galleryIntent = new Intent(this, UserGalleryActivity.class);
                    galleryIntent.putExtra("_STOP_ID", this.stopId);
                    galleryIntent.putExtra("_TASK_ID", this.taskId);
                    galleryIntent.putExtra("_FOCUS_LAST", true);
                    galleryIntent.putExtra("_WALK_INSTANCE_ID", this.walkInstanceId);
                    this.startActivityForResult(galleryIntent, 1);
                }
                break;

            case 1: // Returning from gallery
                this.checkExistingMedia();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle inState)
    {
        super.onCreate(inState);

       // Set before createPhotoUri runs, so the extension matches the capture kind.
       this.useVideo = this.isVideoCapture();

        this.mediaDb = new UserMediaTable(this);
        this.mediaDb.open();

        this.checkExistingMedia();

        // A target URI exists before the capture button can first be pressed. A screen the
        // system recreates keeps the URI the camera app was given.
        if (inState == null)
            this.createPhotoUri();
        else
            this.photoUri = inState.getParcelable("photoUri");

        // startCapture is dispatched virtually, so TaskVideoActivity's override runs for this same
        // button.
        this.findViewById(R.id.btnTaskMedia).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TaskPhotoActivity.this.startCapture();
            }
        });

        final TaskPhotoActivity activity = this;
        this.findViewById(R.id.btnTaskGallery).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent galleryIntent = new Intent(activity, UserGalleryActivity.class);
                galleryIntent.putExtra("_STOP_ID", TaskPhotoActivity.this.stopId);
                galleryIntent.putExtra("_TASK_ID", TaskPhotoActivity.this.taskId);
                galleryIntent.putExtra("_WALK_INSTANCE_ID", TaskPhotoActivity.this.walkInstanceId);
                activity.startActivityForResult(galleryIntent, 1);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photoUri", this.photoUri);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            // Camera
            case 5:
                // The camera launches only when the first result is a grant; a denied or cancelled
                // request, which gives empty results, does nothing.
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.launchCamera();

                break;
        }
    }

    public void launchCamera()
    {
        Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture app writes to photoUri, which onActivityResult then reads back.
        photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        photoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1098304L);

        this.startActivityForResult(photoIntent, 0);
    }

    /**
     * Photo capture by default; TaskVideoActivity returns true.
     */
    protected boolean isVideoCapture()
    {
        return false;
    }
}
