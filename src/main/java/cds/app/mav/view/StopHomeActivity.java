/*
 * Shows one stop's media items and links out to that stop's tasks, links and gallery. The item
 * list is taken from stopData under the MediaTable name and feeds both the list adapter and
 * showItem. Picking a row updates the caption, the title and the thumbnail, with a play overlay
 * for videos. Taps on the image, the overlay or the video open mediaUri, which is set only when
 * onComplete receives request code 1000. The three buttons pass the stop id and the walk instance
 * id to the screens they start.
 */
package cds.app.mav.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import app.storage.WalkStopActivity;
import app.net.tasks.ResultCallback;
import app.media.KeyValue;
import app.media.MediaUtils;
import cds.app.mav.R;
import cds.app.mav.db.ImageTable;
import cds.app.mav.db.MediaTable;
import cds.app.mav.view.adapter.MediaAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The home screen for an individual stop.
 * 
 */
public class StopHomeActivity extends WalkStopActivity implements AdapterView.OnItemClickListener, ResultCallback
{
	private ImageView mainImage;
	private ImageView overlayImage;
	private TextView captionView;
	private TextView mediaTitleView;
	private VideoView videoView;

	private MediaAdapter stopAdapter;
	private ArrayList<HashMap<String,Object>> stopItems;

	/**
	 * mediaUrl is the URL of the item on show. mediaUri stays null until onComplete delivers one,
	 * and openMedia gets whatever it holds at tap time.
	 */
	String mediaUrl;
	private Uri mediaUri;

	/**
	 * Display details for the given item.
	 * 
	 * @param i  position of item to view
	 */
	private void showItem(int i)
	{
		// i is a list position; it matches stopItems because the adapter is built on this same
		// list.
		HashMap<String,Object> item = stopItems.get(i);

		// Update the text information
		String caption = (String)item.get("media_caption");
		// A missing caption clears the text, so the previous item's caption does not stay on
		// screen.
		if (caption != null)
			captionView.setText(Html.fromHtml(caption));
		else
			captionView.setText("");

		String title = (String)item.get("media_title");
		if (title != null)
		{
			// Not all items have text
			mediaTitleView.setVisibility(View.VISIBLE);
			mediaTitleView.setText(Html.fromHtml(title));
		}
		else
			mediaTitleView.setVisibility(View.GONE);

		// Update the media display
		mediaUrl = (String)item.get("media_url");
		// media_is_video must be present as a string, and "1" means video. A missing value would
		// throw on equals.
		if ( ((String)item.get("media_is_video")).equals("1") )
		{
			// Videos get the scaled thumbnail plus the visible overlay; the overlay's visibility
			// later tells the main image's tap handler whether the item is a video.
			MediaUtils.loadThumbnailScaled(mediaUrl, mainImage, this, this, true);
			overlayImage.setVisibility(View.VISIBLE);
		}
		else
		{
			MediaUtils.loadThumbnail(mediaUrl, mainImage, this, this);
			overlayImage.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		showItem(position);
	}

	@Override
	public void onComplete(Object data, int requestCode, ArrayList<KeyValue> params)
	{
		// Only results with request code 1000 are kept, and their data is cast to a Uri.
		if (requestCode == 1000) 
		{
			// Keep the uri of the loaded media
			ImageTable imageStore = new ImageTable(this);
			imageStore.open();

			mediaUri = (Uri)data;
			imageStore.close();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stop_home);

		mainImage = (ImageView)findViewById(R.id.imgStopMain);
		overlayImage = (ImageView)findViewById(R.id.imgStopOverlay);
		captionView = (TextView)findViewById(R.id.txtStopCaption);
		mediaTitleView = (TextView)findViewById(R.id.txtStopMediaTitle);
		videoView = (VideoView)findViewById(R.id.vidStopMain);
		
		MediaController mediaController = new MediaController(this);  
		mediaController.setAnchorView(videoView);  
		videoView.setMediaController(mediaController);  

		//  Load the list of stop items
		MediaTable mediaStore = new MediaTable(this);
		// stopData holds the stop's related rows keyed by table name, so the media rows are looked
		// up under MediaTable's table name.
		stopItems = (ArrayList)stopData.get(mediaStore.getTableName());

		// A null list leaves the list and item views unset. showItem(0) also needs at least one
		// entry in a non-null list.
		if (stopItems != null)
		{
			ListView stopList = (ListView)findViewById(R.id.lstCustom);
			stopAdapter = new MediaAdapter(this, stopItems);
			stopList.setAdapter(stopAdapter);
			stopList.setOnItemClickListener(this);

			// Show the first item
			showItem(0);
		}

		// A final reference lets the anonymous listeners below start activities and open media.
		final StopHomeActivity activity = this;

		// Add Listener to "Show Tasks" button
		View showTasksButton = findViewById(R.id.btnStopTasks);
		showTasksButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(activity, TaskListActivity.class);
				intent.putExtra("_WALK_INSTANCE_ID", walkInstanceId);
				intent.putExtra("_STOP_ID", stopId);
				activity.startActivity(intent);
			}
		});

		// Add Listener to "User Links" button
		View showLinksButton = findViewById(R.id.btnStopLinks);
		showLinksButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(activity, LinkListActivity.class);
				intent.putExtra("_STOP_ID", stopId);
				intent.putExtra("_WALK_INSTANCE_ID", walkInstanceId);
				startActivity(intent);
			}
		});

		// Add Listener to "User Gallery" button
		View showGalleryButton = findViewById(R.id.btnStopGallery);
		showGalleryButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(activity, UserGalleryActivity.class);
				intent.putExtra("_STOP_ID", stopId);
				intent.putExtra("_WALK_INSTANCE_ID", walkInstanceId);
				startActivity(intent);
			}
		});
		
		// Listener for the video overlay image
		overlayImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MediaUtils.openMedia(activity, mediaUri, true);
			}
		});
		
		// Listener for the main image
		mainImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The overlay's visibility tells openMedia whether the current item is a video.
				MediaUtils.openMedia(activity, mediaUri, overlayImage.getVisibility() == View.VISIBLE);				
			}
		});
		
		videoView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				MediaUtils.openMedia(activity, mediaUri, true);
				// Returning true consumes the touch, so the attached MediaController does not
				// toggle playback and the media opens externally instead.
				return true; // Don't play/pause video
			}
		});
	}
}
