/*
 * Lists the walks from the server, updates their purchase state from Play in-app billing, and
 * opens a walk's detail when tapped. onCreate binds the billing service; startSync runs when it
 * connects, or at once if binding fails. A sync first sends request 0 for the server's highest
 * media id, then request 1 for the walk list. onComplete handles both replies by request
 * identifier and keeps the local media id sequence ahead of the server. The walk reply is parsed
 * into the walks table, purchases are applied, and the table is queried and rendered.
 */
package cds.app.mav.view;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import app.storage.BaseListActivity;
import app.media.KeyValue;
import app.media.UiUtils;
import app.net.tasks.HttpUtils;
import app.net.tasks.ResultCallback;
import cds.app.mav.R;
import cds.app.mav.db.MediaTable;
import cds.app.mav.db.WalkTable;
import cds.app.mav.view.adapter.WalkAdapter;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WalkListActivity extends BaseListActivity implements
		AdapterView.OnItemClickListener {

	protected WalkTable database;

	public ArrayList<KeyValue> walkItems;

	private Context context;
	IInAppBillingService billingService;

	SharedPreferences prefs = null;

	/**
	 * While true, the next startSync fetches the max id instead of walks and then clears itself.
	 */
	private boolean needsMaxIdFetch = true;

	ServiceConnection billingConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Sync waits for the billing connection so purchases can be read when the walk list
			// arrives.
			billingService = IInAppBillingService.Stub
					.asInterface(service);

			startSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			billingService = null;
		}

	};

	private void startSync() {
		if (this.needsMaxIdFetch) {
			this.needsMaxIdFetch = false;
			progressDialog = HttpUtils.sendRequest("getMaxID.php?",
					HttpUtils.authParams(), (ResultCallback) context,
					0);
		} else {
			// Walk requests after the first sync need storage permission; a grant comes back to
			// onRequestPermissionsResult under code 1.
			if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				requestWalks();

			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this, new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						1);
			}
		}
	}

	private void requestWalks() {
		progressDialog = HttpUtils.sendRequest(url, params, (ResultCallback) context,
				1);
	}

	@Override
	public void onComplete(Object sender, int requestIdentifier,
			ArrayList<KeyValue> params) {
		String jsonResponse = (String) sender;

		ArrayList<HashMap<String, Object>> result;
		progressDialog.setMessage("Rendering");
		// Keeps the callback's params so parseJsonList below sees the same list the reply was sent
		// with.
		this.params = params;
		switch (requestIdentifier) {
		case 0:
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(jsonResponse);

				if (jsonObj.has("maxID")) {
					int maxID = jsonObj.getInt("maxID");

					// Continues local ids after the server's: a maxID of 41 resets the media
					// sequence to 42; a missing key, zero or bad JSON leaves it unchanged and
					// walks are still requested.
					if (maxID > 0) {
						// Continue the local id sequence after the server's highest id
						maxID++;
						MediaTable mediaDatabase = new MediaTable(this);
						mediaDatabase.open();
						mediaDatabase.resetSequence(maxID);
						mediaDatabase.close();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			progressDialog.dismiss();

			requestWalks();
			break;
		case 1:
			Log.w("INFO", "LOADING DATA FROM WS");

			database.open();

			Log.w("INFO", "PARSE JSON");
			HttpUtils.parseJsonList(jsonResponse, this.database,
					this.tableName, this.params);

			try {
				// If billing never connected, billingService is null, the call throws and the last
				// catch takes it, so the list still shows without purchase updates.
				Bundle ownedItems = billingService.getPurchases(3,
						getPackageName(), "inapp", null);
				int response = ownedItems.getInt("RESPONSE_CODE");
				// Only a zero response code is processed; anything else leaves purchase flags as
				// stored.
				if (response == 0) {
					ArrayList<String> ownedSkus = ownedItems
							.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					ArrayList purchaseDataList = ownedItems
							.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					// The SKU and purchase data lists are parallel, so one index walks both.
					int purchaseIndex = 0;
					for (String ownedSku : ownedSkus) {
						JSONObject data = new JSONObject(
								(String) purchaseDataList.get(purchaseIndex++));
						int purchaseState = data.getInt("purchaseState");
						String developerPayload, orderId;
						// State 1 records the payload and order id, state 3 clears the purchase,
						// and any other state changes nothing.
						switch (purchaseState) {
						case 1:
							developerPayload = data
									.getString("developerPayload");
							orderId = data.getString("orderId");
							database.markPurchased(ownedSku, developerPayload,
									orderId);
							break;
						case 3:
							database.markUnpurchased(ownedSku);
							break;
						}

					}

				}

			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The query runs after purchases are applied so the rendered rows show current
			// purchase flags.
			result = database.queryList(walkItems);
			Log.w("INFO", "RENDERING");
			showItems(result);
			progressDialog.dismiss();
			break;
		}
	}

	@Override
	protected void renderList(ArrayList<HashMap<String, Object>> result) {
		WalkAdapter adapter = new WalkAdapter(this, result);
		listView.setAdapter(adapter);
		listView.setItemsCanFocus(false);
		listView.setOnItemClickListener(this);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		url = "getWalks.php";
		tableName = "walks";
		walkItems = params;
		database = new WalkTable(this);

		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");

		boolean bound = bindService(serviceIntent, billingConnection,
				Context.BIND_AUTO_CREATE);

		// Without billing the user is warned and sync starts at once, so the list still loads.
		if (!bound) {
			UiUtils.showMessageRes(this, R.string.billing_warning_title,
					R.string.billing_warning);

			startSync();
		}

		prefs = getSharedPreferences(getApplication().getPackageName(),
				Context.MODE_PRIVATE);

		// The first-run flag lives in app-private prefs; commit writes it before the message is
		// shown again on later runs.
		if (prefs.getBoolean("_firstrun", true)) {
			UiUtils.showMessageRes(this, R.string.app_name,
					R.string.walk_alert_text);

			prefs.edit().putBoolean("_firstrun", false).commit();

			needsMaxIdFetch = true;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (database != null && database.isOpen()) {
			database.close();
		}

		// billingService is set only after a connection, so unbinding is skipped if none was made.
		if (billingService != null) {
			unbindService(billingConnection);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		String walkID = (String) items.get(position).get("external_id");
		Intent intent = new Intent(this, WalkDetailActivity.class);
		intent.putExtra("_WALKID", walkID);
		startActivity(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// A cancelled request gives empty results and nothing happens; a denial closes the screen.
		switch (requestCode) {
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length != 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					requestWalks();
				} else {
					this.finish();
				}
			}
			break;
		}
	}

}
