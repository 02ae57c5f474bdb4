/*
 * Hosts the watch's main screen as one row of three swipeable pages and keeps a Wearable
 * data-layer connection while it is in the foreground. The client is built in onCreate, connected
 * in onResume and disconnected in onPause. Each connection change is announced inside the app as a
 * GOOGLEAPI_STATE local broadcast with an is_connected flag. Once connected, it asks the other
 * side for the current recording state by pushing a RECORD / ACTION_UPDATE_STATE item to /mobile.
 */
package com.mivavan.soundrecorder;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.support.wearable.view.DotsPageIndicator;
import android.support.wearable.view.GridViewPager;
import android.support.wearable.view.FragmentGridPagerAdapter;

import com.mivavan.soundrecorder.complication.ComplicationService;
import com.mivavan.soundrecorder.util.Availability;
import com.mivavan.soundrecorder.util.Initializer;
import com.mivavan.soundrecorder.util.LogUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.hootapps.soundrecorder.R;

public class MainActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    RecordFragment recordFragment = new RecordFragment();
    /**
     * Chosen and assigned by the PagerAdapter constructor, so it stays null until onCreate sets
     * the adapter; refreshAudioFragment checks for that.
     */
    WatchFragment audioFragment;
    ListFragment listFragment = new ListFragment();
    class PagerAdapter extends FragmentGridPagerAdapter {
        private final Context context;
        Fragment[] pages;
        public PagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;

            // API level 24 (N) and above get ModernRecordFragment, and older releases get
            // LegacyRecordFragment.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                audioFragment = new ModernRecordFragment();
            } else {
                audioFragment = new LegacyRecordFragment();
            }
            // Column order is the page order: 0 record, 1 audio, 2 list. getColumnCount must stay
            // equal to this array's length.
            pages = new Fragment[3];
            pages[0] = recordFragment;
            pages[1] = audioFragment;
            pages[2] = listFragment;
        }

        @Override
        public int getRowCount() {
            return 1;
        }

        @Override
        public int getColumnCount(int row) {
            return 3;
        }

        @Override
        public Fragment getFragment(int row, int col) {
            // With a single row, only col selects the page.
            return pages[col];
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Initializer.initialize();

        final GridViewPager pager = (GridViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter(MainActivity.this, getFragmentManager()));
        DotsPageIndicator indicator = (DotsPageIndicator) findViewById(R.id.indicator);
        indicator.setPager(pager);
        apiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
                .addApi(Wearable.API).build();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // When Play Services is missing, the client is never asked to connect; onPause checks for
        // null before its own call.
        if (!Availability.PlayServices.isMissing(this)) {
            apiClient.connect();
        }

    }

    @Override
    protected void onPause() {
        // A client still connecting is disconnected too, which cancels the connection.
        if (apiClient != null) apiClient.disconnect();
        // Complications are refreshed each time the activity leaves the foreground.
        ComplicationService.updateComplications(this);
        super.onPause();
    }

    public void refreshAudioFragment() {
        LogUtil.enter(audioFragment);
        if (audioFragment != null) audioFragment.refresh();
    }

    private GoogleApiClient apiClient;

    /**
     * Both failure and suspension report false, so listeners see only connected or not connected.
     */
    private void broadcastConnectionState(boolean state) {
        Intent i = new Intent("com.hootapps.recordr.GOOGLEAPI_STATE");
        i.putExtra("is_connected", state);
        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(i);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        LogUtil.enter();
        broadcastConnectionState(false);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        LogUtil.enter();
        broadcastConnectionState(true);
        pushAction("com.hootapps.recordr.RECORD", "ACTION_UPDATE_STATE");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        LogUtil.enter();
        broadcastConnectionState(false);
    }

    void pushAction(String type, String action) {
        LogUtil.i("pushAction %s %s", type, action);
        // Items are sent to /mobile, while this side listens on /wear in DataLayerListenerService.
        PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/mobile");
        putDataMapReq.getDataMap().putString("com.hootapps.recordr.TYPE", type);
        putDataMapReq.getDataMap().putString("com.hootapps.recordr.RECORD_ACTION", action);
        // The timestamp makes each request's contents differ, so repeating the same action still
        // counts as a data change.
        putDataMapReq.getDataMap().putString("ts", String.valueOf(System.currentTimeMillis()));
        // setUrgent asks the data layer to deliver the item without its usual batching delay.
        PutDataRequest putDataReq = putDataMapReq.asPutDataRequest().setUrgent();
        Wearable.DataApi.putDataItem(apiClient, putDataReq)
                .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
            @Override
            public void onResult(DataApi.DataItemResult dataItemResult) {
                // A failed put is only logged, and no retry is made.
                if (!dataItemResult.getStatus().isSuccess()) {
                    LogUtil.d("Push data item fail");
                }
            }
        });
    }

}
