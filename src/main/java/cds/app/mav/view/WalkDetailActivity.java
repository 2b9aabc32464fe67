/*
 * Fetches one walk from the web service by the id in the "_WALKID" extra. It shows the walk's
 * title, description, price, logo and preview images, and offers a buy button or an open button
 * depending on price and purchase state. onCreate sends the request with return code 0, and
 * onComplete parses the reply into walkDb, takes the first record and calls render. Thumbnail
 * loads report back through onComplete with code 1000, where the logo's result is copied into the
 * first preview slot. Both buttons lead to WalkCodeActivity, which handles buying and downloading.
 */
package cds.app.mav.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cds.app.mav.R;
import cds.app.mav.db.WalkTable;
import app.media.KeyValue;
import app.media.MediaUtils;
import app.media.NameValuePair;
import app.media.UiUtils;
import app.net.tasks.HttpUtils;
import app.net.tasks.ResultCallback;
import app.storage.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class WalkDetailActivity extends BaseActivity implements View.OnClickListener, ResultCallback {

	private WalkTable walkDb;
	private String walkId;
	private ProgressDialog progressDialog;
	private ArrayList<KeyValue> params;
	private HashMap<String, Object> walkData;
	private ImageView logoView;
	/**
	 * Kept so onComplete can tell the logo's load apart by comparing it with the first parameter
	 * of a finished load.
	 */
	private String logoUrl;
	private LinearLayout previewLayout;	
    /**
     * First preview slot, added by render before any other preview, which receives the logo image
     * once it has loaded.
     */
    private ImageView previewView;

	/**
	 * Each call appends one preview in call order and starts its thumbnail load; tapping the
	 * preview opens the media for imageUrl.
	 */
	private void addPreview (final String imageUrl) {
		
		//  Setup view
		final ImageView imgView = (ImageView) getLayoutInflater().inflate(R.layout.lo_preview_image, null);
		final Context activity = this;
		imgView.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View view) {
		        //  Open external activity to play media
		        MediaUtils.openMediaById(activity, imageUrl, false);
			}});
		
		//  Append to walk layout
		previewLayout.addView (imgView);
		
		MediaUtils.loadThumbnail(imageUrl, imgView, this, this);
	}

	
	private void render () {

        previewView = (ImageView) getLayoutInflater().inflate(R.layout.lo_preview_image, null);
        previewLayout.addView(previewView);		
		
        //  Walk logo
		logoUrl = (String) walkData.get("walk_logo_url");
		MediaUtils.loadThumbnail(logoUrl, logoView, this, this);
		
		//  Walk price
		String price = (String) walkData.get("walk_price");
		// Parsed before "$" is prepended, so "2.50" gives priceFound 2.5 and the label "$2.50"; a
		// non-numeric price throws here.
		float priceFound = Float.parseFloat(price);
		price = "$" + price;
		
		//  Thumbnail images
		String[] previewImages = walkDb.getImageUrls(walkId);
		// With no preview URLs the whole strip is hidden, including previewView.
		if (previewImages != null && previewImages.length > 0) {
		    for (String image : previewImages) {
		        addPreview(image);
		    }
		} else {
		    previewLayout.setVisibility(View.GONE);
		}
		
		((TextView) findViewById(R.id.txtWalkTitle)).setText((String) walkData.get("walk_title"));
		((TextView) findViewById(R.id.txtWalkDesc)).setText((String) walkData.get("walk_description"));
		((TextView) findViewById(R.id.txtWalkPrice)).setText(price);
		
		Button preview = (Button) findViewById(R.id.btnWalkWalk);
		Button purchase = (Button) findViewById(R.id.btnWalkBuy);
		
		String walkPurchased = (String) walkData.get("walk_purchased");

		// A walk marked "1" or priced at 0 shows the open button, and any other walk shows the buy
		// button. Both reach onClick, which opens WalkCodeActivity either way.
		if ((walkPurchased != null && walkPurchased.equals("1")) || priceFound == 0) {
			//  Walk is purchased or priced as free
			purchase.setVisibility(View.GONE);
			preview.setVisibility(View.VISIBLE);
			preview.setOnClickListener(this);
		} else {
			preview.setVisibility(View.GONE);
			purchase.setVisibility(View.VISIBLE);
			purchase.setOnClickListener(this);
		}
	}
	
	private void openWalkCode() {
		
		Intent intent = new Intent (this, WalkCodeActivity.class);
		intent.putExtra("_WALKID", walkId);
		startActivity(intent);
		
	}

	@Override
	public void onComplete(Object result, int returnCode, ArrayList<KeyValue> params) {
		
		ImageView imgView;
		
		switch (returnCode) {
			case 0:
				String jsonData = (String) result;
			    progressDialog.setMessage("Rendering");
				this.params = params;
	
				//  Retrieve the record
				Log.w("INFO", "LOADING DATA FROM WS");
				// The table is opened here rather than in onCreate, so walkDb stays null until the
				// first reply; finish checks for that.
				walkDb = new WalkTable (this);
				walkDb.open();
	
				Log.w("INFO", "PARSE JSON");
				ArrayList<HashMap<String, Object>> data = HttpUtils.parseJsonList(jsonData, walkDb, "walks", params);
	
				if (data != null && data.size() != 0) {
					// Only the first record of the parsed list is shown.
					walkData = data.get(0);
					
					Log.w("INFO", "RENDERING");
					render();
					progressDialog.dismiss();
				} else {
					progressDialog.dismiss();
					UiUtils.showMessage(this, "Error", "Error Downloading Walk Data. Please try again later");
				}
				break;

			case 1000:
			    // params here is the finished load's own list, whose first value is compared with
			    // logoUrl. Loads for other URLs are ignored, and the result is read as a Uri
			    // holding the local file path.
			    if (params.get(0).getValue().equals(logoUrl)) {
	                imgView = (ImageView) previewView.findViewById(R.id.imgWalkPrvIcon);
	                MediaUtils.showImage(imgView, ((Uri) result).getPath());
	                final Context activity = this;
                    logoView.setOnClickListener(new View.OnClickListener () {
                        @Override
                        public void onClick(View view) {
                            //  Open external activity to play media
                            MediaUtils.openMediaById(activity, logoUrl, false);
                        }});
			    }
			    break;
			default:
				//  Do nothing
				break;
		}
		
	}


	@Override
	public void finish () {

		// walkDb is still null if no reply arrived before the screen closed.
		if (walkDb != null && walkDb.isOpen()) {
			walkDb.close();
		}
		
		super.finish();
	}
	
	
	@Override
	public void onClick(View v) {		
		// Every button registered here leads to the same screen.
		openWalkCode ();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_walk_detail);

        previewLayout = (LinearLayout) findViewById(R.id.loWalkPreview);
        
		
		//  Setup ws params
		params = new ArrayList<KeyValue> ();
		walkId = getIntent().getStringExtra("_WALKID");
		// The id is sent as wID with return code 0, which onComplete handles as the walk reply.
		params.add(new NameValuePair ("wID", walkId));

		//  Initiate reference to views
		logoView = (ImageView) findViewById(R.id.imgWalkIcon);

		//  Request walk from ws
		progressDialog = HttpUtils.sendRequest("getWalks.php", params, this, 0);
	}	
}
