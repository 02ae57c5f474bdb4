/*
 * Mirrors a recorder's state on a watch and sends the user's commands back, using Wearable Data
 * API items: state is read from items at path /com.mivavan.soundrecorder/wear and commands are
 * written as items at /com.mivavan.soundrecorder/mobile. onCreate builds the client, onStart
 * connects it, onConnected registers the data listener, and onStop removes it and disconnects. The
 * view fields are set only once the watch layout has inflated, and updateState writes to them.
 * recordAction holds the last state received and decides which command a record tap sends.
 */
package com.mivavan.soundrecorder.wear;

import android.app.Activity;
import android.os.Bundle;
import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.widget.TextView;

import com.mivavan.soundrecorder.util.Logger;
import com.mivavan.soundrecorder.util.TimeUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.hootapps.soundrecorder.R;

public class WearActivity extends Activity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, DataApi.DataListener {

    CircledImageView recordImage, doneButton;
    TextView fileNameView, timeView;

    /**
     * Starts as the stop value, so the first tap before any state arrives sends
     * ACTION_RECORD_APPLY; each incoming state item overwrites it.
     */
    private String recordAction = "ACTION_RECORD_STOP_SERVICE";

    private GoogleApiClient apiClient;

    /**
     * Does not change recordAction itself; the shown state changes only when a new state item
     * comes back. Example: last state ACTION_RECORD_APPLY sends PAUSE, while PAUSE, the stop value
     * or null sends APPLY.
     */
    private void toggleRecording() {
        Logger.logEvent("On Record");

        if ("ACTION_RECORD_APPLY".equals(recordAction)) {
            sendAction("ACTION_RECORD_PAUSE");
        } else {
            sendAction("ACTION_RECORD_APPLY");
        }
    }

    private static boolean isActionRecord(String action) {
        // The literals are the receivers, so a null action gives false instead of throwing.
        return "ACTION_RECORD_APPLY".equals(action) || "ACTION_RECORD_PAUSE".equals(action);
    }

    private void updateState(DataMap map) {
        // DataMap.getString returns null for a missing key, which then counts as not recording and
        // hides the controls.
        recordAction = map.getString("com.mivavan.soundrecorder.RECORD_ACTION");
        Logger.log(recordAction);

        boolean actionRecord = isActionRecord(recordAction);

        // Both recording and paused show the done button, file name and time; any other value
        // hides all three.
        int visible = actionRecord ? View.VISIBLE : View.GONE;
        doneButton.setVisibility(visible);
        fileNameView.setVisibility(visible);
        timeView.setVisibility(visible);

        if (actionRecord) {
            fileNameView.setText(map.getString("com.mivavan.soundrecorder.RECORD_FILE_NAME"));
            // A missing key gives 0, and the value is passed to formatDuration unchanged.
            int recordTime = map.getInt("com.mivavan.soundrecorder.RECORD_TIME");
            timeView.setText(TimeUtils.formatDuration(this, recordTime));
        }

        // Shows the pause icon only while recording; paused and stopped states both show the
        // microphone icon.
        recordImage.setImageResource("ACTION_RECORD_APPLY".equals(recordAction) ?
                R.drawable.ic_notification_pause : R.drawable.ic_notification_micro);
    }

    private void sendAction(String action) {
        // Every command uses this same path, so each send replaces the previous command item's
        // content.
        PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/com.mivavan.soundrecorder/mobile");
        DataMap map = putDataMapReq.getDataMap();
        map.putString("com.mivavan.soundrecorder.RECORD_ACTION", action);

        // setUrgent asks the Data API to deliver the item right away instead of batching it.
        PutDataRequest putDataReq = putDataMapReq.asPutDataRequest().setUrgent();
        Wearable.DataApi.putDataItem(apiClient, putDataReq)
                .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(DataApi.DataItemResult dataItemResult) {
                        // The result is only logged with the item's path.
                        Logger.log("send action: " + dataItemResult.getDataItem().getUri().getPath());
                    }
                });
    }

    private void sendSaveAction() {
        sendAction("ACTION_RECORD_SAVE");
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Events are delivered to onDataChanged only after this registration, which needs a
        // connected client.
        Wearable.DataApi.addListener(apiClient, this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (DataEvent dataEvent : dataEvents) {

            if (dataEvent.getType() == DataEvent.TYPE_CHANGED) {
                // DataItem changed
                DataItem item = dataEvent.getDataItem();

                Logger.log(item.getUri().getPath());

                // compareTo returning 0 means the paths are equal; items on any other path are
                // logged and ignored.
                if (item.getUri().getPath().compareTo("/com.mivavan.soundrecorder/wear") == 0) {
                    DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
                    // Relies on the stub layout having inflated, since the view fields are
                    // assigned only in that callback.
                    updateState(dataMap);
                }


            } else if (dataEvent.getType() == DataEvent.TYPE_DELETED) {
                // DataItem deleted
            }
        }
    }


    @Override
    public void onClick(View v) {
        // These ids are the two views that registered this listener in onLayoutInflated.
        switch (v.getId()) {
            case R.id.record_btn:
                toggleRecording();
                break;
            case R.id.done_btn:
                sendSaveAction();
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        // WatchViewStub inflates the round or rectangular layout after setContentView, so views
        // can only be looked up in this callback.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                recordImage = (CircledImageView) stub.findViewById(R.id.record_btn);
                recordImage.setOnClickListener(WearActivity.this);

                doneButton = (CircledImageView) stub.findViewById(R.id.done_btn);
                doneButton.setOnClickListener(WearActivity.this);

                fileNameView = (TextView) stub.findViewById(R.id.file_name);
                timeView = (TextView) stub.findViewById(R.id.time);
            }
        });

        apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API)
                .addConnectionCallbacks(this)        // Implement onConnectionCallbacks
                .addOnConnectionFailedListener(this)     // Implement OnConnectionFailedListener
                .build();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // connect is asynchronous; the client reports back through onConnected or
        // onConnectionFailed.
        apiClient.connect();
    }

    @Override
    protected void onStop() {
        // The listener is removed only from a connected client, since onStop can come before a
        // connection was made; a client still connecting is disconnected too, which cancels it.
        if (apiClient != null) {
            if (apiClient.isConnected()) Wearable.DataApi.removeListener(apiClient, this);
            apiClient.disconnect();
        }
        super.onStop();
    }
}
