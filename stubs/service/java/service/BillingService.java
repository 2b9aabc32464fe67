// Stand-in for Play's billing service, for tests and local runs: it answers as for a user who has bought
// nothing (no owned items, no buy intent: RESPONSE_CODE 3, billing unavailable) unless a test sets it
// otherwise through addOwned / setBuyIntent. It marks nothing paid on its own.
package service;

import android.app.PendingIntent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class BillingService extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0;
    static final int RESULT_BILLING_UNAVAILABLE = 3;

    private final ArrayList<String> ownedSkus = new ArrayList<>();
    private final ArrayList<String> ownedData = new ArrayList<>();
    private final ArrayList<String> ownedSignatures = new ArrayList<>();
    private PendingIntent buyIntent;
    private String lastSku;
    private String lastPayload;

    // ---- Test controls ----

    /** Lists sku as owned in getPurchases, with the given purchase-data JSON and an empty signature. */
    public synchronized void addOwned(String sku, String purchaseDataJson) {
        ownedSkus.add(sku);
        ownedData.add(purchaseDataJson);
        ownedSignatures.add("");
    }

    /** Makes getBuyIntent answer RESPONSE_CODE 0 with this BUY_INTENT; null goes back to "unavailable". */
    public synchronized void setBuyIntent(PendingIntent intent) {
        buyIntent = intent;
    }

    /** The sku last asked for in getBuyIntent, or null. */
    public synchronized String getLastSku() {
        return lastSku;
    }

    /** The developer payload last passed to getBuyIntent, or null. */
    public synchronized String getLastPayload() {
        return lastPayload;
    }

    // ---- Billing interface ----

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedSkus));
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(ownedData));
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(ownedSignatures));
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        lastSku = sku;
        lastPayload = developerPayload;
        Bundle result = new Bundle();
        if (buyIntent == null) {
            result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        } else {
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putParcelable("BUY_INTENT", buyIntent);
        }
        return result;
    }
}
