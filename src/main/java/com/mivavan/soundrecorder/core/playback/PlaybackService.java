/*
 * Runs playback commands inside a foreground service. onStartCommand hands each Intent to a
 * handler on a background HandlerThread, which calls the shared Playback instance in arrival order
 * and keeps AudioManager's playing audio in step. Notification updates are the one action handled
 * at once on the calling thread, and only while the session is not idle. Subclasses supply the
 * notification through buildNotification, which is shown under id 200 both when the service enters
 * the foreground and on each update.
 */
package com.mivavan.soundrecorder.core.playback;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.mivavan.soundrecorder.Constant;
import com.mivavan.soundrecorder.core.model.AudioManager;
import com.mivavan.soundrecorder.util.LogUtil;

public abstract class PlaybackService extends Service implements Constant {
    /**
     * Bound to the thread created in onCreate, so queued commands run there one at a time.
     */
    private ServiceHandler mServiceHandler;

    Looper mServiceLooper;

    private void updateNotification() {
        if (!Playback.getInstance(getApplicationContext()).isIdle()) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(200, buildNotification());
        }
    }

    protected abstract Notification buildNotification();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.i("Create playback service");
        // A single low-priority thread handles commands in order and keeps blocking work, such as
        // MediaPlayer.prepare, off the main thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper, getApplicationContext());
        // The notification is built once to test for null and again for startForeground; if it is
        // null, the service never enters the foreground.
        if (buildNotification() != null)
            startForeground(200, buildNotification());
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
            if ("ACTION_PLAYBACK_UPDATE_NOTIFICATION".equals(intent.getAction())) {
                updateNotification();
            } else {
                Message msg = mServiceHandler.obtainMessage();
                msg.obj = intent;
                // The startId travels in arg1 so the handler can pass it to stopSelf.
                msg.arg1 = startId;
                mServiceHandler.sendMessage(msg);
            }
        }
        // START_STICKY lets the system restart the service after it is killed. The restart
        // delivers a null intent, which the check above ignores.
        return START_STICKY;
    }

    class ServiceHandler extends Handler {

        private Context mContext;

        private Playback mPlayback;

        public ServiceHandler(Looper looper, Context context) {
            super(looper);
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // Looked up on every message; getInstance returns the same object each time.
            mPlayback = Playback.getInstance(mContext);

            Intent intent = (Intent) msg.obj;
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            LogUtil.enter(action);
            // Branches that return keep the service running. Stop, completion and a failed start
            // fall through to stopForeground and stopSelf, which stops the service only when no
            // later command has arrived. Unknown actions return without stopping.
            if ("ACTION_PLAYBACK_START".equals(action)) {
                String filePath = bundle.getString("EXTRA_FILE_PATH");
                // getInt returns 0 when the extra is missing, so playback then starts from the
                // beginning.
                int position = bundle.getInt("EXTRA_POSITION");
                if (mPlayback.play(filePath, position)) {
                    // Only a successful start records the file as playing; a failed one falls
                    // through and stops the service.
                    AudioManager.getInstance(mContext).setPlayingAudio(filePath);
                    return;
                }

            } else if ("ACTION_PLAYBACK_STOP".equals(action)) {
                mPlayback.stop();
                AudioManager.getInstance(mContext).setPlayingAudio(null);

            } else if ("ACTION_PLAYBACK_PAUSE".equals(action)) {
                mPlayback.pause();
                return;

            } else if ("ACTION_PLAYBACK_RESUME".equals(action)) {
                int position = bundle.getInt("EXTRA_POSITION");
                mPlayback.resume(position);
                return;
            } else if ("ACTION_SEEK".equals(action)) {
                int position = bundle.getInt("EXTRA_POSITION");
                mPlayback.seekTo(position, null);
                return;

            } else if ("ACTION_PLAYBACK_COMPLETE".equals(action)) {
                AudioManager.getInstance(mContext).setPlayingAudio(null);

            } else {
                return;
            }


            stopForeground(true);
            stopSelf(msg.arg1);

        }
    }

    /**
     * Event payload that Playback posts through EventBusUtil. action holds one of the ACTION_
     * strings, such as ACTION_UPDATE for progress ticks or ACTION_PLAYBACK_COMPLETE at the end of
     * a clip.
     */
    public static class Bus {
        public String action;

        public Bus(String action) {
            this.action = action;
        }
    }
}
