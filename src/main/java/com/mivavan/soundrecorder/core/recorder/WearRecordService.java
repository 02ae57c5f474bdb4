/*
 * Records on the watch by giving the base RecordService the shared WearRecorder, using
 * complication refreshes in place of a notification, and sending every command through startAction
 * as an intent to itself. Its handler lets the base class process each message first and then
 * refreshes both complications, so they follow the recorder state. Stopping a record also releases
 * the recorder and queues ACTION_RECORD_STOP_SERVICE.
 */
package com.mivavan.soundrecorder.core.recorder;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import com.mivavan.soundrecorder.util.LogUtil;
import com.mivavan.soundrecorder.complication.ComplicationService;

public class WearRecordService extends RecordService {

    public static Intent createIntent(Context context, String action) {
        Intent intent = new Intent(context, WearRecordService.class);
        intent.setAction(action);
        return intent;
    }

    /**
     * The shared WearRecorder is released before the stop action is queued to this service.
     */
    public static void stopService(Context context) {
        WearRecorder.getInstance(context).release();
        startAction(context, "ACTION_RECORD_STOP_SERVICE");
    }

    public static void startAction(Context context, String action) {
        LogUtil.d("start action %s", action);
        context.startService(createIntent(context, action));
    }

    @Override
    protected Notification buildNotification() {
        return null;
    }

    @Override
    protected ServiceHandler createServiceHandler() {
        // mServiceLooper comes from the base service, so queued actions are delivered to this
        // WearRecordHandler on that looper.
        return new WearRecordHandler(mServiceLooper, getBaseContext());
    }

    @Override
    protected Recorder getRecorder(Context context) {
        return WearRecorder.getInstance(context);
    }

    @Override
    protected void pushRecordState(String action, String file, long time) {

    }

    @Override
    protected void saveOnLowBattery() {
        // Saving is queued as an ordinary ACTION_RECORD_SAVE intent, the same command a start_stop
        // complication tap sends while isApplying() is true.
        WearRecordService.startAction(getBaseContext(), "ACTION_RECORD_SAVE");
    }

    class WearRecordHandler extends ServiceHandler {

        public WearRecordHandler(Looper looper, Context context) {
            super(looper, context);
        }

        @Override
        public void handleMessage(Message msg) {
            // The refresh runs after super, so the complications show the state the message just
            // produced, whatever the message was.
            super.handleMessage(msg);
            ComplicationService.updateComplications(WearRecordService.this.getApplicationContext());
        }

        @Override
        protected void startRecord(boolean recording) {
            super.startRecord(recording);
        }

        @Override
        protected void pauseRecord() {
            super.pauseRecord();
        }

        @Override
        protected void stopRecord(boolean save) {
            super.stopRecord(save);
            // The base stop runs first, and only then is the recorder released and the
            // stop-service action queued.
            WearRecordService.stopService(WearRecordService.this.getBaseContext());
        }
    }

    @Override
    protected void updateNotification() {
        // This update hook refreshes the pause and stop complications, and buildNotification
        // returns null.
        ComplicationService.updateComplications(getBaseContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.debug("WearRecordService onCreate");
    }

    @Override
    public void onDestroy() {
        LogUtil.debug("WearRecordService onDestroy");
        super.onDestroy();
    }

}
