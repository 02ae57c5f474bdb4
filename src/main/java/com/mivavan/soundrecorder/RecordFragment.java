package com.mivavan.soundrecorder;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.wearable.view.CircledImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mivavan.soundrecorder.util.StringUtil;
import com.hootapps.soundrecorder.R;

/**
 * The watch's phone-control page (wear/WearActivity is its older version): the record button asks
 * the phone to record, or to pause while it records; the done button asks it to save. The commands
 * go to the phone under /mobile (MainActivity.pushAction); the phone's state comes back under /wear
 * through DataLayerListenerService's local broadcast: the file name and time while a recording
 * runs or is paused, and a pause icon while it records.
 */
public class RecordFragment extends Fragment implements View.OnClickListener {
    CircledImageView recordImage, doneButton;
    TextView fileNameView, timeView;

    /**
     * Starts as neither APPLY nor PAUSE, so the first tap sends ACTION_RECORD_APPLY.
     */
    private String recordAction = "ACTION_RECORD_STOP_SERVICE";

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateState(intent.getExtras());
        }
    };

    private void updateState(Bundle map) {
        recordAction = map.getString("com.hootapps.recordr.RECORD_ACTION");
        boolean actionRecord = "ACTION_RECORD_APPLY".equals(recordAction) || "ACTION_RECORD_PAUSE".equals(recordAction);
        int visible = actionRecord ? View.VISIBLE : View.GONE;
        doneButton.setVisibility(visible);
        fileNameView.setVisibility(visible);
        timeView.setVisibility(visible);
        if (actionRecord) {
            fileNameView.setText(map.getString("com.hootapps.recordr.RECORD_FILE_NAME"));
            timeView.setText(StringUtil.secondToTimeString(getActivity(), map.getLong("com.hootapps.recordr.RECORD_TIME")));
        }
        recordImage.setImageResource("ACTION_RECORD_APPLY".equals(recordAction) ?
                R.drawable.ic_notification_pause : R.drawable.ic_notification_micro);
    }

    @Override
    public void onClick(View v) {
        String action = v == doneButton ? "ACTION_RECORD_SAVE"
                : "ACTION_RECORD_APPLY".equals(recordAction) ? "ACTION_RECORD_PAUSE" : "ACTION_RECORD_APPLY";
        ((MainActivity) getActivity()).pushAction("com.hootapps.recordr.RECORD", action);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View page = inflater.inflate(R.layout.watch_phone_page, container, false);
        recordImage = (CircledImageView) page.findViewById(R.id.record_btn);
        recordImage.setOnClickListener(this);
        doneButton = (CircledImageView) page.findViewById(R.id.done_btn);
        doneButton.setOnClickListener(this);
        fileNameView = (TextView) page.findViewById(R.id.file_name);
        timeView = (TextView) page.findViewById(R.id.time);
        return page;
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(stateReceiver, new IntentFilter("com.hootapps.recordr.RECORD"));
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stateReceiver);
        super.onStop();
    }
}
