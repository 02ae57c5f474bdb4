/*
 * Runs audio playback as a foreground service that is driven by intents: static helpers such as
 * startPlayback, pausePlayback and seekTo build an intent with an action and extras and send it
 * with startService. onStartCommand refreshes the notification directly for
 * ACTION_UPDATE_NOTIFICATION. It queues every other intent to ServiceHandler, which runs on a
 * background HandlerThread and forwards the action to the shared Playback singleton. Start, stop
 * and complete also update AudioManager's playing audio, and stop, complete or a failed start end
 * the foreground state and stop the service. The notification's buttons send pause, resume and
 * stop intents back to this service.
 */
package com.mivavan.soundrecorder.playback;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v7.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.mivavan.soundrecorder.model.Audio;
import com.mivavan.soundrecorder.model.AudioManager;
import com.mivavan.soundrecorder.settings.Settings;
import com.mivavan.soundrecorder.ui.MainActivity;
import com.mivavan.soundrecorder.util.FileUtil;
import com.mivavan.soundrecorder.util.LocaleUtil;
import com.mivavan.soundrecorder.util.LogUtil;
import com.mivavan.soundrecorder.util.StringUtil;
import com.hootapps.soundrecorder.R;

import java.io.File;

public class PlaybackService extends Service {
    /**
     * Used for both startForeground and notify, so each update replaces the foreground
     * notification instead of adding another.
     */
    private static int NOTIFICATION_ID = 200;


    /*
    ==========================Definitions================*/
    public static final String ACTION_UPDATE_NOTIFICATION = "ACTION_PLAYBACK_UPDATE_NOTIFICATION";
    /**
     * These strings serve both as intent actions handled by ServiceHandler and as the action of
     * Bus events posted by Playback.
     */
    public static final String ACTION_PLAYBACK_START = "ACTION_PLAYBACK_START";
    public static final String ACTION_PLAYBACK_PAUSE = "ACTION_PLAYBACK_PAUSE";
    public static final String ACTION_PLAYBACK_COMPLETE = "ACTION_PLAYBACK_COMPLETE";
    public static final String ACTION_PLAYBACK_RESUME = "ACTION_PLAYBACK_RESUME";
    public static final String ACTION_PLAYBACK_STOP = "ACTION_PLAYBACK_STOP";
    public static final String ACTION_UPDATE = "ACTION_UPDATE";
    public static final String ACTION_SEEK = "ACTION_SEEK";
    public static final String EXTRA_POSITION = "EXTRA_POSITION";
    public static final String EXTRA_FILE_PATH = "EXTRA_FILE_PATH";
    /*
    ==============================End definitions========*/

    private ServiceHandler mServiceHandler;
    /**
     * Looper of the background command thread, which onDestroy quits.
     */
    Looper mServiceLooper;

    /**
     * Builds an explicit intent aimed at this service and copies extras in only when they are
     * given.
     */
    public static Intent getIntent(Context context, String action, Bundle extra) {
        final Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(action);
        if (extra != null) {
            intent.putExtras(extra);
        }

        return intent;
    }

    public static Intent getPauseIntent(Context mContext) {
        return getIntent(mContext, ACTION_PLAYBACK_PAUSE, null);
    }

    /**
     * The position goes into EXTRA_POSITION, where -1 tells Playback.resume to continue without
     * seeking.
     */
    public static Intent getResumeIntent(Context mContext, int position) {
        Bundle data = new Bundle();
        data.putInt(EXTRA_POSITION, position);
        return getIntent(mContext, ACTION_PLAYBACK_RESUME, data);
    }

    public static Intent getStopIntent(Context mContext) {
        return getIntent(mContext, ACTION_PLAYBACK_STOP, null);
    }

    public static void pausePlayback(Context mContext) {
        mContext.startService(getPauseIntent(mContext));
    }

    public static void resumePlayback(Context mContext, int position) {
        mContext.startService(getResumeIntent(mContext, position));
    }

    public static void seekTo(Context mContext, int position) {
        Bundle data = new Bundle();
        data.putInt(EXTRA_POSITION, position);
        start(mContext, ACTION_SEEK, data);
    }

    public static void start(Context context, String action, Bundle extra) {
        context.startService(getIntent(context, action, extra));
    }

    /**
     * Plays in-app through this service unless the external-player setting is on or the path ends
     * in "mp4". Otherwise it opens the file with an ACTION_VIEW intent meant for another app.
     */
    public static void startPlayback(Context context, String filePath, int position) {
        if (!Settings.isExternalPlayer(context) && !filePath.endsWith("mp4")) {
            Bundle data = new Bundle();
            data.putString(EXTRA_FILE_PATH, filePath);
            data.putInt(EXTRA_POSITION, position);
            start(context, ACTION_PLAYBACK_START, data);
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            File audioFile = new File(filePath);
            String mimeType = FileUtil.guestAudioMimetype(audioFile.getName());
            // Falls back to a wildcard audio type when no type is found for the file name.
            if (mimeType == null) {
                mimeType = "audio/*";
            }

            intent.setDataAndType(Uri.fromFile(audioFile), mimeType);
            LogUtil.debug(Uri.fromFile(audioFile), mimeType);

            // If no app handles the intent, a new ActivityNotFoundException with a fixed message
            // is thrown to the caller.
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                throw new ActivityNotFoundException("No handled app");
            }
        }
    }

    public static void stopPlayback(Context mContext) {
        mContext.startService(getStopIntent(mContext));
    }

    /**
     * Builds the notification from the current Playback state. It holds the button visibility and
     * file name, a progress bar whose maximum is the duration and whose progress is the position,
     * and elapsed and total length text when AudioManager reports a playing audio.
     */
    private Notification buildNotification() {
        final Context context = getApplicationContext();
        Playback playback = Playback.getInstance(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.playback_notification);
        updateViews(context, views);
        // Distinct request codes 201 to 203 keep the three button PendingIntents separate.
        views.setOnClickPendingIntent(R.id.playback_pause, PendingIntent.getService(context, 201, getPauseIntent(context), 0));
        // Resume passes -1 so the player continues from where it paused.
        views.setOnClickPendingIntent(R.id.playback_play, PendingIntent.getService(context, 202, getResumeIntent(context, -1), 0));
        views.setOnClickPendingIntent(R.id.playback_stop, PendingIntent.getService(context, 203, getStopIntent(context), 0));
        views.setProgressBar(R.id.playback_pb, playback.getDuration(), playback.getPosition(), false);

        Audio playing = AudioManager.getInstance(getApplicationContext()).getPlaying();
        if (playing != null) {
            // The position is in milliseconds and is divided by 1000 for the time string; with
            // integer division, 61500 ms shows as 61 seconds.
            views.setTextViewText(R.id.playback_time_tv, StringUtil.secondToTimeString(getApplicationContext(), playback.getPosition() / 1000));
            views.setTextViewText(R.id.playback_length_tv, playing.getLength(getApplicationContext()));
        }
        builder.setSmallIcon(R.drawable.ic_play).setContent(views);

        // Tapping the notification opens MainActivity in a fresh task, clearing any existing one.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        builder.setContentIntent(pendingIntent);

        builder.setWhen(2L);

        return builder.build();
    }

    /**
     * Skipped while idle so a stopped session does not post its notification again.
     */
    private void updateNotification() {
        Context context = getApplicationContext();
        if (!Playback.getInstance(context).isIdle()) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    /**
     * Shows play when not playing and pause when playing, so exactly one of the two buttons is
     * visible. The name view shows the file's name, or is hidden when no path is set.
     */
    private static void updateViews(Context context, RemoteViews views) {
        Playback playback = Playback.getInstance(context);
        views.setViewVisibility(R.id.playback_play, playback.isPlaying() ? View.INVISIBLE : View.VISIBLE);
        views.setViewVisibility(R.id.playback_pause, playback.isPlaying() ? View.VISIBLE : View.INVISIBLE);
        if (playback.getFilePath() != null) {
            views.setViewVisibility(R.id.playback_name_tv, View.VISIBLE);
            views.setTextViewText(R.id.playback_name_tv, new File(playback.getFilePath()).getName());
        } else {
            views.setViewVisibility(R.id.playback_name_tv, View.INVISIBLE);
        }


    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LocaleUtil.setLocale(this);
        LogUtil.i("Create playback service");

        // Commands run on this background thread so preparing the MediaPlayer and the other
        // Playback calls stay off the main thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(this, mServiceLooper, getApplicationContext());

        // Goes foreground as soon as it is created, with a notification built from the current
        // Playback state.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public void onDestroy() {
        LogUtil.i("Destroy playback service");
        // The command thread ends with the service.
        mServiceLooper.quit();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_UPDATE_NOTIFICATION.equals(intent.getAction())) {
                updateNotification();
            } else {
                Message msg = mServiceHandler.obtainMessage();
                msg.obj = intent;
                // Carried so that stopSelf(startId) stops the service only if no later command has
                // arrived.
                msg.arg1 = startId;
                mServiceHandler.sendMessage(msg);
            }
        }
        return START_STICKY;
    }

  /*=================================Inner classes=========================================*/

    static class ServiceHandler extends Handler {
        /**
         * Kept so the handler thread can call stopForeground and stopSelf.
         */
        private final PlaybackService service;
        private Playback mPlayback;
        private Context mContext;

        public ServiceHandler(PlaybackService service, Looper looper, Context context) {
            super(looper);
            this.service = service;
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            mPlayback = Playback.getInstance(mContext);

            Intent intent = (Intent) msg.obj;
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            if (ACTION_PLAYBACK_START.equals(action)) {
                String filePath = bundle.getString(EXTRA_FILE_PATH);
                int position = bundle.getInt(EXTRA_POSITION);
                // On success the file is recorded as the playing audio; on failure the service
                // leaves the foreground and stops itself.
                if (mPlayback.play(filePath, position)) {
                    AudioManager.getInstance(mContext).setPlayingAudio(filePath);
                } else {
                    service.stopForeground(true);
                    service.stopSelf(msg.arg1);
                }

            } else if (ACTION_PLAYBACK_STOP.equals(action)) {
                // Stop clears the playing audio and ends the service whether or not anything was
                // playing.
                mPlayback.stop();
                AudioManager.getInstance(mContext).setPlayingAudio(null);
                service.stopForeground(true);
                service.stopSelf(msg.arg1);
            } else if (ACTION_PLAYBACK_PAUSE.equals(action)) {
                mPlayback.pause();
            } else if (ACTION_PLAYBACK_RESUME.equals(action)) {
                int position = bundle.getInt(EXTRA_POSITION);
                mPlayback.resume(position);

            } else if (ACTION_SEEK.equals(action)) {
                int position = bundle.getInt(EXTRA_POSITION);
                mPlayback.seekTo(position, null);

            } else if (ACTION_PLAYBACK_COMPLETE.equals(action)) {
                // Completion clears the playing audio and stops the service without calling into
                // Playback.
                AudioManager.getInstance(mContext).setPlayingAudio(null);
                service.stopForeground(true);
                service.stopSelf(msg.arg1);
            }
        }
    }

    /**
     * Event object posted through EventBusUtil, whose action holds one of the ACTION_ strings
     * above.
     */
    public static class Bus {
        public String action;

        public Bus(String action) {
            this.action = action;
        }
    }
}
