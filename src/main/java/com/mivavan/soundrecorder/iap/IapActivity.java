/*
 * Shows the price of the premium item and lets the user buy it through IAP. The upgrade button
 * stays disabled until the billing service connects; onConnected then requests the price and
 * enables the button. Purchase results must flow through onActivityResult into IAP. A successful
 * purchase shows a toast, returns RESULT_OK and closes the screen.
 */
package com.mivavan.soundrecorder.iap;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.soundrecorder.BaseActivity;
import com.hootapps.soundrecorder.R;

import java.util.ArrayList;

public class IapActivity extends BaseActivity implements
        View.OnClickListener {

    private IAP iap;
    private TextView textPrice;
    private View upgradeBtn;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarding is required: IAP only learns the purchase outcome here, by matching its
        // request code 1001.
        iap.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.upgrade_btn:
                iap.buyPro(this);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.iap_activity);

        textPrice = (TextView) findViewById(R.id.text_price);
        upgradeBtn = findViewById(R.id.upgrade_btn);

        upgradeBtn.setEnabled(false);
        upgradeBtn.setOnClickListener(this);

        iap = new IAP(this);
        iap.bind(new IAPListener() {
            @Override
            public void onConnected() {
                iap.getSkuDetails();
                upgradeBtn.setEnabled(true);
            }

            @Override
            public void onGetSkuSuccess(ArrayList<IAP.Billing> skuDetailses) {
                super.onGetSkuSuccess(skuDetailses);
                if (skuDetailses != null && skuDetailses.size() > 0) {
                    IAP.Billing item = skuDetailses.get(0);
                    // Only the first entry is shown, with the price first and the code second; for
                    // example, "$1.99" and "USD" become "$1.99 USD".
                    String price = String.format("%s %s", item.price, item.currencyCode);
                    textPrice.setText(price);
                }
            }

            @Override
            void onPurchaseSuccess(String sku) {
                super.onPurchaseSuccess(sku);

                Toast.makeText(getApplicationContext(), R.string.purchase_success, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unbinds before the activity is torn down; IAP skips this if the service never connected.
        iap.unbind();
        super.onDestroy();
    }
}
