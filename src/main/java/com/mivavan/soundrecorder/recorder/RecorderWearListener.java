/*
 * Bridges recorder state between the phone and connected wearables through the Wearable Data API.
 * Outbound, onRecordStateChanged, called after each RecordService action, maps Recorder state to
 * an action string and starts this service. onStartCommand then pushes that action with file name
 * and time as an urgent data item at /com.mivavan.soundrecorder/wear. Inbound, onDataChanged reads
 * actions from items at /com.mivavan.soundrecorder/mobile and forwards the ones valid for the
 * current state to RecordService. A connected-peer counter kept through Settings gates the
 * outbound path and stops this service when it falls below one.
 */
package com.mivavan.soundrecorder.recorder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mivavan.soundrecorder.settings.Settings;
import com.mivavan.soundrecorder.util.LogUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

public class RecorderWearListener extends WearableListenerService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private GoogleApiClient mGoogleApiClient;

    /**
     * Forwards only requests that fit the current state: apply unless already applying, save or
     * discard while applying or paused, and pause while applying. Any other action, including
     * START and null, is ignored.
     */
    private void handleAction(String action) {
        if ("ACTION_RECORD_APPLY".equals(action)) {
            if (!Recorder.getInstance(this).isApplying()) {
                RecordService.start(this, action);
            }
        } else if ("ACTION_RECORD_DISCARD".equals(action) || "ACTION_RECORD_SAVE".equals(action)) {
            if (Recorder.getInstance(this).isApplying() || Recorder.getInstance(this).isPaused()) {
                RecordService.start(this, action);
            }
        } else if ("ACTION_RECORD_PAUSE".equals(action)) {
            if (Recorder.getInstance(this).isApplying()) {
                RecordService.start(this, action);
            }
        }
    }

    /**
     * Nothing happens unless the peer counter is above zero. Idle and any unmatched status both
     * map to STOP_SERVICE; for example, a paused session sends PAUSE with its file name and
     * recorded time.
     */
    public static void onRecordStateChanged(Context context) {
        if (Settings.getConnectWear(context) > 0) {
            Recorder recorder = Recorder.getInstance(context);

            String action;
            if (recorder.isIdle()) {
                action = "ACTION_RECORD_STOP_SERVICE";
            }     else if (recorder.isDemo()) {
                action = "ACTION_RECORD_START";
            } else if (recorder.isApplying()) {
                action = "ACTION_RECORD_APPLY";
            } else if (recorder.isPaused()) {
                action = "ACTION_RECORD_PAUSE";
            } else {
                action = "ACTION_RECORD_STOP_SERVICE";
            }

            String path = "";
            long time = 0 ;
            // Idle and demo states send an empty name and time 0, since no real recording exists.
            if (!recorder.isIdleOrDemo()) {
                path = recorder.getOutputFileName();
                time = recorder.getRecordedTime();
            }

            Intent service = new Intent(context, RecorderWearListener.class);
            service.setAction(action);
            // onStartCommand reads the intent action, not this RECORD_ACTION extra.
            service.putExtra("com.mivavan.soundrecorder.RECORD_ACTION", action);
            service.putExtra("com.mivavan.soundrecorder.RECORD_FILE_NAME", path);
            service.putExtra("com.mivavan.soundrecorder.RECORD_TIME", time);

            context.startService(service);
        }
    }

    /**
     * Every push writes the same path, so the wearable always sees the latest state. setUrgent
     * asks for immediate delivery, and a failed put is only logged.
     */
    private void pushState(String action, String name, long time) {
        LogUtil.e("Push state %s", action);

        PutDataMapRequest putReq = PutDataMapRequest.create("/com.mivavan.soundrecorder/wear");

        DataMap map = putReq.getDataMap();
        map.putString("com.mivavan.soundrecorder.RECORD_ACTION", action);
        map.putString("com.mivavan.soundrecorder.RECORD_FILE_NAME", name);
        map.putLong("com.mivavan.soundrecorder.RECORD_TIME", time);

        Wearable.DataApi.putDataItem(mGoogleApiClient, putReq.asPutDataRequest().setUrgent())
                .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(DataApi.DataItemResult result) {
                        if (!result.getStatus().isSuccess()) {
                            LogUtil.e("Push data item fail");
                        }
                    }
                });

        // After pushing STOP_SERVICE, the service stops itself; the put request has already been
        // issued at this point.
        if ("ACTION_RECORD_STOP_SERVICE".equals(action)) {
            stopSelf();
        }
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, RecorderWearListener.class));
    }

    /**
     * The three connection callbacks below are empty, so connection state is not tracked here.
     */
    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LogUtil.e("RecorderWearListener onCreate()");
        // The client is created and connect is called when the service is created; the call
        // returns without waiting for the connection to finish.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (DataEvent dataEvent : dataEvents) {
            if (dataEvent.getType() == DataEvent.TYPE_CHANGED) {
                // DataItem changed
                DataItem item = dataEvent.getDataItem();
                // Only items on the mobile path are acted on; items on the wear path, which
                // pushState writes, are skipped.
                if (item.getUri().getPath().compareTo("/com.mivavan.soundrecorder/mobile") == 0) {
                    DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
                    String action = dataMap.getString("com.mivavan.soundrecorder.RECORD_ACTION");
                    // A missing key gives a null action, which handleAction ignores.
                    handleAction(action);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.e("RecorderWearListener onDestroy()");
    }

    @Override
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);
        // The counter is shared with onRecordStateChanged's gate, so the first connected peer
        // enables outbound pushes.
        Settings.increaseConnectedWear(getApplicationContext());
        LogUtil.e("onPeerConnected: %s, total wear: %s", peer.a(), Settings.getConnectWear(getApplicationContext()));
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        super.onPeerDisconnected(peer);
        Settings.decreaseConnectedWear(getApplicationContext());
        LogUtil.e("onPeerDisconnected: %s, total wear: %s", peer.a(), Settings.getConnectWear(getApplicationContext()));

        // When the last peer disconnects, the service stops.
        if (Settings.getConnectWear(getApplicationContext()) < 1) {
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A missing file-name extra yields null, and a missing time yields 0.
            pushState(intent.getAction(), intent.getStringExtra("com.mivavan.soundrecorder.RECORD_FILE_NAME"), intent.getLongExtra("com.mivavan.soundrecorder.RECORD_TIME", 0));
        }
        return START_NOT_STICKY;
    }
}
