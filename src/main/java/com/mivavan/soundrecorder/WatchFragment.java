package com.mivavan.soundrecorder;

import android.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.soundrecorder.core.recorder.RecordService;
import com.mivavan.soundrecorder.core.recorder.Recorder;
import com.mivavan.soundrecorder.core.recorder.WearRecordService;
import com.mivavan.soundrecorder.core.recorder.WearRecorder;
import com.mivavan.soundrecorder.util.StringUtil;
import com.hootapps.soundrecorder.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The watch's own recording page: the record button starts the watch's recorder
 * (WearRecordService), pauses it while it records and resumes it while paused; the done button
 * saves the recording. refresh() shows the recorder's state and recorded time; the page refreshes
 * on each of the recorder's events while it is started. The subclasses make its views.
 */
public abstract class WatchFragment extends Fragment implements View.OnClickListener {
    private ImageView recordButton;
    private View doneButton;
    private TextView stateView;
    private TextView timeView;

    /** Takes the page's views once its layout is there. */
    protected void bind(View page) {
        recordButton = (ImageView) page.findViewById(R.id.record_btn);
        doneButton = page.findViewById(R.id.done_btn);
        stateView = (TextView) page.findViewById(R.id.state);
        timeView = (TextView) page.findViewById(R.id.time);
        recordButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        refresh();
    }

    public void refresh() {
        if (stateView == null || getActivity() == null) {
            return;
        }
        Recorder recorder = WearRecorder.getInstance(getActivity().getApplicationContext());
        recordButton.setImageResource(recorder.isApplying() ? R.drawable.ic_notification_pause : R.drawable.ic_notification_micro);
        doneButton.setVisibility(recorder.isApplying() || recorder.isPaused() ? View.VISIBLE : View.GONE);
        stateView.setText(recorder.isApplying() ? R.string.watch_recording : recorder.isPaused() ? R.string.watch_paused : R.string.watch_ready);
        timeView.setText(StringUtil.secondToTimeString(getActivity(), recorder.getRecordedTime()));
    }

    @Override
    public void onClick(View v) {
        if (v == doneButton) {
            WearRecordService.startAction(getActivity(), "ACTION_RECORD_SAVE");
        } else {
            boolean recording = WearRecorder.getInstance(getActivity().getApplicationContext()).isApplying();
            WearRecordService.startAction(getActivity(), recording ? "ACTION_RECORD_PAUSE" : "ACTION_RECORD_APPLY");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        refresh();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RecordService.Bus bus) {
        refresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Recorder.Timer timer) {
        refresh();
    }
}
