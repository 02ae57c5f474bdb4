/*
 * Shows the about screen by inflating the shared toolbar layout, setting up its toolbar and home
 * button, then placing an AboutFragment in the container view.
 */
package com.mivavan.soundrecorder.ui.about;

import android.os.Bundle;

import com.mivavan.soundrecorder.BaseActivity;
import com.hootapps.soundrecorder.R;

public class AboutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toolbar_activity);
        setUpToolbar();
        setUpHomeButton();
        getFragmentManager().beginTransaction().replace(R.id.container, new AboutFragment()).commitAllowingStateLoss();
    }

}
