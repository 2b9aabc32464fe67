/*
 * Binds media maps to row_media rows, starting an ImageLoadTask per row for the thumbnail and
 * putting a movie or photo badge on top. getView stores the row's main image view and its badge in
 * fields. onComplete, which the adapter receives as the loader's ResultCallback, brings the stored
 * badge to the front. Those fields are overwritten on each bind, so they refer to the most
 * recently drawn row.
 */
package cds.app.mav.view.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import cds.app.mav.R;
import app.media.KeyValue;
import app.media.UiUtils;
import app.net.tasks.ImageLoadTask;
import app.net.tasks.ResultCallback;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class MediaAdapter extends ArrayAdapter implements ResultCallback
{
    private ArrayList<HashMap<String, Object>> items;
    private LayoutInflater inflater=null;
    private Context context;
    /**
     * Set in getView to the latest row's badge view and read in onComplete.
     */
    ImageView icon;
    private ImageLoadTask thumbLoader;
    private static NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(UiUtils.defaultLocale);
    
    public MediaAdapter(Context context, ArrayList<HashMap<String, Object>> items)
    {
        super(context, R.layout.row_media, items);
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public HashMap<String, Object> getItemMap(int position)
    {
        return items.get(position);
    }
    
    /**
     * Raises the badge held in icon above the freshly loaded image so the image does not cover it.
     */
    @Override
    public void onComplete(Object object, int id, ArrayList<KeyValue> params) {
        icon.bringToFront();
    }
    
    public int getCount() 
    {
        return items == null ? 0 : items.size();
    }
 
    public Object getItem(int position) 
    {
        return getItemMap(position);
    }
 
    public long getItemId(int position) 
    {
        return position;
    }
    
    /**
     * Reassigned on every getView call to the row's main image view.
     */
    private View mediaView;
    
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        HashMap<String, Object> map = items.get(position);
        // Parsed before anything else, so a missing or non-numeric "media_is_video" throws
        // NumberFormatException before a row is inflated.
        int is_video = Integer.parseInt((String)map.get("media_is_video"));
        
        View vi = convertView;
 
        if(convertView == null) {
            vi = inflater.inflate(R.layout.row_media, parent, false);
        }
        
        // Both cases use the same main image view; is_video only changes the badge chosen below.
        if(is_video == 1){
            mediaView = vi.findViewById(R.id.imgMediaRowMain);
        }else{
            mediaView = vi.findViewById(R.id.imgMediaRowMain);
        }
        // Any exception while starting the load is printed and swallowed, so the row still gets
        // its badge.
        try {
            // fall back to the full media url when there is no thumbnail
            String thumb_url = (String)map.get("media_thumb_url");
            if(thumb_url == null || thumb_url.length() == 0){
                thumb_url = (String)map.get("media_url");
            }
            
            // Example: an empty "media_thumb_url" with a "media_url" of "a.jpg" loads a.jpg; if
            // both are missing or empty, no load starts.
            boolean hasImageUrl = thumb_url != null && thumb_url.length() > 0;
    
            if(hasImageUrl){
                // The tag records which url this view was last asked to show.
                mediaView.setTag(thumb_url);
                thumbLoader = new ImageLoadTask(this, context, 0, mediaView, false);
                thumbLoader.setSmall();
                thumbLoader.execute(thumb_url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        Drawable d = null;
        // A value of 1 selects the movie badge; any other number, such as 0 or 2, selects the
        // photo badge.
        int iconId = is_video==1 ? R.drawable.ic_stat_movie : R.drawable.ic_stat_photo;
        icon = (ImageView) vi.findViewById(R.id.imgMediaRowIcon);
        d = context.getResources().getDrawable(iconId);
        icon.setImageDrawable(d);
        
        return vi;
    }
}
