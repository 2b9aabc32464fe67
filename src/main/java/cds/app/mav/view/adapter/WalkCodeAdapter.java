/*
 * Extends SimpleAdapter, which binds each code map's fields to the row through the from and to
 * arrays, and adds a delete button listener to each row. Confirming the delete soft-deletes the
 * walk instance by its "_id" and restarts the hosting activity to rebuild the list.
 */
package cds.app.mav.view.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import cds.app.mav.R;
import cds.app.mav.db.WalkInstanceTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WalkCodeAdapter extends SimpleAdapter{

	/**
	 * The same list SimpleAdapter binds, kept so each row's "_id" can be read.
	 */
	private ArrayList<HashMap<String, Object>> codes;

	public WalkCodeAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		// Data that is not an ArrayList makes this cast throw ClassCastException.
		codes = (ArrayList<HashMap<String, Object>>)data;
	}
	
	
	public View getView(int position, View convertView, ViewGroup parent){
		View vi = super.getView(position, convertView, parent);
		
		String id = (String)codes.get(position).get("_id");
		// A new listener per bind captures the current row's id, so recycled rows delete the right
		// code.
		vi.findViewById(R.id.btnCodeDelete).setOnClickListener(new DeleteListener(id));
		
		return vi;
	}
	
	private class DeleteListener implements View.OnClickListener{
		private String id;
		public DeleteListener(String id) {
			this.id = id;
		}
    	@Override
		public void onClick(View v) {
    		// The button's context must be an Activity, since it both owns the dialog and is
    		// restarted below.
    		final Activity context = (Activity)v.getContext();
    		new AlertDialog.Builder(context)
			 .setTitle( "Confirm Delete" )
			 .setMessage( "Are you sure you wish to delete all data associated with this walk code?" )
			 .setPositiveButton ("Confirm", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	WalkInstanceTable wdb = new WalkInstanceTable(context);
			        	// The table is opened only around the single soft delete and closed right
			        	// after.
			        	wdb.open();
			        	wdb.softDelete(id);
			        	wdb.close();
			        	
			        	// restart the activity so the list is rebuilt
			        	context.finish();
			        	// The finished activity is relaunched with its own intent; Cancel only
			        	// dismisses the dialog.
			        	context.startActivity(context.getIntent());
			        }
			 })
			 .setNegativeButton("Cancel", null)
			 .show();
			
		}
		
	}
}
