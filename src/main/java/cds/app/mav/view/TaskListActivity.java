/*
 * Lists a stop's tasks under its title, address and main image, and opens the right task screen
 * when a row is tapped. Tasks come from stopData under TaskTable's table name. A stop without
 * tasks is given its stop trophy (type 2) at once, plus the walk trophy when every stop now has
 * one, and the no-tasks layout is shown. onResume asks the adapter to refresh its rows whenever
 * the screen returns to the front.
 */
package cds.app.mav.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.storage.WalkStopActivity;
import app.net.tasks.ResultCallback;
import app.media.KeyValue;
import app.media.MediaUtils;
import app.media.UiUtils;
import cds.app.mav.R;
import cds.app.mav.db.MediaTable;
import cds.app.mav.db.TaskTable;
import cds.app.mav.db.TrophyTable;
import cds.app.mav.db.WalkInstanceTable;
import cds.app.mav.view.adapter.TaskAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * List of tasks associated with a stop.
 * 
 */
public class TaskListActivity extends WalkStopActivity implements AdapterView.OnItemClickListener, ResultCallback
{
	private TaskAdapter taskAdapter;
	private ArrayList<HashMap<String,Object>> taskItems;

	@Override
	public void onComplete(Object data, int requestCode, ArrayList<KeyValue> params)
	{
		// Nothing to do here
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_list);

		((TextView)findViewById(R.id.txtTaskListTitle)).setText((String)stopData.get("stop_title"));
		((TextView)findViewById(R.id.txtTaskListAddress)).setText((String)stopData.get("stop_adress"));

		// The main image is stored as a media external id, resolved through MediaTable. Its
		// thumbnail loads only when a non-empty record comes back.
		String mainImageId = (String)stopData.get("stop_main_media_id");

		MediaTable mediaStore = new MediaTable(this);
		mediaStore.open();
		HashMap<String,Object> mainImage = mediaStore.findByExternalId(mainImageId);
		mediaStore.close();
		
		if (mainImage != null && mainImage.size() > 0)
			MediaUtils.loadThumbnail((String)mainImage.get("media_url"), findViewById(R.id.imgTaskListMain), this, this);

		TaskTable taskStore = new TaskTable(this);
		// TaskTable is created only for its table name; it is never opened.
		taskItems = (ArrayList)stopData.get(taskStore.getTableName());

		if (taskItems != null)
		{
			ListView taskList = (ListView)findViewById(R.id.lstCustom);
			taskAdapter = new TaskAdapter(this, taskItems, walkInstanceId);
			taskList.setAdapter(taskAdapter);
			taskList.setOnItemClickListener(this);
		}
		else
		{
			// This stop has no tasks, so we can award a stop trophy and display a message
			TrophyTable progressStore = new TrophyTable(this);
			progressStore.open();
			
			WalkInstanceTable walkInstanceStore = new WalkInstanceTable(this);
			walkInstanceStore.open();
			HashMap<String,Object> walkInstance = walkInstanceStore.findByExternalId(walkInstanceId);
			
			// Award the stop trophy (type 2)
			progressStore.insertTrophy(2, walkInstanceId, stopId);

			// The stop trophy is inserted before this check, so the current stop is already
			// recorded when the walk's stops are tested.
			if (walkInstanceStore.hasAllStopsTrophied())
			{
				progressStore.addTrophy(walkInstanceId, (String)walkInstance.get("walkinstance_walk_id"));
				
				UiUtils.showMessageRes(this, R.string.new_trophy, R.string.walk_complete);
			}
			// The no-tasks layout replaces the views filled in above, after the trophy work is
			// done.
			setContentView(R.layout.activity_task_list_no_tasks);
			walkInstanceStore.close();
			progressStore.close();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Find the corresponding task type
		HashMap<String,Object> task = taskItems.get(position);
		// task_type_id is stored as a string; parseInt throws on a non-numeric value.
		int type = Integer.parseInt((String)task.get("task_type_id"));

		Intent intent = null;
		
		switch (type)
		{
		// Type 1 opens the photo task, type 2 the video task and type 3 the answer task.
		case 1:
			intent = new Intent(this, TaskPhotoActivity.class);
			break;
		case 2:
			intent = new Intent(this, TaskVideoActivity.class);
			break;
		case 3:
			intent = new Intent(this, TaskAnswerActivity.class);
			break;
		}
		
		// TaskDetailActivity reads _TASK_ID to load the task; the walk instance and stop ids go
		// along with it.
		intent.putExtra("_TASK_ID", (String)task.get("external_id"));
		intent.putExtra("_WALK_INSTANCE_ID", walkInstanceId);
		intent.putExtra("_STOP_ID", stopId);
		startActivity(intent);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// taskAdapter is null when the stop has no tasks. Otherwise the rows are redrawn after a
		// task screen closes, so any changes made there can show.
		if (taskAdapter != null)
			taskAdapter.notifyDataSetChanged();
	}
}
