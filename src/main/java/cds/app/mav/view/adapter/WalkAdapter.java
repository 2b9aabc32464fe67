/*
 * Lists walks in row_walk rows: a logo loaded by ImageLoadTask, the title, a description cut to 20
 * characters, a trophy icon and one action button. Purchased or free walks show the walk button,
 * which opens WalkCodeActivity; others show the buy button. Every click, on the button or the row,
 * goes through onRowClick, which picks the target activity from the clicked view's id and passes
 * the walk's external_id as "_WALKID". The adapter is the loader's callback, and its onComplete
 * does nothing.
 */
package cds.app.mav.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.media.KeyValue;
import app.media.UiUtils;
import cds.app.mav.R;
import cds.app.mav.view.WalkCodeActivity;
import cds.app.mav.view.WalkDetailActivity;
import app.net.tasks.ImageLoadTask;
import app.net.tasks.ResultCallback;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class WalkAdapter extends ArrayAdapter implements ResultCallback
{
    private ArrayList<HashMap<String, Object>> walks;
    private LayoutInflater inflater=null;
    private Context context;
    /**
     * Set to the current row's logo view during each getView.
     */
    private ImageView icon;
    private ImageLoadTask thumbLoader;
    private static NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(UiUtils.defaultLocale);
    
    public WalkAdapter(Context context, ArrayList<HashMap<String, Object>> walks)
    {
        super(context, R.layout.row_walk, walks);
        this.context = context;
        this.walks = walks;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public HashMap<String, Object> getWalk(int position)
    {
        return walks.get(position);
    }
    public int getCount() 
    {
        return walks==null ? 0 : walks.size();
    } 
 
    public Object getItem(int position) { 
        return getWalk(position);
    } 
 
    public long getItemId(int position) 
    {
        return position;
    } 
    
    /**
     * Only the walk button's id leads to WalkCodeActivity; the buy button and the row itself both
     * go to WalkDetailActivity.
     */
    public void onRowClick(View view, int position){
    	int id = view.getId();
    	Intent intent = null;
    	// The id is read at click time from the position captured when the row was bound.
    	String walk_id = (String)getWalk(position).get("external_id");
    	
    	if(id == R.id.btnWalkRowWalk){
    		intent = new Intent(context, WalkCodeActivity.class);
    		intent.putExtra("_WALKID", walk_id);
    	}else{
    		intent = new Intent(context, WalkDetailActivity.class);
    		intent.putExtra("_WALKID", walk_id);
    	}
    	context.startActivity(intent);
    }
    
    /**
     * Receives the logo loader's result and takes no action.
     */
    @Override
    public void onComplete(Object object, int id, ArrayList<KeyValue> params) {
    }
    
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View vi = convertView;
        if(convertView == null) {
            vi = inflater.inflate(R.layout.row_walk, parent, false);
        }
        
        HashMap<String, Object> walk = walks.get(position);
        icon = (ImageView)vi.findViewById(R.id.imgWalkRowIcon);
        // Hidden on every bind before the logo load starts; nothing in this adapter shows it
        // again, and with no logo url it stays hidden.
        icon.setVisibility(View.INVISIBLE);
        try {
            String thumb_url = (String)walk.get("walk_logo_url");
            boolean hasImageUrl = thumb_url != null && thumb_url.length() > 0;
            if(hasImageUrl){
                // The tag records the url this view was last asked to show.
                icon.setTag(thumb_url);
                thumbLoader = new ImageLoadTask(this, context, 0, icon);
                thumbLoader.execute(thumb_url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        ((TextView) vi.findViewById(R.id.txtWalkRowTitle)).setText((String)walk.get("walk_title"));
        String description = (String)walk.get("walk_description");
        // Example: a 25-character description keeps its first 20 characters plus "...", 23 in all;
        // 20 or fewer are shown unchanged.
        if(description.length() > 20){
            description = description.substring(0, 20) + "...";
        }
        ((TextView) vi.findViewById(R.id.txtWalkRowDesc)).setText(description);

        String walk_purchased = (String)walk.get("walk_purchased");
        // A missing or non-numeric "walk_price" throws NumberFormatException here.
        float walk_price = Float.parseFloat((String)walk.get("walk_price"));
        
        ImageView trophy = (ImageView) vi.findViewById(R.id.imgWalkRowTrophy);
        
        // Type 1 is passed for walks, with no walk instance, against 2 for stops and 3 for tasks.
        int trophyType = 1;
        UiUtils.setTrophyIcon(context, trophy, walk, trophyType, null, (String)walk.get("external_id"));
        
        // purchased or free walks show the walk button, others the buy button
        View btnWalk;
        View btnBuy;
        // The two variables are swapped rather than the views: btnWalk is whichever button is
        // shown and btnBuy whichever is hidden. Example: price "0" shows the walk button; price
        // "2.50" with purchased "0" shows the buy button.
        if((walk_purchased != null && walk_purchased.equals("1")) || walk_price == 0f){
            btnWalk = vi.findViewById(R.id.btnWalkRowWalk);
            btnBuy = vi.findViewById(R.id.btnWalkRowBuy);
        }else{
            btnWalk = vi.findViewById(R.id.btnWalkRowBuy);
            btnBuy = vi.findViewById(R.id.btnWalkRowWalk);
        }
        btnWalk.setVisibility(View.VISIBLE);
        btnBuy.setVisibility(View.GONE );
        
        // Fresh listeners on every bind keep the captured position right for recycled rows.
        btnWalk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRowClick(v, position);
            }
        });
        // A tap on the row itself reaches onRowClick with the row's id, so it opens
        // WalkDetailActivity.
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRowClick(v, position);
            }
        });
        
        return vi;
    }
}
