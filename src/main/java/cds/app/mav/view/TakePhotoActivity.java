/*
 * Captures a photo from the device camera into a file URI fixed in onCreate and records it in
 * UserMediaTable with the walk instance, stop and file path. The camera opens right away with
 * request code 0; the photo button retakes with code 1. Cancelling the first capture closes the
 * screen, while cancelling a retake keeps it open. The table is opened in onCreate and closed in
 * finish, after the caption has been saved.
 */
package cds.app.mav.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import app.storage.WalkStopActivity;
import app.media.MediaUtils;
import cds.app.mav.R;
import cds.app.mav.db.UserMediaTable;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Create a new image using the device camera.
 * 
 */
public class TakePhotoActivity extends WalkStopActivity
{
	private UserMediaTable mediaStore;
	private HashMap<String,Object> mediaValues;
	private ImageView photoView;
    private Uri outputUri;
    private String timeStamp;

    /**
     * Launch the camera capture activity.
     * 
     * @param requestCode   code used to match activity result
     */
   	public void launchCamera(int requestCode)
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera write the image to outputUri, so onActivityResult reads
        // that uri instead of the returned Intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        startActivityForResult(intent, requestCode);
    }
    
    /**
     * Save any changes made to caption.
     */
    private void saveCaption()
    {
    	// mediaValues stays null until a capture succeeds, so no caption row is written without a
    	// photo.
    	if (mediaValues != null)
    	{
    		mediaValues.put("usermedia_caption", ((EditText)findViewById(R.id.txtTakePhotoCaption)).getText().toString());
    		mediaStore.save(null, mediaValues);
    	}
    }
    
    @Override
    public void finish()
    {
    	// The caption is saved before the table is closed; reversing these two steps would save on
    	// a closed table.
    	saveCaption();
    	
    	// Close the database
    	mediaStore.close();
    	super.finish();
    }
	/**
	 * Display and save the new image.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			// A retake writes to the same uri and builds the same external_id, since both come
			// from values fixed in onCreate.
			Uri imageUri = outputUri;
			
			// Store the image and display it to the user
			mediaValues = new HashMap<String,Object>();
			// For example, walk instance w1, stop s2 and timeStamp 12345 give external_id
			// w1_s2_12345.
			mediaValues.put("external_id", walkInstanceId + "_" + stopId + "_" + timeStamp);
			mediaValues.put("usermedia_walkinstance_id", walkInstanceId);
			mediaValues.put("usermedia_photo_uri", imageUri.getPath());
			mediaValues.put("usermedia_stop_id", stopId);

			mediaStore.save(null, mediaValues);

			MediaUtils.rotateAndSaveImage(imageUri.getPath(), photoView);
		}
		// Leave if the first capture was cancelled
		else if (requestCode == 0)
			finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_take_photo);

		photoView = (ImageView)findViewById(R.id.imgTakePhoto);

		final TakePhotoActivity activity = this;

		// This millisecond stamp names both the image file and the record's external_id.
		timeStamp = Long.toString(Calendar.getInstance().getTimeInMillis());
		mediaStore = new UserMediaTable(this);
		mediaStore.open();

		outputUri = MediaUtils.createPhotoUri("mav_gallery_" + timeStamp + ".jpg", this);

		View photoButton = findViewById(R.id.btnTakePhoto);
		photoButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				launchCamera(1);
			}
		});

		// Done button
		findViewById(R.id.btnTakePhotoDone).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				activity.finish();
			}
		});

		// The camera opens as soon as the screen is created; request code 0 marks this first
		// capture.
		launchCamera(0);
	}
}
