/*
 * Turns action-string intents into recorder operations on a background thread while keeping a
 * notification in step with the recorder. onStartCommand handles the notification on the calling
 * thread first: it drops foreground, refreshes, or re-enters foreground with a new timestamp. It
 * then queues every action except the two notification-only ones to ServiceHandler. ServiceHandler
 * runs those actions one at a time against the shared Recorder singleton, posts a Bus event for
 * each outcome, and then tells RecorderWearListener the new state. The notification reads file
 * name, time and status from preferences when they are set and from Recorder otherwise, and its
 * buttons send pause, apply and save actions back to this service.
 */
package com.mivavan.soundrecorder.recorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;

import com.mivavan.soundrecorder.cloud.googleDrive.GoogleDriveService;
import com.mivavan.soundrecorder.model.ProfileManager;
import com.mivavan.soundrecorder.settings.Settings;
import com.mivavan.soundrecorder.ui.MainActivity;
import com.mivavan.soundrecorder.util.EventBusUtil;
import com.mivavan.soundrecorder.util.FileUtil;
import com.mivavan.soundrecorder.util.LocaleUtil;
import com.mivavan.soundrecorder.util.LogUtil;
import com.mivavan.soundrecorder.util.PrefUtils;
import com.mivavan.soundrecorder.util.StringUtil;
import com.mivavan.soundrecorder.util.ThemeUtil;
import com.hootapps.soundrecorder.R;

import java.io.File;

public class RecordService extends Service {

    private ServiceHandler mServiceHandler;
    Looper mServiceLooper;

    /**
     * The action string is the only thing onStartCommand and handleMessage route on; extras ride
     * along into the handler message.
     */
    public static Intent getIntent(Context context, String action) {
        Intent service = new Intent(context, RecordService.class);
        service.setAction(action);
        return service;
    }

    /**
     * Only a demo session is released here; any other state is left to the STOP_SERVICE action,
     * which passes through onStartCommand's foreground branch before the handler removes the
     * notification again.
     */
    public static void releaseRecord(Context context) {
        Recorder recorder = Recorder.getInstance(context);

        if (recorder.isDemo()) {
            recorder.release();
        }

        SoundWave.get(context).reset(context);

        start(context, "ACTION_RECORD_STOP_SERVICE");
    }

    /**
     * Mirrors setActions for the wearable extender, using the same request codes 102–104 so each
     * button resolves to the same PendingIntent in both places.
     */
    private void setWearActions(NotificationCompat.WearableExtender wear) {
        Recorder.Status status = Recorder.Status.STATUS_RECORD_PAUSED;

        if (PrefUtils.isSet(this, R.string.pref_record_status)) {
            // valueOf throws IllegalArgumentException if the stored string is not a Status name.
            String state = PrefUtils.getString(this, R.string.pref_record_status, status.name());
            status = Recorder.Status.valueOf(state);
        } else {
            status = Recorder.getInstance(this).getStatus();
        }

        // Only STATUS_APPLYING offers Pause; every other status offers Start, which sends
        // ACTION_RECORD_APPLY.
        if (status == Recorder.Status.STATUS_APPLYING) {
            PendingIntent intent = PendingIntent.getService(this, 103, getIntent(this, "ACTION_RECORD_PAUSE"), 0);
            NotificationCompat.Action.Builder action = new NotificationCompat.Action.Builder(R.drawable.ic_notification_pause, getString(R.string.pause), intent);
            wear.addAction(action.build());
        } else {
            PendingIntent intent = PendingIntent.getService(this, 104, getIntent(this, "ACTION_RECORD_APPLY"), 0);
            NotificationCompat.Action.Builder action = new NotificationCompat.Action.Builder(R.drawable.ic_notification_micro, getString(R.string.start), intent);
            wear.addAction(action.build());
        }

        PendingIntent intent = PendingIntent.getService(this, 102, getIntent(this, "ACTION_RECORD_SAVE"), 0);
        NotificationCompat.Action.Builder action = new NotificationCompat.Action.Builder(R.drawable.ic_notification_done, getString(R.string.save), intent);
        wear.addAction(action.build());
    }

    public static void start(Context context, String action) {
        context.startService(getIntent(context, action));
    }

    /**
     * stopForeground(true) removes the notification. stopForeground(false) detaches it from the
     * service, and showNotification re-posts it so it stays visible after the service stops.
     * Queued action messages all have what 0 because onStartCommand uses obtainMessage() with no
     * code.
     */
    private void stopService(boolean showNotification) {
        stopForeground(showNotification);
        // A command queued behind this one (a start or apply) keeps the service running for it.
        if (!mServiceHandler.hasMessages(0)) {
            stopSelf();
        }
        if (!showNotification) {
            showNotification();
        }
    }

    /**
     * Preference values win over live Recorder values for file name and time. For example, a
     * stored time of 65 is shown via secondToTimeString even if Recorder holds no session.
     */
    Notification buildNotification() {
        android.support.v7.app.NotificationCompat.Builder builder = new android.support.v7.app.NotificationCompat.Builder(this);

        String fileName = PrefUtils.isSet(this, R.string.pref_record_file_name) ?
                PrefUtils.getString(this, R.string.pref_record_file_name, "") :
                Recorder.getInstance(RecordService.this).getOutputFileName();

        long time = PrefUtils.isSet(this, R.string.pref_record_time) ?
                PrefUtils.getLong(this, R.string.pref_record_time, 0) :
                Recorder.getInstance(RecordService.this).getRecordedTime();
        builder.setContentTitle(fileName).setContentText(StringUtil.secondToTimeString(RecordService.this, time));

        NotificationCompat.WearableExtender wear = new NotificationCompat.WearableExtender();
        setActions(builder);
        setWearActions(wear);
        builder.extend(wear);

        // The hide-recording setting only lowers priority to PRIORITY_MIN; the notification is
        // still built and shown.
        if (Settings.isHideRecordingNotification(this)) {
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
        }

        // Tapping the notification opens MainActivity in a fresh task, clearing any existing one.
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, 0);
        builder.setContentIntent(pendingIntent);
        // notificationTime changes only when onStartCommand re-enters foreground, so later
        // refreshes through showNotification keep the same displayed time.
        builder.setWhen(notificationTime);
        return builder.build();
    }

    /**
     * stopForeground(true) removes the foreground notification, and cancel(100) also removes one
     * posted by showNotification under the same id outside foreground state.
     */
    void cancelNotification() {
        stopForeground(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(100);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LocaleUtil.setLocale(this);
        setTheme(ThemeUtil.getThemeId(this));
        LogUtil.e("RecordService.onCreate()");
        // All recorder actions run on this single background looper, so they execute strictly in
        // arrival order and never block the main thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper, getApplicationContext());
    }

    @Override
    public void onDestroy() {
        LogUtil.e("RecordService onDestroy()");
        // quit stops the looper without processing messages still queued, so pending actions are
        // dropped when the service is destroyed.
        mServiceLooper.quit();
        super.onDestroy();
    }


    /**
     * Timestamp shown by the notification; set each time a command takes the startForeground path.
     */
    private long notificationTime = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing, and START_NOT_STICKY keeps the system from restarting the
        // service after it is killed.
        if (intent != null) {
            String action = intent.getAction();
            // START and CLEAR_NOTIFICATION leave foreground and remove its notification before
            // anything is queued.
            if ("ACTION_RECORD_START".equals(action) || "ACTION_RECORD_CLEAR_NOTIFICATION".equals(action)) {
                stopForeground(true);
            } else if ("ACTION_RECORD_UPDATE_NOTIFICATION".equals(action)) {
                updateNotification();
            } else {
                // Every other action enters foreground with a fresh timestamp before the handler
                // runs it, so the service is foreground while its work waits in the queue.
                notificationTime = System.currentTimeMillis();
                startForeground(100, buildNotification());
            }

            // The two notification-only actions never reach the handler; all others carry the
            // action in obj and the intent extras as data.
            if(!"ACTION_RECORD_UPDATE_NOTIFICATION".equals(action) && !"ACTION_RECORD_CLEAR_NOTIFICATION".equals(action)) {
                Message msg = mServiceHandler.obtainMessage();
                msg.obj = action;
                msg.setData(intent.getExtras());
                mServiceHandler.sendMessage(msg);
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Same status lookup as setWearActions; it also sets the small icon, on while applying and off
     * otherwise.
     */
    void setActions(android.support.v7.app.NotificationCompat.Builder builder) {
        Recorder.Status status = Recorder.Status.STATUS_RECORD_PAUSED;

        if (PrefUtils.isSet(this, R.string.pref_record_status)) {
            String state = PrefUtils.getString(this, R.string.pref_record_status, status.name());
            status = Recorder.Status.valueOf(state);
        } else {
            status = Recorder.getInstance(this).getStatus();
        }

        if (status == Recorder.Status.STATUS_APPLYING) {
            PendingIntent intent = PendingIntent.getService(this, 103, getIntent(this, "ACTION_RECORD_PAUSE"), 0);
            builder.addAction(R.drawable.ic_notification_pause, getString(R.string.pause), intent);
            builder.setSmallIcon(R.drawable.ic_micro_normal_on);
        } else {
            PendingIntent intent = PendingIntent.getService(this, 104, getIntent(this, "ACTION_RECORD_APPLY"), 0);
            builder.addAction(R.drawable.ic_notification_micro, getString(R.string.start), intent);
            builder.setSmallIcon(R.drawable.ic_micro_normal_off);
        }

        PendingIntent intent = PendingIntent.getService(this, 102, getIntent(this, "ACTION_RECORD_SAVE"), 0);
        builder.addAction(R.drawable.ic_notification_done, getString(R.string.save), intent);
    }

    /**
     * Posts under id 100, the same id as the foreground notification, so it replaces that
     * notification instead of adding a second one.
     */
    void showNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(100, buildNotification());
    }

    /**
     * Idle, demo and calibrate states get no refresh, so an UPDATE_NOTIFICATION in those states
     * changes nothing.
     */
    void updateNotification() {
        if (!Recorder.getInstance(getApplicationContext()).isIdleOrDemo() &&
                !Recorder.getInstance(getApplicationContext()).isCalibrateMode()) {
            showNotification();
        }
    }

    /**
     * Event payload posted through EventBusUtil, carrying the action string that names what just
     * happened.
     */
    public static class Bus {
        public String action;

        public Bus(String action) {
            this.action = action;
        }
    }

    /**
     * Runs on the service's HandlerThread, and each helper reads the Recorder singleton fresh on
     * every call rather than holding it.
     */
    private class ServiceHandler extends Handler {
        private Context mContext;

        public ServiceHandler(Looper looper, Context context) {
            super(looper);
            mContext = context;
        }

        /**
         * Pausing drops foreground through cancelNotification and re-posts a plain notification,
         * so the paused state shows Start and the off icon.
         */
        private void pauseRecord() {
            if (Recorder.getInstance(mContext) != null && Recorder.getInstance(mContext).isApplying()) {
                LogUtil.i("Pause recording");
                Recorder.getInstance(mContext).pause();
                EventBusUtil.post(new Bus("ACTION_RECORD_PAUSE"),mContext);
                RecordService.this.cancelNotification();
                RecordService.this.showNotification();
            }
        }

        /**
         * Calibration starts only from idle and starts without applying; any other state just
         * logs.
         */
        private void startCalibrate() {
            if (Recorder.getInstance(mContext).isIdle()) {
                RecordService.this.cancelNotification();
                Recorder.getInstance(mContext).reset(true); // set to calibrate
                boolean res = Recorder.getInstance(mContext).start(false);
                if (res) EventBusUtil.post(new Bus("ACTION_RECORD_START_CALIBRATE"),mContext);
            } else {
                LogUtil.e("Must stop record before starting calibrate");
            }
        }

        /**
         * The branches are checked in order: idle starts a new session, demo plus apply switches
         * to applying, applying without apply falls back to demo, and paused resumes. Other
         * combinations, such as applying plus apply, change nothing.
         */
        private void startRecord(boolean isApply) {
            if (Recorder.getInstance(mContext).isIdle()) {
                LogUtil.i("Start new record session, apply %s", isApply);
                File file = FileUtil.generateRecordFile(RecordService.this.getApplicationContext());
                String fileName = file.getAbsolutePath();
                // reset(false) returns the recorder to non-calibrate mode before the generated
                // file path and stored values are applied.
                Recorder.getInstance(mContext).reset(false).toFile(fileName).restoreValues();
                boolean res = Recorder.getInstance(mContext).start(isApply);
                if (res) {
                    // Status comes from restoreStatus unless this is an apply, which forces
                    // STATUS_APPLYING.
                    Recorder.getInstance(mContext).restoreStatus();
                    if (isApply) {
                        Recorder.getInstance(mContext).setStatus(Recorder.Status.STATUS_APPLYING);
                    }
                    EventBusUtil.post(new Bus(isApply ? "ACTION_RECORD_APPLY" : "ACTION_RECORD_START"),mContext);
                } else {
                    // A failed start removes the notification that onStartCommand had raised for
                    // this command.
                    RecordService.this.cancelNotification();
                }
            } else if (Recorder.getInstance(mContext).isDemo() && isApply) {
                LogUtil.i("Apply record");
                // With an unchanged profile the running capture is kept and only the timer and
                // status change; otherwise the recorder is released and restarted into the same
                // file path.
                if (Recorder.getInstance(mContext).isSameConfig(ProfileManager.get(mContext).getSelected())) { // not change config, no need reset
                    Recorder.getInstance(mContext).resetTime();
                    Recorder.getInstance(mContext).setStatus(Recorder.Status.STATUS_APPLYING);
                } else {
                    String oldFilePath = Recorder.getInstance(mContext).getOutputFile();
                    Recorder.getInstance(mContext).release();
                    if (!Recorder.getInstance(mContext).reset(false).toFile(oldFilePath).start(true)) {
                        // start posted its error and left the recorder idle: no apply follows, and
                        // the foreground notification goes as after a failed new session.
                        RecordService.this.cancelNotification();
                        return;
                    }
                }
                EventBusUtil.post(new Bus("ACTION_RECORD_APPLY"),mContext);
            } else if (Recorder.getInstance(mContext).isApplying() && !isApply) {
                LogUtil.i("UnApply record");
                Recorder.getInstance(mContext).setStatus(Recorder.Status.STATUS_DEMO);
                EventBusUtil.post(new Bus("ACTION_RECORD_START"),mContext);
            } else if (Recorder.getInstance(mContext).isPaused()) {
                LogUtil.i("Resume record");
                Recorder.getInstance(mContext).resume();
                EventBusUtil.post(new Bus("ACTION_RECORD_START"),mContext);
            }
        }

        /**
         * ACTION_STOPPING goes out before the recorder stops so listeners see that a stop is in
         * progress. Unlike stopRecord, this also releases the recorder.
         */
        private void stopCalibrate() {
            EventBusUtil.post(new Bus("ACTION_STOPPING"),mContext);

            if (Recorder.getInstance(mContext) != null && !Recorder.getInstance(mContext).isIdle()) {
                Recorder.getInstance(mContext).stop(true);
                Recorder.getInstance(mContext).release();
            }
            EventBusUtil.post(new Bus("ACTION_RECORD_STOP_CALIBRATE"),mContext);
            RecordService.this.stopService(true);
        }

        /**
         * The screen lock is cleared whether saving or discarding, and the service then stops with
         * its notification removed.
         */
        private void stopRecord(boolean isSaving) {
            LogUtil.i("Stop recording");
            EventBusUtil.post(new Bus("ACTION_STOPPING"),mContext);

            if (Recorder.getInstance(mContext) != null && !Recorder.getInstance(mContext).isIdle())
                Recorder.getInstance(mContext).stop(isSaving);

            // unlock screen
            Settings.setScreenLock(mContext, false);
            if (isSaving) {
                EventBusUtil.post(new Bus("ACTION_RECORD_SAVE"),mContext);

                // When cloud sync is enabled, saving also triggers
                // GoogleDriveService.uploadPending.
                if (Settings.enableCloud(mContext)) {
                    // auto upload after
                    GoogleDriveService.uploadPending(mContext);
                }
            } else {
                EventBusUtil.post(new Bus("ACTION_RECORD_DISCARD"),mContext);
            }
            RecordService.this.stopService(true);
        }

        @Override
        public void handleMessage(Message msg) {
            // Dispatch runs for every queued message; even an unknown action still notifies the
            // wear listener afterwards.
            String action = (String) msg.obj;
            if ("ACTION_RECORD_START".equals(action)) {
                startRecord(false);
            } else if ("ACTION_RECORD_APPLY".equals(action)) {
                startRecord(true);
            } else if ("ACTION_RECORD_PAUSE".equals(action)) {
                pauseRecord();
            } else if ("ACTION_RECORD_SAVE".equals(action)) {
                stopRecord(true);
            } else if ("ACTION_RECORD_DISCARD".equals(action)) {
                stopRecord(false);
            } else if ("ACTION_RECORD_START_CALIBRATE".equals(action)) {
                startCalibrate();
            } else if ("ACTION_RECORD_STOP_CALIBRATE".equals(action)) {
                stopCalibrate();
            } else if ("ACTION_RECORD_STOP_SERVICE".equals(action)) {
                RecordService.this.stopService(true);
            } else if ("ACTION_SAVE_STATE_AND_RELEASE".equals(action)) {
                Recorder.getInstance(mContext).getSoundWave().saveStateAndRelease();
                Recorder.getInstance(mContext).saveState();
                Recorder.getInstance(mContext).release();
                RecordService.this.stopService(false);
            } else {
                LogUtil.e("Unknown action %s", action);
            }
            RecorderWearListener.onRecordStateChanged(mContext);
        }
    }
}
