/*
 * Turns complication taps into recorder commands and refreshes the complications afterward.
 * onHandleIntent checks the action against the shared WearRecorder state and forwards a matching
 * WearRecordService action. updateComplications asks the pause and stop providers to redraw, and
 * WearRecordService calls it after each handled message and on each notification update.
 */
package com.mivavan.soundrecorder.complication;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.mivavan.soundrecorder.util.LogUtil;
import com.mivavan.soundrecorder.core.recorder.Recorder;
import com.mivavan.soundrecorder.core.recorder.WearRecorder;
import com.mivavan.soundrecorder.core.recorder.WearRecordService;

public class ComplicationService extends IntentService {

    public ComplicationService() {
        super(ComplicationService.class.getSimpleName());
    }

    public static void updateComplications(Context context) {
        // A null context skips both requests, and the pause provider is always asked before the
        // stop provider.
        if (context != null) {
            PauseProviderService.updateComplications(context);
            StopProviderService.updateComplications(context);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Recorder recorder = WearRecorder.getInstance(this);
            LogUtil.enter(action, recorder.getStatus());
            // Both actions send ACTION_RECORD_APPLY when isApplying() is false. They differ only
            // in the tap that follows: start_stop sends SAVE, and start_pause sends PAUSE.
            if ("action_start_stop".equals(action)) {
                if (recorder.isApplying()) {
                    WearRecordService.startAction(this, "ACTION_RECORD_SAVE");
                } else {
                    WearRecordService.startAction(this, "ACTION_RECORD_APPLY");
                }
            } else if ("action_start_pause".equals(action)) {
                if (recorder.isApplying()) {
                    WearRecordService.startAction(this, "ACTION_RECORD_PAUSE");
                } else {
                    WearRecordService.startAction(this, "ACTION_RECORD_APPLY");
                }
            }
        }
    }
}
