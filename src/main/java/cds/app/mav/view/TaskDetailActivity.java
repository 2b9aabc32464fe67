package cds.app.mav.view;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import app.storage.WalkStopActivity;
import app.net.tasks.ResultCallback;
import app.media.KeyValue;
import app.media.MediaUtils;
import app.media.UiUtils;
import cds.app.mav.R;
import cds.app.mav.db.TaskTable;
import cds.app.mav.db.TrophyTable;
import cds.app.mav.db.WalkInstanceTable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The parent class for all the task activities.
 * 
 */
public abstract class TaskDetailActivity extends WalkStopActivity implements ResultCallback
{
	protected ImageView mediaView;
	protected ImageView trophyView;
	protected TextView questionView;
	protected TextView titleView;
	protected String taskId;
	protected HashMap<String,Object> taskData;
	protected boolean completed;
	protected TrophyTable progressStore;
	
	/**
	 * Subclasses close their own stores and then call this, so progressStore is closed last.
	 */
	@Override
	public void finish()
	{
		// Only close the store if it is still open
		if (progressStore.isOpen())
		{
			progressStore.close();
		}
		super.finish();
	}

	/**
	 * The walk home's CLEAR_TOP, or the system, can end this screen without finish().
	 */
	@Override
	public void onDestroy()
	{
		if (progressStore.isOpen())
			progressStore.close();
		super.onDestroy();
	}
	
	/**
	 * Callback for the async tasks to save and load data.
	 */
	@Override
	public void onComplete(Object data, int requestCode, ArrayList<KeyValue> params)
	{
		// Nothing to do here
	}
	
	/**
	 * Let the calling activity save it's state. This will typical
	 * call a 'save' method of the required data store and save
	 * the variable data for the item.
	 */
	protected void saveState()
	{
		
	}

	/**
	 * Get the resource id of the layout file
	 * 
	 * @return  defined ID of the layout in /res/layout
	 */
	protected int getLayoutId()
	{
		// Subclasses must override this, because onCreate passes the result straight to
		// setContentView.
		return 0;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		// The layout must be set before any findViewById call below.
		super.initHelper();

		// Add Listener to "Done" button
		findViewById(R.id.btnMenuDone).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TaskDetailActivity.this.finish();
			}
		});
		
		mediaView = (ImageView)findViewById(R.id.imgTaskMedia);
		trophyView = (ImageView)findViewById(R.id.imgTaskTrophy);
		
		taskId = getIntent().getStringExtra("_TASK_ID");
		
		TaskTable taskStore = new TaskTable(this);
		taskStore.open();
		// The gets below assume a task record exists for the _TASK_ID extra.
		taskData = taskStore.findByExternalId(taskId);
		taskStore.close();
		
		// Set up the views
		titleView = (TextView)findViewById(R.id.txtTaskTitle);
		
		String title = (String)taskData.get("task_title");
		if (title != null)
			titleView.setText(Html.fromHtml(title));
		
		questionView = (TextView)findViewById(R.id.txtTaskQuestion);
		
		String question = (String)taskData.get("task_question");
		if (question != null)
			questionView.setText(Html.fromHtml(question));

		String thumbUrl = (String)taskData.get("task_media_url");
		if (thumbUrl != null)
			MediaUtils.loadThumbnail(thumbUrl, mediaView, this, this);

		// Check if this task is complete (type 3 is a task trophy)
		progressStore = new TrophyTable(this);
		progressStore.open();
		// Trophy types: 1 is walk, 2 is stop, 3 is task.
		completed = progressStore.hasTrophyWithInstance(3, walkInstanceId, taskId);
		
		if (completed)
		{
			trophyView.setImageResource(R.drawable.ic_stat_trophy_gold);
			// completed is already true here, so markComplete only plays the correct sound.
			// Nothing is inserted again.
			markComplete();
		}
	}

	/**
	 * The sound plays on every call. The trophy is stored and animated only on the first change
	 * from incomplete to complete.
	 */
	protected void markComplete()
	{
		// Play the correct sound
		MediaPlayer sound = MediaPlayer.create(getBaseContext(), R.raw.correct);
		sound.setOnCompletionListener(MediaPlayer::release);
		sound.start();
		
		// Read again: the gallery may have taken the trophy away since onCreate.
		completed = progressStore.hasTrophyWithInstance(3, walkInstanceId, taskId);
		if (!completed)
		{
			trophyView.setImageResource(R.drawable.ic_stat_trophy_gold);
			
			Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.grow_shrink);
			trophyView.startAnimation( rotateAnimation );


			completed = true;

			// Log that this task is complete
			progressStore.insertTrophy(3, walkInstanceId, taskId);
			
			WalkInstanceTable walkInstanceStore = new WalkInstanceTable(this);
			walkInstanceStore.open();
			HashMap<String,Object> walkInstance = walkInstanceStore.findByExternalId(walkInstanceId);

			// The stop trophy is awarded when this returns true. The walk trophy is added only
			// when hasAllStopsTrophied also returns true; otherwise the user is sent back to the
			// walk home screen.
			if (walkInstanceStore.hasAllTasksTrophied(stopId))
			{
				// Award the stop trophy (type 2)
				progressStore.insertTrophy(2, walkInstanceId, stopId);

				// Is this walk complete too?
				if (walkInstanceStore.hasAllStopsTrophied())
				{
					progressStore.addTrophy(walkInstanceId, (String)walkInstance.get("walkinstance_walk_id"));
					
					UiUtils.showMessageRes(this, R.string.new_trophy, R.string.walk_complete);
				}
				else
				{
					// There are still stops to go! Head back to home page.
					UiUtils.showMessageRes(this, R.string.new_trophy, R.string.stop_complete);

					Intent intent = new Intent(this, WalkHomeActivity.class);
					// CLEAR_TOP reuses an existing WalkHomeActivity and removes the activities
					// stacked above it, including this task screen.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("_WALK_INSTANCE_ID", walkInstanceId);
					// The task screen is ended without finish(), so its state is saved here.
					saveState();
					startActivity(intent);
				}
			}
			
			walkInstanceStore.close();
		}
	}

	/**
	 * Undoes trophies in order: task first, then stop, then walk. The walk trophy is only checked
	 * when a stop trophy was present.
	 */
	protected void unmarkComplete()
	{
		if (completed)
		{
			completed = false;
			trophyView.setImageResource(R.drawable.ic_stat_trophy_grey);

			// Remove this trophy
			progressStore.deleteTrophy(3, walkInstanceId, taskId);

			if (progressStore.hasTrophyWithInstance(3, walkInstanceId, taskId))
				System.out.println("WHAT?");

			// If there was a stop trophy, unmark that
			if (progressStore.hasTrophyWithInstance(2, walkInstanceId, stopId))
			{
				progressStore.deleteTrophy(2, walkInstanceId, stopId);

				WalkInstanceTable walkInstanceStore = new WalkInstanceTable(this);
				walkInstanceStore.open();
				HashMap<String,Object> walkInstance = walkInstanceStore.findByExternalId(walkInstanceId);
				// The walk instance map is already loaded, so the store can close before the map
				// is read.
				walkInstanceStore.close();
				String walkId = (String)walkInstance.get("walkinstance_walk_id");

				// If the walk is complete, remove the walk trophy (type 1) too
				if (progressStore.hasTrophyWithInstance(1, walkInstanceId, walkId))
					progressStore.deleteTrophy(1, walkInstanceId, walkId);
			}
		}
	}
}
