/*
 * Binds task maps to row_task rows for one walk instance: a thumbnail loaded through MediaUtils,
 * the task title rendered from HTML, and a trophy icon. The context passed in must also implement
 * ResultCallback, because it is cast to one and handed to the thumbnail loader.
 */
package cds.app.mav.view.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.media.MediaUtils;
import app.media.UiUtils;
import cds.app.mav.R;
import app.net.tasks.ResultCallback;

import java.util.ArrayList;
import java.util.HashMap;

public class TaskAdapter extends ArrayAdapter{
	private ArrayList<HashMap<String, Object>> tasks;
    private LayoutInflater inflater=null;
    
    private Context context;
    /**
     * Passed to the trophy lookup for every task row.
     */
    private String walkInstanceId;
    public TaskAdapter(Context context, ArrayList<HashMap<String, Object>> tasks, String walkInstanceId){
    	super(context, R.layout.row_task, tasks);
    	this.context = context;
    	this.tasks = tasks;
    	this.walkInstanceId = walkInstanceId;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    public HashMap<String, Object> getTask(int position){
    	return tasks.get(position);
	}
    public int getCount() {
        return tasks==null ? 0 : tasks.size();
    } 
    public Object getItem(int position) { 
    	return getTask(position);
    } 
    public long getItemId(int position) {
        return position;
    } 

    public View getView(int position, View convertView, ViewGroup parent){
        View vi = convertView;
        if(convertView==null){
            vi = inflater.inflate(R.layout.row_task, parent, false);
        }
        
        HashMap<String, Object> task = tasks.get(position);
        
        // the hosting context receives the thumbnail load callback
        String task_media_url = (String)task.get("task_media_url");
        if(task_media_url != null){
        	// The cast throws ClassCastException when the context is not a ResultCallback; any
        	// non-null url is loaded, even an empty one.
        	MediaUtils.loadThumbnail(task_media_url, vi.findViewById(R.id.imgTaskRowMedia), context, (ResultCallback)context);
        }else{
        	// hidden, or a recycled row keeps the previous task's thumbnail
        	vi.findViewById(R.id.imgTaskRowMedia).setVisibility(View.INVISIBLE);
        }
        
        String task_title = (String)task.get("task_title");
        // Setting empty text for a null title clears whatever a recycled row showed before.
        if(task_title != null){
        	((TextView) vi.findViewById(R.id.txtTaskRowQuestion)).setText(Html.fromHtml(task_title));
        }else{
        	((TextView) vi.findViewById(R.id.txtTaskRowQuestion)).setText("");
        }

        // Type 3 is the value passed for tasks, against 1 for walks and 2 for stops.
        int trophyType = 3;
        // Keyed by the walk instance and the task's external_id.
        UiUtils.setTrophyIcon(context, (ImageView) vi.findViewById(R.id.imgTaskRowTrophy), task, trophyType, walkInstanceId, (String)task.get("external_id"));
        
        return vi;
    }
}
