/*
 * Tells the user that a recording was saved automatically, showing its path in a message chosen by
 * the case extra.
 */
package com.mivavan.soundrecorder;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.hootapps.soundrecorder.R;

public class AutoSave extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_save);

        TextView textView = (TextView) findViewById(R.id.text);

        Intent i = getIntent();
        int aCase = i.getIntExtra("case", 0);
        String path = i.getStringExtra("EXTRA_FILE_PATH");
        // 1: saved on low battery, 2: saved on low storage
        if (1 == aCase) {
            textView.setText(getString(R.string.low_battery_save_message, path));
        } else if (2 == aCase) {
            textView.setText(getString(R.string.low_storage_save_message, path));
        } else {
            // Any other case, including a missing extra that defaults to 0, closes the screen
            // without a message.
            finish();
        }
    }

}
