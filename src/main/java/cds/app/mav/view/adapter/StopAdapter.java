/*
 * Binds stop maps to row_stop rows for one walk instance, showing title, address and a trophy
 * icon. Each row's order button calls onRowClick with its position. onRowClick opens
 * StopHomeActivity with the walk instance id and that stop's external_id as extras.
 */
package cds.app.mav.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.media.UiUtils;
import cds.app.mav.R;
import cds.app.mav.view.StopHomeActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class StopAdapter extends ArrayAdapter{
	private ArrayList<HashMap<String, Object>> stops;
    private LayoutInflater inflater=null;
    private Context context;
    /**
     * Passed both to the trophy lookup and to StopHomeActivity, tying every row to the same walk
     * instance.
     */
    private String walkInstanceId;
    
    public StopAdapter(Context context, ArrayList<HashMap<String, Object>> stops, String walkInstanceId){
        super(context, R.layout.row_stop, stops);
        this.context = context;
        this.stops = stops;
        this.walkInstanceId = walkInstanceId;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public HashMap<String, Object> getStop(int position){
        return stops.get(position);
	}
    
    public int getCount() {
        return stops==null ? 0 : stops.size();
    } 
    
    public Object getItem(int position) { 
        return getStop(position);
    } 
    
    public long getItemId(int position) {
        return position;
    } 
    
    /**
     * In getView only the order button gets this listener, so clicks from rows match the id check.
     */
    public void onRowClick(View view, int position){
    	Intent i = null;
    	if(view.getId() == R.id.btnStopRowOrder){
    		i = new Intent(context, StopHomeActivity.class);
    		i.putExtra("_WALK_INSTANCE_ID", walkInstanceId);
    		// The stop is read from the list at click time, using the position captured when the
    		// row was bound.
    		i.putExtra("_STOP_ID", (String)stops.get(position).get("external_id"));
    	}
    	context.startActivity(i);
    }
 
    public View getView(int position, View convertView, ViewGroup parent){
        View vi = convertView;
        if(convertView==null){
            vi = inflater.inflate(R.layout.row_stop, parent, false);
        }
        
        HashMap<String, Object> stop = stops.get(position);
        ((TextView) vi.findViewById(R.id.txtStopRowTitle)).setText((String)stop.get("stop_title"));
        ((TextView) vi.findViewById(R.id.txtStopRowAddress)).setText((String)stop.get("stop_adress"));
        ImageView trophy = (ImageView) vi.findViewById(R.id.imgStopRowTrophy);
        // Type 2 is the value passed for stops; walks pass 1 and tasks 3.
        int trophyType = 2;
        UiUtils.setTrophyIcon(context, trophy, stop, trophyType, walkInstanceId, (String)stop.get("external_id"));
        
        ((Button) vi.findViewById(R.id.btnStopRowOrder)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRowClick(v, position);
            }
        });
        
        return vi;
    }
}
