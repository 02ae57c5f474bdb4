package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Stand-in for the Play Store's in-app billing service, which apps bind with the action
 * com.android.vending.billing.InAppBillingService.BIND. It answers unpaid, as the Play Store does
 * when billing is unavailable (RESPONSE_CODE 3): no purchase is owned and no buy intent is given.
 * Only a test's own call to setOwnedForTest makes it report owned items (RESPONSE_CODE 0 with
 * them, and 7, already owned, to a buy of one).
 */
public class InAppBillingService extends Service {
    private static final ArrayList<String> owned = new ArrayList<>();

    /** For tests only: the SKUs owned from now on (none, when called without any). */
    public static void setOwnedForTest(String... skus) {
        synchronized (owned) {
            owned.clear();
            Collections.addAll(owned, skus);
        }
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                return response(3);
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                synchronized (owned) {
                    return response(owned.contains(sku) ? 7 : 3);
                }
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                synchronized (owned) {
                    if (owned.isEmpty()) {
                        return response(3);
                    }
                    ArrayList<String> data = new ArrayList<>();
                    ArrayList<String> signatures = new ArrayList<>();
                    for (String sku : owned) {
                        data.add("{\"productId\":" + JSONObject.quote(sku) + ",\"packageName\":" + JSONObject.quote(packageName) + "}");
                        signatures.add("");
                    }
                    Bundle bundle = response(0);
                    bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned));
                    bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                    bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                    return bundle;
                }
            }
        };
    }
}
