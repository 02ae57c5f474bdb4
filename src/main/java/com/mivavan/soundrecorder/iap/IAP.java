/*
 * Wraps the Play Store in-app billing service for one premium item, "buypro", and turns its
 * answers into the stored premium flag plus callbacks on one IAPListener. bind starts an
 * asynchronous service binding. Only after onServiceConnected sets mService and calls onConnected
 * can getSkuDetails, buyPro or verifyPurchasedSkus reach the service; before that each of them
 * fails through its catch block. A purchase spans two steps: purchaseItem launches the Play
 * purchase screen with request code 1001, and the hosting activity must forward its result to
 * onActivityResult. The private helpers own the stored flag: the two success helpers set premium
 * to true and onPurchaseError sets it to false, each before notifying the listener.
 */
package com.mivavan.soundrecorder.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.android.vending.billing.IInAppBillingService;

import com.mivavan.soundrecorder.Constant;
import com.mivavan.soundrecorder.Settings;
import com.mivavan.soundrecorder.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IAP implements Constant, Constant.Billing {
    /**
     * Any Context; used to bind and unbind the service, supply the package name and write the
     * premium setting.
     */
    Context activity;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; calls made while it is
     * null throw and are caught as failures.
     */
    IInAppBillingService mService;

    /**
     * Receives all callbacks; every notification checks it for null, so it may be left unset.
     */
    IAPListener listener;

    ServiceConnection mServiceConn;

    /**
     * Collects the prices parsed by getSkuDetails; it is filled on the background thread and
     * handed to onPostExecute.
     */
    ArrayList<Billing> result = new ArrayList<>();


    public IAP(Context activity) {
        this.activity = activity;
        // The connection is created once here so that bind and unbind pass the same instance,
        // which unbindService requires.
        this.mServiceConn = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
                LogUtil.i("IAP onServiceDisconnected");
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                // Converts the raw binder into the billing interface before onConnected fires, so
                // listener code may call the service immediately.
                mService = IInAppBillingService.Stub.asInterface(service);

                if (listener != null) {
                    listener.onConnected();
                }
                LogUtil.i("IAP onServiceConnected");

            }
        };
    }


    /**
     * Opens the purchase screen; a null context is ignored.
     */
    public static void startIap(Context context) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, IapActivity.class);
        context.startActivity(intent);
    }

    /**
     * Used both for an item Play reports as already owned and for each owned item found by
     * verifyPurchasedSkus.
     */
    private void onIapVerifySuccess(String sku) {
        LogUtil.i("User is premium: " + sku);
        Settings.setPremium(activity, true);

        if (listener != null) {
            listener.onSkuVerifySuccess(sku);
        }
    }

    private void onPurchaseError() {
        Settings.setPremium(activity, false);

        if (listener != null) {
            listener.onSkuVerifyError();
        }
    }

    private void onPurchaseSuccess(String sku) {
        Settings.setPremium(activity, true);

        if (listener != null) {
            listener.onPurchaseSuccess(sku);
        }
    }

    /**
     * Asks the service for a buy intent and, on RESPONSE_CODE 0, launches it for result with
     * request code 1001, which onActivityResult matches. Only that launch and the already-owned
     * case (7) return early; every other outcome falls through to onPurchaseError. This includes a
     * null PendingIntent, a failed send, another response code or an exception such as one from a
     * null mService.
     */
    private void purchaseItem(AppCompatActivity mActivity, String sku) {
        try {

            int responseCode = 0;

            Bundle buyIntentBundle = mService.getBuyIntent(3,
                    mActivity.getPackageName(), sku, "inapp", "");
            responseCode = buyIntentBundle.getInt("RESPONSE_CODE");

            if (responseCode == 0) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                if (pendingIntent != null) {
                    try {
                        // The result comes back to mActivity's onActivityResult, not here; premium
                        // is not set until that result is forwarded to this class.
                        mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                                1001, new Intent(), 0, 0, 0);
                        return;
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }

                }
            } else if (responseCode == 7) {
                // Item already owned
                onIapVerifySuccess(sku);
                return;
            } else {
                LogUtil.e("purchaseItem %s", responseCode);
            }
        } catch (Throwable e) {
            e.printStackTrace();

        }

        onPurchaseError();
    }

    /**
     * Queries the price of "buypro" off the main thread and reports it on the main thread through
     * onGetSkuSuccess. It calls onGetSkuError instead when the query throws or the returned list
     * is empty.
     */
    public void getSkuDetails() {
        new AsyncTask<String, Void, ArrayList<Billing>>() {
            @Override
            protected ArrayList<Billing> doInBackground(String... params) {
                ArrayList<String> skuList = new ArrayList<>();

                // The varargs come from the execute call below, which passes the single id
                // "buypro".
                for (String sku : params) {
                    skuList.add(sku);
                }

                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

                try {
                    Bundle skuDetails = mService.getSkuDetails(3, activity.getPackageName(),
                            "inapp", querySkus);

                    // Defaults to -1 so a bundle without the key is treated as a failure rather
                    // than as success code 0.
                    int response = skuDetails.getInt("RESPONSE_CODE", -1);

                    if (response == 0) {
                        ArrayList<String> responseList =
                                skuDetails.getStringArrayList("DETAILS_LIST");

                        if (responseList != null)
                            for (String thisResponse : responseList) {
                                // A malformed entry is skipped on its own; the remaining entries
                                // are still parsed, and each needs productId, price and
                                // price_currency_code.
                                try {
                                    JSONObject object = new JSONObject(thisResponse);
                                    String sku = object.getString("productId");
                                    String price = object.getString("price");
                                    String currencyCode = object.getString("price_currency_code");
                                    result.add(new Billing(sku, price, currencyCode));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                    }
                } catch (Throwable ignored) {
                    // A null return, for example after an exception from a null mService, is
                    // turned into onGetSkuError by onPostExecute.
                    return null;
                }

                return result;

            }

            @Override
            protected void onPostExecute(ArrayList<Billing> skuDetailses) {

                // Without a listener the result is discarded.
                if (listener == null) {
                    return;
                }

                if (skuDetailses != null && skuDetailses.size() > 0) {
                    listener.onGetSkuSuccess(skuDetailses);
                } else {
                    listener.onGetSkuError();
                }

            }
        }.execute(new String[]{"buypro"});
    }

    /**
     * Handles only request 1001 with RESULT_OK; cancellations and other request codes are ignored
     * without callbacks. The product id is read from the INAPP_PURCHASE_DATA JSON. For example,
     * {"productId":"buypro"} calls onPurchaseSuccess, while a missing or unparsable extra ends in
     * onPurchaseError.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {

            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    return;
                }

                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                LogUtil.i("On IAP purchase result %s %s %s", responseCode, purchaseData,
                        dataSignature);

                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    LogUtil.i("You have bought the " + sku
                            + ". Excellent choice, adventurer!");

                    // Any other product id parses fine but triggers neither success nor error.
                    if (sku.equals("buypro") || sku.equals("android.test.purchased")) {
                        onPurchaseSuccess(sku);
                    }
                } catch (JSONException e) {
                    LogUtil.e("Failed to parse purchase data.");
                    onPurchaseError();
                    e.printStackTrace();
                } catch (Throwable e) {
                    LogUtil.e("NullPointerException");
                    onPurchaseError();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs the service query directly on the calling thread and restores premium from items Play
     * already owns. Every owned sku calls onIapVerifySuccess, while a nonzero response, a missing
     * list or an exception calls onPurchaseError. With zero owned items no callback fires and the
     * stored flag is left unchanged.
     */
    public void verifyPurchasedSkus() {
        try {
            Bundle ownedItems = mService.getPurchases(3, activity.getPackageName(),
                    "inapp", null);

            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList =
                        ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                if (purchaseDataList == null || signatureList == null || ownedSkus == null) {
                    onPurchaseError();
                    return;
                }

                // The three lists are read in parallel by index, with the loop sized by
                // purchaseDataList.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    String sku = ownedSkus.get(i);
                    LogUtil.debug(purchaseData, signature, sku);

                    onIapVerifySuccess(sku);

                }

            } else {
                onPurchaseError();
            }

        } catch (Throwable e) {
            e.printStackTrace();
            onPurchaseError();
        }

    }

    public void setListener(IAPListener listener) {
        this.listener = listener;
    }

    public void buyPro(AppCompatActivity activity) {
        purchaseItem(activity, "buypro");
    }

    /**
     * Binding is asynchronous, and the listener is stored right after bindService so it is in
     * place when onServiceConnected later calls onConnected. Any exception during binding is
     * swallowed, so no callback fires at all.
     */
    public void bind(IAPListener listener) {
        try {
            Intent serviceIntent =
                    new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

            setListener(listener);

        } catch (Throwable ignored) {
        }

    }

    /**
     * Skips unbinding when not connected, since mService is only non-null between connect and
     * disconnect.
     */
    public void unbind() {
        if (mService != null) {
            activity.unbindService(mServiceConn);
        }
    }

    /**
     * Holds the price and currency code strings parsed from one service entry.
     */
    public static class Billing {
        public String price;
        public String currencyCode;

        public Billing(String sku, String price, String currencyCode) {
            this.price = price;
            this.currencyCode = currencyCode;

        }
    }


}
