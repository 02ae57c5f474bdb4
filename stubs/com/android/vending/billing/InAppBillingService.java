package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;

/**
 * Stand-in for the Play Store's in-app billing service, which apps bind with the action
 * com.android.vending.billing.InAppBillingService.BIND. It answers unpaid: no purchase is owned
 * (RESPONSE_CODE 3), and a buy gives the intent of the store's purchase screen, which grants
 * nothing (the host's side answers it as a user who cancels). Each product asked for is listed at
 * the price that the system property stubs.billing.price names, an amount and a currency code
 * ("2.99 USD"), formatted as the phone's locale shows it; without it the store lists none.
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
                String[] price = System.getProperty("stubs.billing.price", "").trim().split("\\s+");
                ArrayList<String> details = new ArrayList<>();
                if (price.length == 2) {
                    NumberFormat format = NumberFormat.getCurrencyInstance();
                    format.setCurrency(Currency.getInstance(price[1]));
                    for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                        details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"price\":"
                                + JSONObject.quote(format.format(new BigDecimal(price[0])))
                                + ",\"price_currency_code\":" + JSONObject.quote(price[1]) + "}");
                    }
                }
                Bundle bundle = response(0);
                bundle.putStringArrayList("DETAILS_LIST", details);
                return bundle;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                synchronized (owned) {
                    if (owned.contains(sku)) {
                        return response(7);
                    }
                }
                Intent purchase = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
                Bundle bundle = response(0);
                bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, purchase,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                return bundle;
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
