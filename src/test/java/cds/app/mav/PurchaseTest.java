/*
 * Tests buying the priced walk 2 and how items that billing reports as owned mark walks. Each
 * purchase test reaches walk 2's code screen through the list row's buy button and the detail's
 * buy button. It then checks the billing call, the walk row's walk_purchased and walk_order_info,
 * the purchase sent to the service, and whether the walk details were fetched. Purchase results
 * are fed in by setting a buy intent on billing and dispatching activity results by request code
 * by hand.
 */
package cds.app.mav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;

import cds.app.mav.db.StopTable;
import cds.app.mav.db.WalkTable;

/** Job 6: buying a priced walk through the billing stand-in, and owned items applied to the walk list. */
public class PurchaseTest extends AppTest {

	/** Walk 2's code screen as a user reaches it: the list row's buy button, then the detail's buy button. */
	private Activity codeScreenOfPricedWalk(boolean billingBound) throws Exception {
		Activity list = walkList();
		// Row index 1 of the walk list is walk 2.
		row((ListView) list.findViewById(android.R.id.list), 1).findViewById(R.id.btnWalkRowBuy).performClick();
		Activity detail = follow(list);
		if (!billingBound) {
			// The bind action has to be made unbindable before the buy click, since the code
			// screen tries to connect to billing when it opens.
			shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		}
		click(detail, R.id.btnWalkBuy);
		return follow(detail);
	}

	private HashMap<String, Object> walk(String id) {
		WalkTable table = new WalkTable(app);
		table.open();
		// Reads the walk row by external id; the map holds columns such as walk_purchased and
		// walk_order_info.
		HashMap<String, Object> walk = table.findByExternalId(id);
		table.close();
		return walk;
	}

	@Test
	public void pricedWalkNotBoughtIsNotDownloaded() throws Exception {
		Activity code = codeScreenOfPricedWalk(true);
		// With no buy intent set, billing is asked for the SKU but nothing is bought: no details
		// fetch, no purchase flag, and the screen stays open.
		assertEquals("walk_oldtown", billing.getLastSku());
		assertNotNull(billing.getLastPayload());
		assertFalse(service.requests().toString(), service.requests().contains("/getWalkDetails.php"));
		// String.valueOf keeps the check the same whether the column comes back as text or as a
		// number.
		assertEquals("0", String.valueOf(walk("2").get("walk_purchased")));
		assertFalse(code.isFinishing());
	}

	@Test
	public void billingUnboundShowsWarningAndCloses() throws Exception {
		Activity code = codeScreenOfPricedWalk(false);
		assertEquals(app.getString(R.string.billing_warning), dialogMessage());
		// Confirming the billing warning finishes the code screen without any download.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(code.isFinishing());
		assertFalse(service.requests().contains("/getWalkDetails.php"));
	}

	@Test
	public void completedPurchaseIsStoredSentAndDownloaded() throws Exception {
		billing.setBuyIntent(PendingIntent.getActivity(app, 0, new Intent("test.BUY"), PendingIntent.FLAG_IMMUTABLE));
		Activity code = codeScreenOfPricedWalk(true);
		// The purchase flow is started through an intent sender; its request code routes the
		// result back below.
		ShadowActivity.IntentSenderRequest request = shadowOf(code).getLastIntentSenderRequest();
		assertNotNull(request);

		Intent result = new Intent();
		result.putExtra("RESPONSE_CODE", 0);
		result.putExtra("INAPP_PURCHASE_DATA", new JSONObject().put("orderId", "GPA.1234")
				.put("productId", "walk_oldtown").put("purchaseState", 0)
				.put("developerPayload", billing.getLastPayload()).toString());
		result.putExtra("INAPP_DATA_SIGNATURE", "sig-1");
		shadowOf(code).internalCallDispatchActivityResult(null, request.requestCode, Activity.RESULT_OK, result);
		settle();

		// The stored order info joins the app's payload and the order id with "::", so a payload p
		// gives p::GPA.1234.
		String orderInfo = billing.getLastPayload() + "::GPA.1234";
		HashMap<String, Object> walk = walk("2");
		assertEquals("1", String.valueOf(walk.get("walk_purchased")));
		assertEquals(orderInfo, walk.get("walk_order_info"));
		assertEquals(1, service.purchases().size());
		JSONObject sent = service.purchases().get(0);
		assertEquals("2", sent.getString("walkID"));
		assertEquals(orderInfo, sent.getString("order"));
		assertEquals("sig-1", sent.getString("signature"));
		assertEquals("device-1", sent.getString("device"));

		// After the purchase the app asks about Wi-Fi before downloading; the positive answer
		// fetches the walk details, which is how stop 201 gets stored.
		answer(AlertDialog.BUTTON_POSITIVE); // Wi-Fi question
		assertTrue(service.requests().contains("/getWalkDetails.php"));
		StopTable stops = new StopTable(app);
		stops.open();
		assertNotNull(stops.findByExternalId("201"));
		stops.close();
	}

	@Test
	public void foreignPayloadIsIgnoredAndCancelCloses() throws Exception {
		billing.setBuyIntent(PendingIntent.getActivity(app, 0, new Intent("test.BUY"), PendingIntent.FLAG_IMMUTABLE));
		Activity code = codeScreenOfPricedWalk(true);
		int requestCode = shadowOf(code).getLastIntentSenderRequest().requestCode;
		Intent result = new Intent().putExtra("INAPP_PURCHASE_DATA", new JSONObject()
				.put("orderId", "GPA.9").put("developerPayload", "someone-else").toString());
		shadowOf(code).internalCallDispatchActivityResult(null, requestCode, Activity.RESULT_OK, result);
		settle();
		assertEquals("0", String.valueOf(walk("2").get("walk_purchased")));
		assertTrue(service.purchases().isEmpty());
		assertFalse(code.isFinishing());

		// A cancelled result on the same request code finishes the screen without downloading.
		shadowOf(code).internalCallDispatchActivityResult(null, requestCode, Activity.RESULT_CANCELED,
				new Intent().putExtra("RESPONSE_CODE", 1));
		assertTrue(code.isFinishing());
		assertFalse(service.requests().contains("/getWalkDetails.php"));
	}

	@Test
	public void ownedItemsMarkWalksAndPickTheButton() throws Exception {
		// An owned walk_oldtown with state 1 marks walk 2 bought when the list opens, stores
		// pay-1::GPA.1, and swaps the buy button for the walk button.
		billing.addOwned("walk_oldtown", new JSONObject().put("purchaseState", 1)
				.put("developerPayload", "pay-1").put("orderId", "GPA.1").toString());
		Activity list = walkList();
		View row = row((ListView) list.findViewById(android.R.id.list), 1);
		assertEquals(View.VISIBLE, row.findViewById(R.id.btnWalkRowWalk).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.btnWalkRowBuy).getVisibility());
		assertEquals("1", String.valueOf(walk("2").get("walk_purchased")));
		assertEquals("pay-1::GPA.1", walk("2").get("walk_order_info"));

		// A later report of the same SKU with state 3 unmarks the walk and brings back the buy
		// button, so the list re-reads owned items each time it opens.
		billing.addOwned("walk_oldtown", new JSONObject().put("purchaseState", 3).toString());
		list = walkList();
		row = row((ListView) list.findViewById(android.R.id.list), 1);
		assertEquals(View.GONE, row.findViewById(R.id.btnWalkRowWalk).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.btnWalkRowBuy).getVisibility());
		assertEquals("0", String.valueOf(walk("2").get("walk_purchased")));
	}
}
