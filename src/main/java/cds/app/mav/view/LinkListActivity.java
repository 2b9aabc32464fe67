/*
 * Shows one stop and its links, and opens group and trophy screens for the current walk instance.
 * onCreate loads the stop by _STOP_ID, shows it with UiUtils.showStopWindow, then fills two
 * containers from LinkTable: type 1 links in loLinkCHolder and type 2 in loLinkDHolder. Tapping a
 * link row opens its URL in a browser. onComplete does nothing.
 */
package cds.app.mav.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cds.app.mav.R;
import cds.app.mav.db.LinkTable;
import cds.app.mav.db.StopTable;
import cds.app.mav.db.WalkInstanceTable;
import app.net.tasks.ResultCallback;
import app.storage.BaseActivity;
import app.media.KeyValue;
import app.media.NameValuePair;
import app.media.MediaUtils;
import app.media.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class LinkListActivity extends BaseActivity implements View.OnClickListener, ResultCallback, GroupDetailOpener {

	private String stopId;
	private String walkInstanceId;
	private HashMap<String, Object> stopData;

    /**
     * Queries LinkTable with the given filters and adds one row per link, showing thumbnail, title
     * and URL with this activity as click listener; a null or empty result adds a single no-links
     * row instead. The table is closed in both branches.
     */
    private void addLinkRows(ArrayList<KeyValue> filters, LinearLayout container) {
        LinkTable ldt = new LinkTable(this);
        ldt.open();
        LayoutInflater inflater = getLayoutInflater();

        ArrayList<HashMap<String, Object>> links = ldt.queryList(filters);
        if (links != null && links.size() != 0) {
            for (HashMap<String, Object> value : links) {
                View v = inflater.inflate(R.layout.row_link, null);
                ImageView img = (ImageView) v.findViewById(R.id.imgLinkRowIcon);
                String photoUrl = (String) value.get("link_img_url");
                MediaUtils.loadThumbnail(photoUrl, img, this, this);
                ((TextView) v.findViewById(R.id.txtLinkRowTitle)).setText((String) value.get("link_title"));
                ((TextView) v.findViewById(R.id.txtLinkRowUrl)).setText((String) value.get("link_url"));
                // onClick reads the URL back from this row's text view, so the shown link_url is
                // what opens.
                v.setOnClickListener(this);
                container.addView(v);
            }
            ldt.close();
        } else {
            /* put 'no links' messages in */
            View row = inflater.inflate(R.layout.row_no_link, null);
            container.addView(row);
            ldt.close();
        }
    }

	@Override
	public void onComplete(Object result, int requestCode,
			ArrayList<KeyValue> callbackData) {

	}

	@Override
	public void openGroupDetail() {
		// Does nothing without a walk instance id; a missing group record shows an alert instead
		// of opening the screen.
		if (walkInstanceId != null) {
			WalkInstanceTable wdt = new WalkInstanceTable(this);
			wdt.open();
			HashMap<String, Object> groupData = wdt.findByExternalId(walkInstanceId);
			wdt.close();

			if (groupData == null) {
				UiUtils.showAlert(this, "Error", "Group Data Not Found.", true);
			} else {
				Intent i = new Intent(this, GroupDetailActivity.class);
				i.putExtra("_WALK_CODE", (String) groupData.get("walkinstance_code"));
				i.putExtra("_WALK_ID", (String) groupData.get("walkinstance_walk_id"));
				// _FROM_TAB makes GroupDetailActivity finish back to this screen after saving
				// rather than open the walk home screen.
				i.putExtra("_FROM_TAB", true);
				startActivity(i);
			}
		}
	}

	@Override
	public void openTrophyList() {
		Intent intent = new Intent(this, TrophyListActivity.class);
		intent.putExtra(TrophyListActivity.EXTRA_WALK_INSTANCE_ID, walkInstanceId);
		startActivity(intent);
	}

	@Override
	public void onClick(View row) {
		String url = ((TextView) row.findViewById(R.id.txtLinkRowUrl)).getText().toString();
		if (!url.startsWith("https://") && !url.startsWith("http://")){
			url = "http://" + url;
		}
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browserIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_link_list);
        Intent i = getIntent();

        stopId = i.getStringExtra("_STOP_ID");
        walkInstanceId = i.getStringExtra("_WALK_INSTANCE_ID");

        StopTable sdt = new StopTable(this);
        sdt.open();

        stopData = sdt.findByExternalId(stopId);
        sdt.close();

        if (stopData == null) {
            // The alert does not end onCreate; the stop window and link queries below still run
            // with the null stop data.
            UiUtils.showAlert(this, "Error Retrieving Stop", "Stop Data Not Found.  "
                    + "Please retry stop download", true);
        }

        UiUtils.showStopWindow(this, stopData);

        ArrayList<KeyValue> params = new ArrayList<KeyValue>();
        params.add(new NameValuePair("stopID", stopId));
        params.add(new NameValuePair("typeID", "1"));

        LinearLayout container = (LinearLayout) findViewById(R.id.loLinkCHolder);
        LinearLayout container2 = (LinearLayout) findViewById(R.id.loLinkDHolder);

        addLinkRows(params, container);

        // params is reused: remove(1) drops typeID 1 because typeID was added second, so the
        // second query differs only in type.
        params.remove(1);
        params.add(new NameValuePair("typeID", "2"));
        addLinkRows(params, container2);
	}
}
