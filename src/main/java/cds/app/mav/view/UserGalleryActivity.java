/*
 * Shows the user media saved for one stop and task of a walk instance, as a list plus the selected
 * item in a photo or video view with an editable caption. onCreate loads the list through
 * WalkInstanceTable and selects the first item, or the last when _FOCUS_LAST is set. The current
 * caption is written back to UserMediaTable when selection changes, before sync and on finish, so
 * edits are kept without a separate save. Deleting removes the record and restarts the screen so
 * the list reloads, or closes it when that was the only item.
 */
package cds.app.mav.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import app.media.MediaUtils;
import app.media.UiUtils;
import app.storage.WalkStopActivity;
import cds.app.mav.R;
import cds.app.mav.db.UserMediaTable;
import cds.app.mav.db.WalkInstanceTable;
import cds.app.mav.view.adapter.UserMediaAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Display a gallery interface for user-generated media
 */
public class UserGalleryActivity extends WalkStopActivity implements AdapterView.OnItemClickListener
{
    private HashMap<String, Object> walkInstance;
    /**
     * Item shown and captioned; set to null after a delete so later caption saves skip it.
     */
    private HashMap<String, Object> currentMedia;
    private int currentIndex;
    private ArrayList<HashMap<String, Object>> mediaList;
    private UserMediaAdapter mediaAdapter;
    private ImageView photoView;
    private VideoView videoView;
    private EditText captionField;
    /**
     * File uri of the current item, passed to MediaUtils.openMedia by the tap handlers.
     */
    private Uri currentUri;


    /**
     * index must lie within mediaList; videos start playing as soon as they are selected, while
     * photos hide the video view and load from the stored path.
     */
    private void showMedia(int index)
    {
        this.currentMedia = this.mediaList.get(index);
        this.currentIndex = index;

        if (this.currentMedia != null)
        {
            String caption = (String)this.currentMedia.get("usermedia_caption");

            this.captionField.setText(caption);

            // The stored column holds a file path, so it is wrapped into a file uri.
            this.currentUri = Uri.fromFile(new File((String)this.currentMedia.get("usermedia_photo_uri")));

            String isVideo = (String)this.currentMedia.get("usermedia_is_video");
            if (isVideo.equals("1"))
            {
                this.videoView.setVideoURI(this.currentUri);
                this.photoView.setVisibility(View.GONE);
                this.videoView.setVisibility(View.VISIBLE);
                this.videoView.start();
            }

            else
            {
                this.videoView.setVisibility(View.GONE);
                this.photoView.setVisibility(View.VISIBLE);
                MediaUtils.showImage(this.photoView, this.currentUri.getPath());
            }
        }
    }

    /**
     * Writes the whole current map back with the edited caption, through a table opened and closed
     * per call; does nothing when no item is shown.
     */
    private void saveCaption()
    {
        if (this.currentMedia != null)
        {
            String newCaption = this.captionField.getText().toString();
            this.currentMedia.put("usermedia_caption", newCaption);

            UserMediaTable media = new UserMediaTable(this);
            media.open();
            media.save(null, this.currentMedia);
            media.close();
        }
    }

    private void confirmDelete()
    {
        if (this.currentMedia != null)
        {
            String isVideo = (String)this.currentMedia.get("usermedia_is_video");

            String dataType = isVideo.equals("1") ? "video" : "image";
            final UserGalleryActivity activity = this;

            new AlertDialog.Builder(this)
                .setTitle("Confirm Delete")
                .setMessage("Are you sure you wish to delete this " +
                    dataType + "?")
                .setPositiveButton("Confirm", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        UserMediaTable media = new UserMediaTable(activity);
                        media.open();

                        media.setRecord(currentMedia);

                        // Delete media item
                        media.deleteByExternalId((String)currentMedia.get("_id"));

                        // Cleared so that the saveCaption call in finish() does not write the
                        // deleted record back.
                        currentMedia = null;
                        media.close();

                        // Re-run to update image/activity display
                        if (mediaList.size() > 1)
                        {
                            finish();
                            startActivity(getIntent());
                        }

                        else
                            finish();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
        }
    }

    @Override
    public void finish()
    {
        this.saveCaption();
        super.finish();
    }

    @Override
    protected void onCreate(Bundle inState)
    {
        super.onCreate(inState);
        this.setContentView(R.layout.activity_user_gallery);
        super.initHelper();

        this.photoView = (ImageView)this.findViewById(R.id.imgGalleryMain);
        this.videoView = (VideoView)this.findViewById(R.id.imgGalleryMainVid);
        this.captionField = (EditText)this.findViewById(R.id.txtGalleryCaption);

        WalkInstanceTable walkInstances = new WalkInstanceTable(this);
        walkInstances.open();
        this.walkInstance = walkInstances.findByExternalId(this.walkInstanceId);

        // The alert is shown but loading continues.
        if (this.walkInstance == null)
            UiUtils.showAlert(this, "Error Retrieving Gallery", "Walk Instance Data Not Found.", true);

        String taskId = this.getIntent().getStringExtra("_TASK_ID");
        this.mediaList = walkInstances.getUserMedia(this.stopId, taskId);

        if (this.mediaList == null || this.mediaList.size() <= 0)
            UiUtils.showMessageResWithFlag(this, R.string.error_no_data_title, R.string.error_no_gallery, true);

        else
        {
            ListView mediaListView = (ListView)this.findViewById(R.id.lstCustom);
            this.mediaAdapter = new UserMediaAdapter(this, this.mediaList);
            mediaListView.setAdapter(this.mediaAdapter);
            mediaListView.setOnItemClickListener(this);

            // Example: with 4 items, index 0 is selected normally and index 3 with _FOCUS_LAST,
            // the item TaskPhotoActivity just saved.
            int defaultSelect = this.mediaList.size();
            if (defaultSelect > 0)
            {
                if (!this.getIntent().getBooleanExtra("_FOCUS_LAST", false))
                    defaultSelect = 0;

                else
                    defaultSelect -= 1;

                this.showMedia(defaultSelect);
            }
        }

        walkInstances.close();

        final UserGalleryActivity activity = this;
        this.photoView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MediaUtils.openMedia(activity, activity.currentUri, false);
            }
        });

        // Touching the video opens the file through openMedia and consumes the event.
        this.videoView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                MediaUtils.openMedia(activity, activity.currentUri, true);
                return true;
            }
        });

        this.findViewById(R.id.btnGalleryDelete).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                UserGalleryActivity.this.confirmDelete();
            }
        });

        this.findViewById(R.id.btnWindowSync).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The caption is stored before helper.startSync() runs, so the latest text is included.
                UserGalleryActivity.this.saveCaption();
                UserGalleryActivity.this.helper.startSync();
            }
        });

        this.findViewById(R.id.btnMenuDone).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                UserGalleryActivity.this.finish();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // The old item's caption is saved before currentMedia moves to the new position.
        this.saveCaption();
        this.showMedia(position);
    }
}
