/*
 * Binds the user's own captured media to row_media rows, building thumbnails from local paths
 * rather than downloading them. Videos get a frame from ThumbnailUtils cropped to 100 by 100
 * pixels, and photos go through MediaUtils.showImageScaled. Each row then gets a movie or photo
 * badge. The last badge set is kept in icon, and onComplete brings that one to the front.
 */
package cds.app.mav.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import app.media.KeyValue;
import app.media.MediaUtils;
import app.media.UiUtils;
import cds.app.mav.R;
import app.net.tasks.ResultCallback;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class UserMediaAdapter extends ArrayAdapter implements ResultCallback
{
    private ArrayList<HashMap<String, Object>> items;
    private LayoutInflater inflater=null;
    private Context context;
    /**
     * Holds the badge view of the row bound most recently.
     */
    ImageView icon;
    private static NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(UiUtils.defaultLocale);
    
    public UserMediaAdapter(Context context, ArrayList<HashMap<String, Object>> items)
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
    
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View vi = convertView;
 
        if(convertView == null) {
            vi = inflater.inflate(R.layout.row_media, parent, false);
        }
        HashMap<String, Object> map = items.get(position);
        // A missing or non-numeric "usermedia_is_video" throws NumberFormatException after the row
        // view is ready but before it is filled.
        int is_video = Integer.parseInt((String)map.get("usermedia_is_video"));
        
        ImageView thumb = (ImageView) vi.findViewById(R.id.imgMediaRowMain);
        // Used as a file path for both videos and photos.
        String usermedia_photo = (String)map.get("usermedia_photo_uri");
        
        Drawable d;
        if(is_video == 1){
            d = context.getResources().getDrawable(R.drawable.ic_stat_movie);
            // Decoding runs on the calling thread during getView, once per bind.
            Bitmap img = ThumbnailUtils.createVideoThumbnail(usermedia_photo, MediaStore.Images.Thumbnails.MINI_KIND);
            // extractThumbnail scales and centre-crops, so a 320 by 240 frame becomes a 100 by 100
            // square.
            img = ThumbnailUtils.extractThumbnail(img, 100, 100);
            thumb.setImageBitmap(img);
        }else{
            d = context.getResources().getDrawable(R.drawable.ic_stat_photo);
            MediaUtils.showImageScaled(thumb, usermedia_photo, true);
        }

        // Forced visible on each bind, whichever branch set the image.
        thumb.setVisibility(View.VISIBLE);
        
        icon = (ImageView) vi.findViewById(R.id.imgMediaRowIcon);
        icon.setImageDrawable(d);
        
        return vi;
    }
}
