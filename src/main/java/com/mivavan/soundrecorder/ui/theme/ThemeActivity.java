/*
 * Shows the theme picker: a toolbar screen with a home button whose container gets a new
 * ThemeFragment each time the activity is created.
 */
package com.mivavan.soundrecorder.ui.theme;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.mivavan.soundrecorder.BaseActivity;
import com.hootapps.soundrecorder.R;

public class ThemeActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.toolbar_activity);

		setUpToolbar();
		setUpHomeButton();

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.container, new ThemeFragment());
		// Allowing state loss lets the commit go through even after state was saved, at the risk
		// of losing this transaction on a restore.
		fragmentTransaction.commitAllowingStateLoss();
	}
}
