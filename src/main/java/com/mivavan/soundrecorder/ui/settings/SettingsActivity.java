/*
 * Shows the general settings screen by setting up a toolbar layout with a home button and placing
 * a new SettingsFragment in its container.
 */
package com.mivavan.soundrecorder.ui.settings;

import android.os.Bundle;

import com.mivavan.soundrecorder.BaseActivity;
import com.hootapps.soundrecorder.R;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toolbar_activity);
        setUpToolbar();
        setUpHomeButton();
        getFragmentManager().beginTransaction().replace(R.id.container, new SettingsFragment()).commitAllowingStateLoss();
    }
}
