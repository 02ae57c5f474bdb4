/*
 * Base activity that reapplies the saved locale on creation and treats the toolbar home button as
 * back. After each setContentView it looks up an ad view in the new layout and shows or hides it
 * by pro status.
 */
package com.mivavan.soundrecorder;

import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.mivavan.soundrecorder.util.AdUtil;
import com.mivavan.soundrecorder.util.LocaleUtil;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;

public class BaseActivity extends AppCompatActivity {

    private AdView adView;
    protected Toolbar toolbar;
    /**
     * Built once, on the first updateAdView call for a non-pro user; while it is non-null, later
     * calls show the view without loading another ad.
     */
    AdRequest adRequest = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleUtil.setLocale(this);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // This is null when the layout has no view with this id, and updateAdView then does
        // nothing.
        adView = (AdView) findViewById(com.hootapps.soundrecorder.R.id.adView);

        updateAdView();
    }

    /**
     * Only has an effect when an action bar exists, for example after setUpToolbar has installed
     * the toolbar.
     */
    protected void setUpHomeButton() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void setUpToolbar() {
        toolbar = (Toolbar) findViewById(com.hootapps.soundrecorder.R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    protected void updateAdView() {

        if (adView != null)
            if(AdUtil.isProUser(this)) {
                adView.setVisibility(View.GONE);
            } else {
                adView.setVisibility(View.VISIBLE);

                if (adRequest == null) {
                    adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                }
            }

    }
}
