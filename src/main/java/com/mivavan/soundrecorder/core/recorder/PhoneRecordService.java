/*
 * Runs the phone's recording as a foreground service. onCreate creates the "recording" channel and
 * posts notification 100, whose title, time, icon and actions come from saved preferences when set
 * and from PhoneRecorder otherwise. Static helpers start the service with an action string. The
 * handler relays each handled message to the watch listener, and after a stop it uploads pending
 * files when cloud sync is enabled. A Google API client connected in onCreate sends record state
 * to a watch as a "/wear" data item, and pushState skips any action equal to the last one sent.
 */
package com.mivavan.soundrecorder.core.recorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.mivavan.soundrecorder.AutoSave;
import com.mivavan.soundrecorder.Settings;
import com.mivavan.soundrecorder.cloud.googleDrive.GoogleDriveService;
import com.mivavan.soundrecorder.ui.MainActivity;
import com.mivavan.soundrecorder.util.LocaleUtil;
import com.mivavan.soundrecorder.util.LogUtil;
import com.mivavan.soundrecorder.util.NotificationUtil;
import com.mivavan.soundrecorder.util.PrefUtils;
import com.mivavan.soundrecorder.util.StringUtil;
import com.mivavan.soundrecorder.util.ThemeUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.hootapps.soundrecorder.R;

public class PhoneRecordService extends RecordService {
    WearListener wearListener = new WearListener();
    /**
     * Last action sent to the watch. It is static, so it outlives the service instance; pushState
     * compares against it to drop repeats, and onWearDestroy resets it to null.
     */
    public static String lastWearAction;
    /**
     * Built and connected in onWearCreate; pushState sends nothing while it is null or not yet
     * connected.
     */
    private GoogleApiClient mGoogleApiClient;
    private WearConnectionCallbacks mWearCallback;

    /**
     * The action string is what start and the notification's PendingIntents deliver to the
     * service.
     */
    public static Intent getIntent(Context context, String action) {
        Intent intent = new Intent(context, PhoneRecordService.class);
        intent.setAction(action);
        return intent;
    }

    /**
     * addApiIfAvailable lets the client build even where the Wearable API is absent. The data
     * listener is attached only once the connection succeeds, in
     * WearConnectionCallbacks.onConnected.
     */
    private void onWearCreate() {
        LogUtil.debug();
        mWearCallback = new WearConnectionCallbacks();
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks(mWearCallback);
        builder.addOnConnectionFailedListener(mWearCallback);
        builder.addApiIfAvailable(Wearable.API);
        mGoogleApiClient = builder.build();
        mGoogleApiClient.connect();
    }

    private void onWearDestroy() {
        // Clearing the last action means a later service instance pushes its first state even if
        // it equals the one sent before.
        lastWearAction = null;
        if (wearListener != null) {
            Wearable.DataApi.removeListener(mGoogleApiClient, wearListener);
        }
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Sends nothing when the client is not connected, when action is null, or when it matches
     * lastWearAction. Otherwise lastWearAction is updated before the put, so a put that fails is
     * not repeated for the same action.
     */
    private void pushState(String type, String action, String fileName, long recordTime) {
        LogUtil.debug(type, action);
        if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
            return;
        }

        if (action == null) return; //wrong state

        if (action.equals(lastWearAction)) return; //same state
        lastWearAction = action;

        LogUtil.e("Push state %s %s %s", action, recordTime, fileName);

        final PutDataMapRequest request = PutDataMapRequest.create("/wear");


        DataMap dataMap = request.getDataMap();
        dataMap.putString("com.hootapps.recordr.TYPE", type);
        dataMap.putString("com.hootapps.recordr.RECORD_ACTION", action);
        dataMap.putString("com.hootapps.recordr.RECORD_FILE_NAME", fileName);
        dataMap.putLong("com.hootapps.recordr.RECORD_TIME", recordTime);
        PutDataRequest dataRequest = request.asPutDataRequest();
        // setUrgent asks the Data Layer to deliver the item right away instead of on its normal
        // sync schedule.
        dataRequest.setUrgent();

        // The result is only logged either way.
        Wearable.DataApi.putDataItem(mGoogleApiClient, dataRequest).setResultCallback(new ResultCallback<DataApi.DataItemResult>() {

            @Override
            public void onResult(DataApi.DataItemResult result) {
                if (result.getStatus().isSuccess()) {
                    LogUtil.e("   success");
                } else {
                    LogUtil.e("   failed");
                }
            }
        });
    }

    /**
     * Only a demo recorder is released here. The sound wave is reset in every case, and the stop
     * action then reaches the service through start.
     */
    public static void releaseRecord(Context context) {
        Recorder recorder = PhoneRecorder.getInstance(context);
        if (recorder.isDemo()) {
            recorder.release();
        }
        PhoneSoundWave.get(context).reset(context);

        start(context, "ACTION_RECORD_STOP_SERVICE");
    }

    /**
     * Mirrors setActions for the watch: pause while STATUS_APPLYING, start otherwise, then save.
     * It uses the same request codes and intents as the phone's actions, so a watch tap sends the
     * same service action.
     */
    private void setWearActions(NotificationCompat.WearableExtender wearableOption) {
        // The saved status, stored as an enum name, wins over the recorder's live status. valueOf
        // throws if the stored text is not a Status name.
        Recorder.Status status = PrefUtils.isSet(this, R.string.pref_record_status) ?
                Recorder.Status.valueOf(PrefUtils.getString(this, R.string.pref_record_status, Recorder.Status.STATUS_RECORD_PAUSED.name())) :
                getRecorder(this).getStatus();

        NotificationCompat.Action.Builder actionBuilder;
        if (status == Recorder.Status.STATUS_APPLYING) {
            PendingIntent pauseIntent = PendingIntent
                    .getService(this, 103,
                            getIntent(this, "ACTION_RECORD_PAUSE"), 0);
            actionBuilder = new NotificationCompat.Action.Builder(R.drawable.ic_notification_pause, getString(R.string.pause),
                    pauseIntent);
        } else {
            PendingIntent startIntent = PendingIntent
                    .getService(this, 104,
                            getIntent(this, "ACTION_RECORD_APPLY"), 0);
            actionBuilder = new NotificationCompat.Action.Builder(R.drawable.ic_notification_micro, getString(R.string.start),
                    startIntent);
        }
        wearableOption.addAction(actionBuilder.build());

        PendingIntent saveIntent = PendingIntent
                .getService(this, 102,
                        getIntent(this, "ACTION_RECORD_SAVE"), 0);
        actionBuilder = new NotificationCompat.Action.Builder(R.drawable.ic_notification_done, getString(R.string.save),
                saveIntent);
        wearableOption.addAction(actionBuilder.build());
    }

    /**
     * Notification 105 opens AutoSave with case 1 and the file path. Its delete intent broadcasts
     * ACTION_CLEAR_LOW_BATTERY_SAVE_NOTIFICATION, and FLAG_CANCEL_CURRENT replaces any earlier
     * pending broadcast of that kind.
     */
    public static void showAutoSaveOnLowBatteryNotification(Context context, String fileName) {
        PendingIntent clearIntent = PendingIntent.getBroadcast(context, 105,
                new Intent("ACTION_CLEAR_LOW_BATTERY_SAVE_NOTIFICATION"), PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(context.getString(R.string.low_battery_auto_save));
        builder.setContentText(context.getString(R.string.low_battery_save_message, fileName));
        builder.setAutoCancel(true);
        builder.setChannelId("recording");
        builder.setDeleteIntent(clearIntent);
        builder.setContentIntent(PendingIntent.getActivity(context, 105, new Intent(context, AutoSave.class)
                .putExtra("case", 1).putExtra("EXTRA_FILE_PATH", fileName), PendingIntent.FLAG_UPDATE_CURRENT));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(105, builder.build());
    }

    /**
     * Same shape as the low-battery notice, but with id 106, case 2 and no delete intent.
     * FLAG_UPDATE_CURRENT writes the newest file path into an existing pending intent.
     */
    public static void showAutoSaveOnLowStorageNotification(Context context, String fileName) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(context.getString(R.string.low_storage_auto_save));
        builder.setContentText(context.getString(R.string.low_storage_save_message, fileName));
        builder.setChannelId("recording");
        builder.setAutoCancel(true);
        builder.setContentIntent(PendingIntent.getActivity(context, 106, new Intent(context, AutoSave.class)
                .putExtra("case", 2).putExtra("EXTRA_FILE_PATH", fileName), PendingIntent.FLAG_UPDATE_CURRENT));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(106, builder.build());
    }

    public static void start(Context context, String action) {
        LogUtil.d("start action %s", action);
        // startForegroundService obliges the service to call startForeground soon after it starts,
        // which onCreate does with notification 100.
        ContextCompat.startForegroundService(context, getIntent(context, action));
    }

    @Override
    protected Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        // Values saved in preferences take precedence over the recorder's own file name and
        // recorded time.
        String fileName = PrefUtils.isSet(this, R.string.pref_record_file_name) ?
                PrefUtils.getString(this, R.string.pref_record_file_name, "") :
                getRecorder(this).getOutputFileName();
        long recordedTime = PrefUtils.isSet(this, R.string.pref_record_time) ?
                PrefUtils.getLong(this, R.string.pref_record_time, 0L) : getRecorder(this).getRecordedTime();

        builder.setContentTitle(fileName);
        builder.setChannelId("recording");
        builder.setContentText(StringUtil.secondToTimeString(this, recordedTime));
        builder.setSmallIcon(R.mipmap.ic_launcher);

        NotificationCompat.WearableExtender wearableOption = new NotificationCompat.WearableExtender();
        // setActions runs after setSmallIcon and replaces the launcher icon with the microphone on
        // or off icon.
        setActions(builder);
        setWearActions(wearableOption);

        builder.extend(wearableOption);

        if (Settings.isHideRecordingNotification(this)) {
            builder.setPriority(Notification.PRIORITY_MIN);
        }

        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK opens MainActivity in a fresh task, dropping any
        // activities stacked on it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));

        // Uses the base class's notificationTime as the timestamp instead of the time of this
        // rebuild.
        builder.setWhen(notificationTime);
        return builder.build();
    }

    @Override
    protected ServiceHandler createServiceHandler() {
        // The handler runs on mServiceLooper and holds the application context, not the service.
        return new PhoneServiceHandler(mServiceLooper, getApplicationContext());
    }

    @Override
    protected Recorder getRecorder(Context context) {
        return PhoneRecorder.getInstance(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel has to exist before startForeground, because the notification is posted on
        // the "recording" channel.
        NotificationUtil.createRecordingChannel(this);

        // Called right after creation so the startForegroundService requirement is met before the
        // slower setup below.
        startForeground(100, buildNotification());
        LocaleUtil.setLocale(this);
        setTheme(ThemeUtil.getThemeId(this));

        onWearCreate();
        LogUtil.e("PhoneRecordService.onCreate()");
    }

    @Override
    public void onDestroy() {
        LogUtil.e("PhoneRecordService onDestroy()");
        // Removes the foreground notification, then disconnects from the watch before the base
        // teardown.
        stopForeground(true);
        onWearDestroy();
        super.onDestroy();
    }

    /**
     * Sends the state of the current record to the wear device.
     */
    @Override
    protected void pushRecordState(String recordAction, String recordFileName, long recordTime) {
        pushState("com.hootapps.recordr.RECORD", recordAction, recordFileName, recordTime);
    }

    @Override
    protected void saveOnLowBattery() {
        // A low-battery save goes through the same ACTION_RECORD_SAVE path as the notification's
        // save button.
        start(getBaseContext(), "ACTION_RECORD_SAVE");
    }

    /**
     * Adds pause and the "on" microphone icon while STATUS_APPLYING, otherwise start and the "off"
     * icon, and then always save. Each action keeps its own request code: 103 pause, 104 start,
     * 102 save.
     */
    void setActions(NotificationCompat.Builder builder) {
        Recorder.Status status = PrefUtils.isSet(this, R.string.pref_record_status) ?
                Recorder.Status.valueOf(PrefUtils.getString(this, R.string.pref_record_status, Recorder.Status.STATUS_RECORD_PAUSED.name())) :
                getRecorder(this).getStatus();
        int smallIcon = R.drawable.ic_micro_normal_off;

        if (status == Recorder.Status.STATUS_APPLYING) {
            PendingIntent pauseIntent = PendingIntent
                    .getService(this, 103,
                            getIntent(this, "ACTION_RECORD_PAUSE"), 0);
            builder.addAction(R.drawable.ic_notification_pause, getString(R.string.pause), pauseIntent);
            smallIcon = R.drawable.ic_micro_normal_on;
        } else {
            PendingIntent startIntent = PendingIntent
                    .getService(this, 104,
                            getIntent(this, "ACTION_RECORD_APPLY"), 0);
            builder.addAction(R.drawable.ic_notification_micro, getString(R.string.start), startIntent);
        }

        builder.setSmallIcon(smallIcon);
        PendingIntent saveIntent = PendingIntent
                .getService(this, 102,
                        getIntent(this, "ACTION_RECORD_SAVE"), 0);
        builder.addAction(R.drawable.ic_notification_done, getString(R.string.save), saveIntent);
    }

    @Override
    protected void updateNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (buildNotification() != null) {
            // Posting again under id 100 replaces the foreground notification in place.
            notificationManager.notify(100, buildNotification());
        }
    }

    class PhoneServiceHandler extends ServiceHandler {

        public PhoneServiceHandler(Looper looper, Context context) {
            super(looper, context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs after the base handler, so the watch sees the state that message produced.
            RecorderWearListener.onRecordStateChanged(mContext);
        }

        @Override
        protected void stopRecord(boolean save) {
            super.stopRecord(save);

            // Pending uploads begin only after the base stop has finished, and only when cloud
            // sync is enabled.
            if (Settings.enableCloud(mContext))
                GoogleDriveService.uploadPending(mContext);
        }
    }

    /**
     * Failure and suspension are only logged. Only onConnected acts, by attaching wearListener to
     * the Data Layer.
     */
    class WearConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            LogUtil.enter();
        }

        @Override
        public void onConnectionSuspended(int cause) {
            LogUtil.enter();
        }

        @Override
        public void onConnected(Bundle bundle) {
            LogUtil.enter();
            Wearable.DataApi.addListener(mGoogleApiClient, wearListener);
        }


    }

    class WearListener implements DataApi.DataListener {

        @Override
        public void onDataChanged(DataEventBuffer dataEvents) {

        }
    }
}
