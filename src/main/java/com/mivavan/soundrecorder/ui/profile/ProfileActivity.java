/*
 * Hosts a ProfileFragment in a toolbar layout with an up button, placing a new fragment in the
 * container each time the activity is created.
 */
package com.mivavan.soundrecorder.ui.profile;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.mivavan.soundrecorder.BaseActivity;
import com.hootapps.soundrecorder.R;

public class ProfileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toolbar_activity);
        setUpToolbar();
        setUpHomeButton();

        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        ft.replace(R.id.container, new ProfileFragment());
        // Commits even after state is saved, accepting that this transaction may be lost.
        ft.commitAllowingStateLoss();
    }
}
