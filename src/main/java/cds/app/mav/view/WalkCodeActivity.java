/*
 * Decides, for one walk record loaded from the local WalkTable, whether the user must buy it,
 * download it or update it, then drives that flow through dialogs, in-app billing and web
 * requests. onCreate binds the billing service, and its connection callback (or a failed bind)
 * calls checkAccess, which branches to purchaseWalk, checkUpdate or confirmDownload. Web replies
 * and media loads come back through onComplete, keyed by return code: 0 stores fresh walk details
 * and starts rendering, 1000 advances a chain of media downloads, and 1 follows a recorded
 * purchase. The walkData map and walkDb table are shared by every step and saved back after
 * changes.
 */
package cds.app.mav.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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
import com.android.vending.billing.IInAppBillingService;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class WalkCodeActivity extends BaseActivity implements View.OnClickListener, ResultCallback {

	private Button funButton;
	private Context context;
	private ProgressDialog progressDialog;
	private ArrayList<KeyValue> params;
	private HashMap<String, Object> walkData;
	private WalkTable walkDb;
	private String walkId;
	
	/**
	 * Media download cursor set up by render(true): mediaIndex is the 1-based number shown in the
	 * progress message, mediaTotal is the list size, and downloadNextMedia takes one URL from
	 * mediaIterator per call.
	 */
	private int mediaIndex;
	private int mediaTotal;
	private Iterator<String> mediaIterator;

	/**
	 * Per-purchase token sent as the developer payload; onActivityResult accepts a purchase only
	 * when the returned payload equals this value.
	 */
	private String pendingPayload;
    IInAppBillingService billingService;
    ServiceConnection billingConnection = new ServiceConnection() {
    	
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			billingService = IInAppBillingService.Stub.asInterface(service);
			// Runs once binding completes, so the purchase path in checkAccess has a
			// billingService to call.
			checkAccess(true);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the reference also stops onDestroy from unbinding.
			billingService = null;
		}};
	
	
	/**
	 * Chooses the next step from the stored record. For example, walk_price "2.99" with
	 * walk_purchased "0" calls purchaseWalk when serviceReady is true and shows the billing
	 * warning when it is false. walk_price "0" skips billing and goes to checkUpdate if
	 * walk_downloaded_time is set and not "0", else to confirmDownload. walk_price must be a
	 * parseable number string.
	 */
	private void checkAccess (boolean serviceReady) {
		String walkPurchased = (String) walkData.get("walk_purchased");
		float price = Float.parseFloat((String) walkData.get("walk_price"));
		
		if (price > 0 && (walkPurchased == null || walkPurchased.equals("0"))) {			
			if (serviceReady) {
				purchaseWalk();
			} else {
				UiUtils.showMessageResWithFlag(this, R.string.billing_warning_title, R.string.billing_warning, true);				
			}
		} else {

			String downloadTime = (String) walkData.get("walk_downloaded_time");			
			if (downloadTime != null && !downloadTime.equals("0")) {			
				checkUpdate();
			} else {
				confirmDownload();
			}
		}
	}
	
	/**
	 * setRecord loads this record into walkDb before getMedia builds the iterator from walkDb's
	 * media URLs. The logo load passes this activity as callback, and onComplete calls
	 * downloadNextMedia on code 1000, so media downloading follows the logo. With getMedia false
	 * the cursor is left as it was.
	 */
	final void render (boolean getMedia) {
		
		ImageView walkIcon = (ImageView) findViewById(R.id.imgWalkIcon);
		setTitle ((String) walkData.get("walk_title"));       
		// context holds this activity, which implements View.OnClickListener, so the download
		// button routes to onClick.
		findViewById(R.id.btnCodeDownload).setOnClickListener((View.OnClickListener) context);
		walkDb.setRecord(walkData);
		
		if (getMedia) {
			ArrayList<String> mediaList = walkDb.getMediaUrls();
			mediaIterator = mediaList.iterator();
			mediaTotal = mediaList.size();
			mediaIndex = 1;
		}
		
		// progressDialog is set only after a web request has been sent, so it can be null here.
		if (progressDialog != null) {
			progressDialog.setMessage("Retrieving main image");
		}
		
		MediaUtils.loadThumbnail((String) walkData.get("walk_logo_url"), walkIcon, this, this);
		
		TextView title = (TextView) findViewById(R.id.txtWalkTitle);
		title.setText ((String) walkData.get("walk_title"));
	}
	
	private void purchaseWalk () {
        final String price = (String) walkData.get("walk_price");
        
		// A missing or zero price counts as free: the record is marked purchased and saved without
		// involving billing.
		if (price == null || Float.parseFloat(price) == 0) {			
			walkData.put("walk_purchased", "1");
			walkDb.save(params, walkData);
			confirmDownload();
		} else {
			try {
				Bundle buyIntentBundle;
				//  Create a unique identifier (purchase for a device)
				pendingPayload = Calendar.getInstance().getTimeInMillis() + "_" + MenuActivity.androidId;
				// The time-plus-device string is replaced by a string built from its SHA-512
				// digest, and that field is what onActivityResult later compares against.
				MessageDigest md = MessageDigest.getInstance("SHA-512");
				pendingPayload = md.digest(pendingPayload.getBytes("UTF-8")).toString();
				
				final String packageName = getPackageName();
				final String type = "inapp";
				final String code = (String) walkData.get("walk_sku");
				
				//  Send up the purchase request	
				buyIntentBundle = billingService.getBuyIntent(3, packageName, code, type, pendingPayload);
				// The bundle comes from a call with API version 3, item type "inapp" and the
				// walk's SKU, and it carries the buy intent under "BUY_INTENT".
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				
				if (pendingIntent == null) {
					Log.w("BUYING INTENT SETUP", "PENDING INTENT NULL (duplicate purchase?)");
				}
				else {
					Intent emptyIntent = new Intent();
					// Request code 0 is what onActivityResult checks to recognise the purchase
					// result.
					startIntentSenderForResult(pendingIntent.getIntentSender(), 0, emptyIntent, Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());			
				}
			} catch (RemoteException e) {
				// Each failure here is only printed; the user sees no message and the screen stays
				// as it is.
				e.printStackTrace();
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The reply comes back to onComplete as return code 0. params is kept because later saves pass
	 * it to walkDb.save, and the returned dialog is the one downloadNextMedia updates and
	 * dismisses.
	 */
	private void requestWalkDetails () {
		params = new ArrayList<KeyValue> ();
		params.add(new NameValuePair ("wID", walkId));
		progressDialog = HttpUtils.sendRequest("getWalkDetails.php", params, this, 0);
	}
	
	/**
	 * Without a connected Wi-Fi network the user is asked first: "Yes" fetches anyway and "Not
	 * Now" renders without media. Any exception is swallowed, leaving the screen unchanged.
	 */
	final void confirmDownload () {
		
		try {
			ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
			if (wifi == null || !wifi.isConnected()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(WalkCodeActivity.this);

				builder.setMessage(R.string.sync_nowifi);

				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						requestWalkDetails();
				}});

				builder.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						render(false);
				}});
				builder.setCancelable(false);
				builder.show();
			} else {
				requestWalkDetails();
			}
			
		} catch (Exception e) {}
	}
	
	/**
	 * Loads one media URL per call into a throwaway ImageView, and onComplete calls this again on
	 * each code 1000. Example: with 3 URLs the dialog reads "Downloading Media 1 of 3", then 2,
	 * then 3, and the fourth call finds the iterator empty, stores the download time and saves.
	 * Nothing happens while mediaIterator is null.
	 */
	private void downloadNextMedia () {

		if (mediaIterator != null) {
			if (mediaIterator.hasNext()) {
				progressDialog.setMessage(" Downloading Media " + mediaIndex++ + " of " + mediaTotal);
				MediaUtils.loadThumbnail(mediaIterator.next(), new ImageView (this), this, this);
			} else {
				
				//  Finished downloading all content
				long downloadTimeStamp = Calendar.getInstance().getTimeInMillis() / 1000;
				// Stored in seconds since the epoch; checkUpdate compares it with
				// walk_updated_time.
				walkData.put ("walk_downloaded_time", downloadTimeStamp);
				walkDb.save(params, walkData);
				
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
	
	@Override
	public void onComplete(Object result, int returnCode, ArrayList<KeyValue> params) {
        String jsonData = null;
		
		if (result instanceof String) {
			jsonData = (String) result;
		}
	
		this.params = params;
		
		switch (returnCode) {
			case 0:

				//  Retrieve the record
				Log.w("INFO", "LOADING DATA FROM WS");
				Log.w("INFO", "PARSE JSON");
				walkData = HttpUtils.parseJsonObject(jsonData, params, walkDb, "walks");

				// An empty map means the reply held no walk record. Otherwise it is saved before
				// render(true) starts the media chain.
				if (walkData.size() > 0) {
					walkDb.save(params, walkData);
					
					//  Render this view
					Log.w("INFO", "RENDERING");
					render(true);
				} else {
					UiUtils.showMessage(this, "Error", "Error Downloading Walk Data. Please try again later");
				}
				break;

			case 1000:
				downloadNextMedia();
				break;
				
			// Reply to walkPurchased.php, sent in onActivityResult: closes its dialog and goes on
			// to download the now purchased walk.
			case 1:
				progressDialog.dismiss();
				confirmDownload();
				break;
				
			case 2:
				render(false);
				break;				
				
	    	default:
	    		break;
		}
	}


	/**
	 * Offers a re-download when the update time is newer than the stored download time. For
	 * example, walk_updated_time "500" against walk_downloaded_time "400" shows the dialog, while
	 * equal values render at once. Both fields must hold numeric strings.
	 */
	protected void checkUpdate() {

		long updateTimeStamp = Long.parseLong((String) walkData.get("walk_updated_time"));							
		long downloadTimeStamp = Long.parseLong((String) walkData.get("walk_downloaded_time"));
		
		if (updateTimeStamp > downloadTimeStamp) {		
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage(R.string.walk_update);

			builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					confirmDownload();
				}
			});

			builder.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					render(false);
				}
			});
			builder.setCancelable(false);
			builder.show();
		} else {
			render(false);
		}
	}
	
	
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent purchaseIntent) {
    	// Only request code 0, the one purchaseWalk uses, is handled.
    	if (requestCode == 0) {
    		
    		String orderId;
    		String orderInfo;
    		purchaseIntent.getIntExtra("RESPONSE_CODE", 0);
    		String inAppPurchasedInfo = purchaseIntent.getStringExtra("INAPP_PURCHASE_DATA");
    		String inAppPurchaseSignature = purchaseIntent.getStringExtra("INAPP_DATA_SIGNATURE");
    		
    		// Any result other than RESULT_OK, such as a cancelled purchase, closes this screen.
    		if (responseCode == RESULT_OK) {
    			try {
    				
					// The purchase data must contain developerPayload; if it is missing or
					// unparseable, the outer catch shows "Purchase failed".
					JSONObject purchaseInfo = new JSONObject(inAppPurchasedInfo);
					String developerPayload = purchaseInfo.getString("developerPayload");
					
					try {
						// Test purchases may have no orderId, so a placeholder is used and the
						// purchase still proceeds.
						if (purchaseInfo.has("orderId")) {
							orderId = purchaseInfo.getString("orderId");
						} else {
							orderId = "N/A [ANDROID - TEST]";
						}
					} catch (JSONException e) {
						orderId = "N/A [ANDROID - TEST]";
						UiUtils.showMessage(this, "WARNING", "No Order ID.  If this was a test order, please ignore this message.");
						e.printStackTrace();
					}
					orderInfo = developerPayload + "::" + orderId;
					
	
					// A payload that does not match this instance's pendingPayload is ignored
					// without any message.
					if (developerPayload.equals(pendingPayload)) {
						
    					//  Success   				
	    				walkData.put("walk_purchased", "1");
	    				walkData.put("walk_order_info", orderInfo);
	    				walkDb.save(params, walkData);
	    				
    					UiUtils.showMessage(this, "SUCCESS", "Purchase successful");
    					
    					ArrayList<KeyValue> urlParams = HttpUtils.authParams();
    					
    					urlParams.add(new NameValuePair ("w", walkId));
    					urlParams.add(new NameValuePair ("o", orderInfo));
    					urlParams.add(new NameValuePair ("s", inAppPurchaseSignature));
    					
    					// Return code 1 brings the reply back to onComplete, which then starts the
    					// download.
    					progressDialog = HttpUtils.sendRequest("walkPurchased.php", urlParams, this, 1);    					
					}
						
    			} catch (JSONException e) {
    				UiUtils.showMessage(this, "ERROR", "Purchase failed");
    				e.printStackTrace();
				}

    		}
    		else {
    			
    			//  End the purchase activity
    			finish();
    		}
    	}
	}

	
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
	
		if (v.getId() == R.id.btnCodeDownload) {				
			confirmDownload();
		} else if (v.getId() == R.id.btnCodeTeacher) {
			startActivity(new Intent (this, TeacherHelpActivity.class));
		} else if (v.getId() == R.id.btnCodeStudent) {
			Intent code = new Intent (this, CodeEnterActivity.class);
			code.putExtra("_WALKID", walkId);
			startActivity(code);			
		} else if (v.getId() == R.id.btnCodeFun) {
		    // WalkHomeActivity gets the id under "_WALK_ID"; CodeEnterActivity gets it under
		    // "_WALKID".
		    Intent openWalk = new Intent (this, WalkHomeActivity.class);
		    openWalk.putExtra("_WALK_ID", walkId);
		    startActivity(openWalk);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_walk_code);
		
		context = this;
		// The id comes from the "_WALKID" extra, the key WalkDetailActivity uses when it opens
		// this screen.
		walkId = getIntent().getStringExtra("_WALKID");

		//  Access the database and retrieve the record
		walkDb = new WalkTable(this );
		walkDb.open();
		// walkData must be loaded before binding, because checkAccess reads it either at once
		// after a failed bind or later from onServiceConnected.
		walkData = walkDb.findByExternalId(walkId); 

		//  Initiate billing services
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		billing.setPackage("com.android.vending");
		// A successful bind defers checkAccess(true) to onServiceConnected.
		boolean bindResult = bindService(billing, billingConnection, Context.BIND_AUTO_CREATE);
		
		if (!bindResult) {
			// Without billing, free or purchased walks still proceed and paid ones get a warning.
			checkAccess(false);
		}
		
		//  Hook up controls
		funButton = (Button) findViewById(R.id.btnCodeFun);
		funButton.setOnClickListener(this);
		findViewById(R.id.btnCodeStudent).setOnClickListener(this);
		findViewById(R.id.btnCodeTeacher).setOnClickListener(this);
	}
	
	
	@Override
	public void onDestroy () {
		super.onDestroy();
		
		if (walkDb.isOpen()) {
			walkDb.close();
		}
		
		// A non-null service means a connection was made and not lost, so unbinding matches a live
		// binding.
		if (billingService != null) {
			unbindService(billingConnection);
		}
	}

}
