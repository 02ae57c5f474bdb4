package com.mivavan.soundrecorder.core.recorder;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mivavan.soundrecorder.util.Logger;
import com.mivavan.soundrecorder.complication.ComplicationService;

/**
 * Recording service without a notification. It refreshes complications when the recorder state
 * changes or recording stops.
 */
public class WearRecordService extends RecordServiceBase {

    public static Intent createIntent(Context context, String action) {
        Intent intent = new Intent(context, WearRecordService.class);
        intent.setAction(action);
        return intent;
    }

    /**
     * The shared RecordManager is released before the stop action is queued to this service.
     */
    public static void stopService(Context context) {
        RecordManager.getInstance(context).release();
        startAction(context, "ACTION_RECORD_STOP_SERVICE");
    }

    public static void startAction(Context context, String action) {
        Logger.debug("start action %s", action);
        context.startService(createIntent(context, action));
    }

    @Override
    protected Notification getNotification() {
        return null;
    }

    @Override
    protected RecordHandlerBase createHandler() {
        // The handler runs on the base class's service looper, not the main thread.
        return new WearRecordHandler(serviceLooper, getBaseContext());
    }

    @Override
    protected RecordController getRecordManager(Context context) {
        return RecordManager.getInstance(context);
    }

    @Override
    protected void onRecordFinished(String action, String filePath, long size) {

    }

    @Override
    protected void onSaveRequested() {
        WearRecordService.startAction(getBaseContext(), "ACTION_RECORD_SAVE");
    }

    class WearRecordHandler extends RecordHandlerBase {

        public WearRecordHandler(Looper looper, Context context) {
            super(looper, context);
        }

        @Override
        protected void onStateChanged(Object state) {
            super.onStateChanged(state);
            ComplicationService.updateComplications(WearRecordService.this.getApplicationContext());
        }

        @Override
        protected void onRecordingChanged(boolean recording) {
            super.onRecordingChanged(recording);
        }

        @Override
        protected void onStop() {
            super.onStop();
        }

        @Override
        protected void onPauseChanged(boolean paused) {
            super.onPauseChanged(paused);
            WearRecordService.stopService(WearRecordService.this.getBaseContext());
        }
    }

    @Override
    protected void onRecordStopped() {
        ComplicationService.updateComplications(getBaseContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log("WearRecordService onCreate");
    }

    @Override
    public void onDestroy() {
        Logger.log("WearRecordService onDestroy");
        super.onDestroy();
    }

}
