/*
 * Hosts the cloud-upload settings screen. It inflates a layout with a toolbar whose up arrow acts
 * as back, places a fresh CloudSettingsFragment in the container and passes runtime-permission
 * results on to that fragment so its handler runs.
 */
package com.mivavan.soundrecorder.ui.settings;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.mivavan.soundrecorder.BaseActivity;
import com.hootapps.soundrecorder.R;

public class CloudSettingsActivity extends BaseActivity {

    private Toolbar mToolbar;
    /**
     * Kept so permission results can be forwarded. It stays null until onCreate has run.
     */
    private CloudSettingsFragment cloudSettingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cloud_settings_activity_v2);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.cloud);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        cloudSettingsFragment = new CloudSettingsFragment();
        // commitAllowingStateLoss lets the replace go through even after state has been saved.
        // Each onCreate, including one after recreation, puts a new fragment into the container.
        getFragmentManager().beginTransaction().replace(R.id.container, cloudSettingsFragment).commitAllowingStateLoss();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like back. The call then falls through to super, and
                // super's value is returned.
                onBackPressed();
                break;

        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Guards the case where a result arrives before onCreate has built the fragment.
        if (cloudSettingsFragment != null)
            cloudSettingsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
