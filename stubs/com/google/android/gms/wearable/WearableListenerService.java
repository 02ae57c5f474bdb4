package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import java.util.List;

/**
 * Stand-in for Google Play services' WearableListenerService (play-services-wearable). The
 * in-process {@link DataApi} starts it (startService, action
 * com.google.android.gms.wearable.DATA_CHANGED) when an item it listens for changes; it then gets
 * onDataChanged on its own background thread, as from Play services, and stops once no later start
 * is pending.
 */
public abstract class WearableListenerService extends Service implements DataApi.DataListener {
    private HandlerThread thread;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("WearableListenerService");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final List<DataEvent> events = DataApi.takePending(getClass().getName());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!events.isEmpty()) {
                    onDataChanged(new DataEventBuffer(events));
                }
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    @Override
    public void onDestroy() {
        thread.quitSafely();
        super.onDestroy();
    }
}
