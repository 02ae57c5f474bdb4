/*
 * Debug screen that shows the debug_activity layout and logs the device's encoder list through
 * CodecList whenever the activity is created.
 */
package com.mivavan.soundrecorder.debug;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.hootapps.soundrecorder.R;

public class DebugActivity extends AppCompatActivity implements View.OnClickListener, DebugPrefKey {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_activity);
        // Runs again each time the activity is recreated, for example on rotation.
        CodecList.list(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {
    }
}
