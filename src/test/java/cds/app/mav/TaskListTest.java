/*
 * Robolectric tests that go from a walk's home screen through a stop's home to its task list, and
 * check the rows shown, their trophy icons and the task screen that each row starts. The helpers
 * work as a chain: taskList clicks the stop row's order button and then the stop home's tasks
 * button, following each started activity. trophy reads the resource id that a row's icon was
 * created from. opens clicks a row and checks the class of the next started intent and its task
 * and walk instance extras. The second test covers a stop with no tasks, where opening the list
 * awards trophies and shows a completion dialog instead of a list.
 */
package cds.app.mav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;

import app.database.MavDatabaseHelper;
import cds.app.mav.db.TrophyTable;
import cds.app.mav.view.TaskAnswerActivity;
import cds.app.mav.view.TaskListActivity;
import cds.app.mav.view.TaskPhotoActivity;
import cds.app.mav.view.TaskVideoActivity;
import cds.app.mav.view.WalkHomeActivity;

/** Job: a stop's task list (stop home's tasks button). */
public class TaskListTest extends PlayTest {

	@Test
	public void tasksListedWithTrophiesAndOpenedByType() throws Exception {
		WalkHomeActivity home = walkHome();
		// The walk instance id is the group key that trophies are stored under, and every task
		// screen must receive it.
		String group = home.getIntent().getStringExtra("_WALK_INSTANCE_ID");
		TrophyTable trophies = new TrophyTable(app);
		trophies.open();
		// In these tests level 3 goes with task ids, 2 with stop ids and 1 with walk ids. This
		// makes task 4003 gold, so its row at position 1 differs from the grey row of task 4001.
		trophies.insertTrophy(3, group, "4003");
		trophies.close();
		// a task without media
		SQLiteDatabase db = new MavDatabaseHelper(app).getWritableDatabase();
		// With the media url of task 4003 cleared, the list holds one row with a thumbnail and one
		// without.
		db.execSQL("UPDATE task SET task_media_url = NULL WHERE external_id = '4003'");
		db.close();

		// Stop 0 is the Clock Tower stop, whose rows are the photo task 4001 and then the quiz
		// task 4003.
		TaskListActivity tasks = taskList(home, 0);
		String shown = screen(tasks);
		assertTrue(shown, shown.contains("Clock Tower") && shown.contains("Tower photo") && shown.contains("Tower quiz"));
		ListView list = tasks.findViewById(R.id.lstCustom);
		assertEquals(R.drawable.ic_stat_trophy_grey, trophy(list, 0));
		assertEquals(R.drawable.ic_stat_trophy_gold, trophy(list, 1));
		View first = row(list, 0);
		settle();
		assertEquals(View.VISIBLE, first.findViewById(R.id.imgTaskRowMedia).getVisibility());
		// bound into the first row's recycled view, it shows no thumbnail
		View recycled = list.getAdapter().getView(1, first, list);
		assertEquals(View.INVISIBLE, recycled.findViewById(R.id.imgTaskRowMedia).getVisibility());
		// The task type sets the screen: photo task 4001 opens TaskPhotoActivity and quiz 4003
		// opens TaskAnswerActivity, and both carry the same group id.
		opens(tasks, list, 0, TaskPhotoActivity.class, "4001", group);
		opens(tasks, list, 1, TaskAnswerActivity.class, "4003", group);

		TaskListActivity steps = taskList(home, 1);
		opens(steps, (ListView) steps.findViewById(R.id.lstCustom), 0, TaskVideoActivity.class, "4002", group);
	}

	@Test
	public void stopWithoutTasksAwardsStopAndWalkTrophies() throws Exception {
		// walk 2 is owned: the walk list applies Play's purchase record
		billing.addOwned("walk_oldtown", "{\"purchaseState\":1,\"developerPayload\":\"p\",\"orderId\":\"GPA.1\"}");
		WalkHomeActivity home = walkHome(downloadWalk(1), "TOWN22", "Green team");
		String group = home.getIntent().getStringExtra("_WALK_INSTANCE_ID");

		// Walk 2's first stop has no tasks, so opening its list completes the stop and the walk at
		// once.
		TaskListActivity tasks = taskList(home, 0);
		assertEquals(app.getString(R.string.walk_complete), dialogMessage());
		TrophyTable trophies = new TrophyTable(app);
		trophies.open();
		assertTrue(trophies.hasTrophyWithInstance(2, group, "201"));
		assertTrue(trophies.hasTrophyWithInstance(1, group, "2"));
		trophies.close();
		// A null lookup shows that no task list view is built for a stop without tasks.
		assertEquals(null, tasks.findViewById(R.id.lstCustom));
	}

	/**
	 * Returns the task list of the stop at the given row by following two started activities, so
	 * the activity it returns belongs to the home's own group.
	 */
	private static TaskListActivity taskList(WalkHomeActivity home, int stop) throws Exception {
		row((ListView) home.findViewById(R.id.lstCustom), stop).findViewById(R.id.btnStopRowOrder).performClick();
		Activity stopHome = follow(home);
		click(stopHome, R.id.btnStopTasks);
		return follow(stopHome);
	}

	private static int trophy(ListView list, int position) {
		ImageView icon = row(list, position).findViewById(R.id.imgTaskRowTrophy);
		// getCreatedFromResId gives the drawable's source resource id, so the icon can be compared
		// with the gold or grey trophy ids.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	private static void opens(Activity tasks, ListView list, int position, Class<?> screen, String task, String group) {
		// The position is passed as both the position and the id of the click.
		list.performItemClick(row(list, position), position, position);
		Intent next = shadowOf(tasks).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		assertEquals(task, next.getStringExtra("_TASK_ID"));
		assertEquals(group, next.getStringExtra("_WALK_INSTANCE_ID"));
	}
}
