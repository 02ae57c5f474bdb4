/*
 * Shows the name, modified date and length of one recording whose path arrives in the
 * EXTRA_FILE_PATH extra, and returns the user's choice to the caller as an activity result. If the
 * path is empty or no file exists there, it finishes at once with RESULT_CANCELED. The round or
 * square layout inflates later through the stub, so view lookups, click wiring and the delete
 * timer are all set up in its callback. Play and to-phone return at once, while delete waits for a
 * two-second countdown that a second tap cancels.
 */
package com.mivavan.soundrecorder;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.wearable.view.DelayedConfirmationView;
import android.support.wearable.view.WatchViewStub;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mivavan.soundrecorder.core.model.Audio;
import com.hootapps.soundrecorder.R;

import java.io.File;

public class AudioDetail extends BaseActivity implements View.OnClickListener {
    private TextView nameView, dateView, lengthView;
    private View playAction, toPhoneAction, deleteAction;
    private DelayedConfirmationView countdownView;
    /**
     * Stays null unless the intent names an existing file, and onCreate uses that null to cancel.
     */
    private Audio audioFile = null;
    /**
     * Tracks whether countdownView is running, because the toggle must know whether to start it or
     * reset it.
     */
    private boolean countdownRunning = false;

    private void toggleCountdown() {
        if (countdownRunning) {
            countdownRunning = false;
            countdownView.reset();
        } else {
            countdownRunning = true;
            countdownView.start();
        }
    }

    @Override
    public void onClick(View v) {
        if (playAction.equals(v) || toPhoneAction.equals(v)) {
            Intent i = new Intent();
            // The caller gets the tapped view's resource id, so it can tell play from to-phone by
            // comparing it with the R.id values.
            i.putExtra("EXTRA_POSITION", v.getId());
            setResult(RESULT_OK, i);
            finish();
        } else if (deleteAction.equals(v)) {
            // Delete is not returned here; it finishes only from onTimerFinished, so a second tap
            // during the countdown cancels it.
            toggleCountdown();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("EXTRA_FILE_PATH");
        if (!TextUtils.isEmpty(path)) {
            File input = new File(path);
            if (input.exists())
                audioFile = new Audio(this, input);
        }

        if (audioFile == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            setContentView(R.layout.audio_detail_stub);
            WatchViewStub stub = (WatchViewStub) findViewById(R.id.stub);
            stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
                @Override public void onLayoutInflated(WatchViewStub stub) {
                    nameView = (TextView) findViewById(R.id.name);
                    dateView = (TextView) findViewById(R.id.createdDate);
                    lengthView = (TextView) findViewById(R.id.lenth);

                    playAction = findViewById(R.id.action_play);
                    toPhoneAction = findViewById(R.id.action_tophone);
                    deleteAction = findViewById(R.id.action_delete);
                    playAction.setOnClickListener(AudioDetail.this);
                    toPhoneAction.setOnClickListener(AudioDetail.this);
                    deleteAction.setOnClickListener(AudioDetail.this);

                    countdownView = (DelayedConfirmationView) findViewById(R.id.delete_delay);

                    nameView.setText(audioFile.getName());
                    dateView.setText(audioFile.getLastModified(getApplicationContext()));
                    lengthView.setText(audioFile.getLength(getApplicationContext()));

                    // 2 * 1000 gives a 2000 ms window in which the delete can still be cancelled.
                    countdownView.setTotalTimeMs(2 * 1000);
                    // set listener
                    countdownView.setListener(new DelayedConfirmationView.DelayedConfirmationListener() {
                        @Override public void onTimerFinished(View view) {
                            countdownRunning = false;
                            Intent i = new Intent();
                            // Same result shape as onClick, with the delete action's id as the
                            // position.
                            i.putExtra("EXTRA_POSITION", R.id.action_delete);
                            setResult(RESULT_OK, i);
                            finish();
                        }

                        // Tapping the countdown view itself has no effect, so only the delete
                        // action can cancel.
                        @Override public void onTimerSelected(View view) {}
                    });

                    // hide play action for device without speaker
                    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT)) {
                        playAction.setVisibility(View.GONE);
                    }
                }
            });
        }
    }
}
