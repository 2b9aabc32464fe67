/*
 * Builds a list of trophy rows, either for every walk instance or for the one named by
 * EXTRA_WALK_INSTANCE_ID. Each walk instance contributes a row per stop, with a row per task under
 * each stop; listing all instances also puts a header row above them. A gold trophy icon is set
 * wherever TrophyTable reports a trophy for that instance and item. Both tables are opened at the
 * start of onCreate and closed at its end, so every row is built during creation, and
 * openGroupDetail acts only when an instance id was supplied.
 */
package cds.app.mav.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.media.UiUtils;
import app.storage.BaseActivity;
import cds.app.mav.R;
import cds.app.mav.db.TrophyTable;
import cds.app.mav.db.WalkInstanceTable;
import cds.app.mav.db.WalkTable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Displays the player's trophy case.
 */
public class TrophyListActivity extends BaseActivity implements GroupDetailOpener
{
    /**
     * Intent extra key; when it is absent, trophies for all instances are listed.
     */
    public static String EXTRA_WALK_INSTANCE_ID = "KEY_WALK_INSTANCE_ID";

    private LayoutInflater inflater;
    private LinearLayout trophyContainer;
    private TrophyTable trophyDb;
    private WalkInstanceTable walkInstanceDb;
    private String walkInstanceId;

    /**
     * Requires walkInstanceDb and trophyDb to be open, and setRecord makes getStops return this
     * instance's stops. Stop rows get a purple background and white title, while task rows keep
     * the layout's default look.
     */
    private void addTrophyRows(HashMap<String, Object> walkInstance)
    {
        this.walkInstanceDb.setRecord(walkInstance);
        String walkInstanceId = (String)walkInstance.get("_id");

        ArrayList<HashMap<String, Object>> stopList = this.walkInstanceDb.getStops();
        HashMap<String, Object> stop;

        for (int ndx = 0; ndx < stopList.size(); ndx++)
        {
            stop = stopList.get(ndx);
            String stopTitle = (String)stop.get("stop_title");

            LinearLayout row = (LinearLayout)this.inflater.inflate(R.layout.row_trophy, null);
            row.setBackgroundColor(this.getResources().getColor(R.color.mav_purple));

            TextView title = (TextView)row.findViewById(R.id.txtTrophyRowTitle);
            title.setTextColor(this.getResources().getColor(R.color.white));
            title.setText(stopTitle);

            // Stop and task trophies are looked up with codes 2 and 3 respectively, pairing the
            // instance _id with the item's external_id.
            String stopId = (String)stop.get("external_id");
            if (this.trophyDb.hasTrophyWithInstance(
                2, walkInstanceId, stopId))
            {
                ImageView img = (ImageView)row.findViewById(R.id.imgTrophyRowTrophy);
                img.setImageResource(R.drawable.ic_stat_trophy_gold);
            }

            this.trophyContainer.addView(row);

            // Tasks are nested in each stop map under "task"; a missing or empty list adds no task
            // rows.
            ArrayList<HashMap<String, Object>> taskList = (ArrayList<HashMap<String, Object>>)stop.get("task");
            if (taskList != null && taskList.size() > 0)
            {
                HashMap<String, Object> task;
                for (int ndx2 = 0; ndx2 < taskList.size(); ndx2++)
                {
                    task = taskList.get(ndx2);
                    String taskTitle = (String)task.get("task_title");

                    row = (LinearLayout)this.inflater.inflate(R.layout.row_trophy, null);
                    TextView taskTitleObj = (TextView)row.findViewById(R.id.txtTrophyRowTitle);
                    taskTitleObj.setText(taskTitle);

                    String taskId = (String)task.get("external_id");
                    if (this.trophyDb.hasTrophyWithInstance(3, walkInstanceId, taskId))
                    {
                        ImageView img = (ImageView)row.findViewById(R.id.imgTrophyRowTrophy);
                        img.setImageResource(R.drawable.ic_stat_trophy_gold);
                    }

                    this.trophyContainer.addView(row);
                }
            }
        }
    }

    @Override
    public void openGroupDetail()
    {
        // Without an instance id, as in the all-trophies list, nothing happens.
        if (this.walkInstanceId != null)
        {
            WalkInstanceTable instances = new WalkInstanceTable(this);
            instances.open();

            HashMap<String, Object> walkInstance = instances.findByExternalId(this.walkInstanceId);
            // Closed before branching, since only the fetched map is needed afterwards.
            instances.close();

            if (walkInstance == null)
                UiUtils.showAlert(this, "Error", "Group Data Not Found.", true);

            else
            {
                Intent groupIntent = new Intent(this, GroupDetailActivity.class);
                groupIntent.putExtra("_WALK_CODE", (String)walkInstance.get("walkinstance_code"));
                groupIntent.putExtra("_WALK_ID", (String)walkInstance.get("walkinstance_walk_id"));
                groupIntent.putExtra("_FROM_TAB", true);
                this.startActivity(groupIntent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle inState)
    {
        super.onCreate(inState);

        this.setContentView(R.layout.activity_trophy_list);
        this.trophyContainer = (LinearLayout)this.findViewById(R.id.loTrophyList);

        this.inflater = this.getLayoutInflater();

        this.walkInstanceDb = new WalkInstanceTable(this);
        this.trophyDb = new TrophyTable(this);
        this.walkInstanceDb.open();
        this.trophyDb.open();

        this.walkInstanceId = this.getIntent().getStringExtra(EXTRA_WALK_INSTANCE_ID);

        // Load all trophies.
        if (this.walkInstanceId == null)
        {
            WalkTable walks = new WalkTable(this);
            walks.open();

            ArrayList<HashMap<String, Object>> walkInstances = this.walkInstanceDb.filterWalkInstances(new ArrayList<String>());
            HashMap<String, Object> walkInstance;

            for (int ndx = 0; ndx < walkInstances.size(); ndx++)
            {
                walkInstance = walkInstances.get(ndx);

                LinearLayout row = (LinearLayout)this.inflater.inflate(R.layout.row_trophy_walk, null);

                // The created value has each space replaced by " @ ", e.g. "A B" gives "<walk
                // title> as <group> on A @ B".
                String title = walks.getTitle((String)walkInstance.get("walkinstance_walk_id")) + " as " + (String)walkInstance.get("walkinstance_groupname") +
                    " on " + ((String)walkInstance.get("walkinstance_created")).replace(" ", " @ ");

                TextView titleObj = (TextView)row.findViewById(R.id.txtTrophyWalkRowTitle);
                titleObj.setText(title);

                // The instance-level trophy uses code 1 with the instance _id and the walk id.
                if (this.trophyDb.hasTrophyWithInstance(
                    1, (String)walkInstance.get("_id"), (String)walkInstance.get("walkinstance_walk_id")))
                {
                    ImageView img = (ImageView)row.findViewById(R.id.imgTrophyWalkRowTrophy);
                    img.setImageResource(R.drawable.ic_stat_trophy_gold);
                }

                this.trophyContainer.addView(row);
                // Each instance's stop and task rows follow directly under its header row.
                this.addTrophyRows(walkInstance);
            }

            walks.close();
        }

        // Show trophies for one instance
        else
            this.addTrophyRows(this.walkInstanceDb.findByExternalId(this.walkInstanceId));

        // Closed once all rows are built, so openGroupDetail opens a table of its own.
        this.walkInstanceDb.close();
        this.trophyDb.close();
    }
}
