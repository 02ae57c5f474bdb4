/*
 * Callback set for IAP: subclasses must implement onConnected, and the five other hooks default to
 * doing nothing.
 */
package com.mivavan.soundrecorder.iap;

import java.util.ArrayList;

public abstract class IAPListener {
    public abstract void onConnected();

    public void onGetSkuSuccess(ArrayList<IAP.Billing> skuDetailses) {
    }

    public void onGetSkuError() {
    }

    void onSkuVerifySuccess(String sku) {
    }

    void onSkuVerifyError() {
    }

    void onPurchaseSuccess(String sku) {
    }
}
