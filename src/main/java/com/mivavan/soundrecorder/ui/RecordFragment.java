/*
 * Runs the recording screen. It inflates a layout chosen by the theme, binds its controls, and
 * turns taps into action strings passed to PhoneRecordService, while state is read back from the
 * recorder returned by PhoneRecorder.getInstance. Updates arrive through EventBus subscriptions
 * that are live only between onResume and onPause. Sound levels feed the amplitude views, timer
 * ticks refresh the clock and free-space label, and service broadcasts re-sync the buttons or show
 * and dismiss a progress spinner. Both the sliding file-list panel and an external drawer offset
 * shrink the main view as they open.
 */
package com.mivavan.soundrecorder.ui;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.mivavan.soundrecorder.Constant;
import com.mivavan.soundrecorder.Settings;
import com.mivavan.soundrecorder.core.model.AudioManager;
import com.mivavan.soundrecorder.core.recorder.PhoneRecordService;
import com.mivavan.soundrecorder.core.recorder.PhoneRecorder;
import com.mivavan.soundrecorder.core.recorder.PhoneSoundWave;
import com.mivavan.soundrecorder.core.recorder.RecordService;
import com.mivavan.soundrecorder.core.recorder.Recorder;
import com.mivavan.soundrecorder.core.recorder.RecorderWearListener;
import com.mivavan.soundrecorder.dialogs.ConfirmDialog;
import com.mivavan.soundrecorder.dialogs.EditTextDialog;
import com.mivavan.soundrecorder.ui.views.FileList;
import com.mivavan.soundrecorder.ui.views.FileListAdapter;
import com.mivavan.soundrecorder.ui.views.TimeTextView;
import com.mivavan.soundrecorder.ui.views.sound.Soundable;
import com.mivavan.soundrecorder.util.FileUtil;
import com.mivavan.soundrecorder.util.LogUtil;
import com.mivavan.soundrecorder.util.PermissionUtil;
import com.mivavan.soundrecorder.util.ThemeUtil;
import com.hootapps.soundrecorder.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecordFragment extends Fragment implements View.OnClickListener, Constant, SlidingUpPanelLayout.PanelSlideListener {

    private View mStartBtn;
    private View mPauseRecordBtn;
    private View mSaveBtn;
    private View mDeleteBtn;
    private TimeTextView mTimeTv;
    private TextView mInfoTextView;
    /**
     * May be absent from the inflated layout, which is why applyAmplyCircle checks it for null
     * before each update.
     */
    private Soundable mAmplyCircle;
    private View mMainView;

    private TextView mFileNameEt;

    /**
     * Filled once from a theme array in onCreateDecibelableViews; every view in it receives each
     * normalized amplitude.
     */
    private ArrayList<Soundable> mDecibelableViews = new ArrayList<Soundable>();

    private TextView mRemainTv;
    private FileList mFileList;
    /**
     * Outside listener that receives every panel callback forwarded by this fragment; null until
     * setSlidingPanelListener is called.
     */
    private SlidingUpPanelLayout.PanelSlideListener mPanelListener;
    /**
     * Non-null only between an ACTION_STOPPING broadcast and the following save or discard
     * broadcast.
     */
    private ProgressDialog mStopProgressDialog;
    private SlidingUpPanelLayout mSlidingPanel;

    public RecordFragment(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout id comes from the theme attribute recordLayout, with record_fragment_realism
        // used when the theme does not set it.
        return inflater.inflate(
                ThemeUtil.getResId(getActivity(), R.attr.recordLayout, R.layout.record_fragment_realism), container, false);
    }

    /**
     * Must run before any update method, because those methods dereference these fields;
     * onViewCreated calls it first. Only mStartBtn is null-checked elsewhere, so the other views
     * are expected in every layout.
     */
    private void bindView(View view) {
        mMainView = view.findViewById(R.id.record_main);
        mFileNameEt = (TextView) view.findViewById(R.id.file_name_et);

        mStartBtn = view.findViewById(R.id.start_btn);
        mPauseRecordBtn = view.findViewById(R.id.pause_record_btn);
        mSaveBtn = view.findViewById(R.id.save_btn);
        mDeleteBtn = view.findViewById(R.id.delete_btn);

        mTimeTv = (TimeTextView) view.findViewById(R.id.time_tv);
        mInfoTextView = (TextView) view.findViewById(R.id.info_tv);
        mAmplyCircle = (Soundable) view.findViewById(R.id.amply_view);

        mRemainTv = (TextView) view.findViewById(R.id.remain_tv);
        mFileList = (FileList) view.findViewById(R.id.file_list);
        mSlidingPanel = (SlidingUpPanelLayout) view.findViewById(R.id.sliding_panel);
    }

    /**
     * Event posted with "ACTION_REFRESH" after a recording is saved; this fragment only posts it
     * and never subscribes to it.
     */
    public static class Bus {
        public Bus(String action) {
            this.action = action;
        }
        public String action;
    }

    /**
     * Appends a one-character marker to the name; editFileName strips exactly one trailing
     * character, so the two methods must stay in step.
     */
    public void setFilename(String fileName) {
        mFileNameEt.setText(fileName + "\u270d");
    }

    @Override
    public void onClick(View v) {
        // The start button, pause button and clock all toggle: when the recorder is applying, a
        // tap sends ACTION_RECORD_PAUSE, otherwise ACTION_RECORD_APPLY. Delete and file-name taps
        // return early because their work happens inside dialogs.
        String action = null;
        switch (v.getId()) {
            case R.id.start_btn:
            case R.id.pause_record_btn:
            case R.id.time_tv:
                if (getRecorderInstance().isApplying()) {
                    action = "ACTION_RECORD_PAUSE";
                } else {
                    action = "ACTION_RECORD_APPLY";
                }
                break;

            case R.id.save_btn:
                action = "ACTION_RECORD_SAVE";
                break;

            case R.id.delete_btn:
                new ConfirmDialog().show(getActivity(),
                        R.string.discard,
                        R.string.discard_record_confirm,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The discard action is sent only when the user confirms; cancelling
                        // leaves the recording untouched.
                        PhoneRecordService.start(getActivity(), "ACTION_RECORD_DISCARD");
                    }
                });
                return;

            case R.id.file_name_et:
                editFileName();
                return;

            default:
                break;
        }

        if (action != null) {
            PhoneRecordService.start(getActivity(), action);
        }
    }

    private void editFileName() {
        //get the file name
        String outputFileName = mFileNameEt.getText().toString();
        // Drops the marker added by setFilename, so the dialog shows the bare name.
        outputFileName = outputFileName.substring(0, outputFileName.length() - 1);

        EditTextDialog.Callback callback = new EditTextDialog.Callback() {
            @Override
            public void onTextSelected(String text) {
                // A null or empty result is ignored, so both the label and the recorder keep their
                // previous name.
                if (!TextUtils.isEmpty(text)) {
                    setFilename(text);
                    getRecorderInstance().setFileName(text);
                }
            }

            @Override
            public void onCancel() {

            }
        };

        new EditTextDialog().show(getActivity(), R.string.file_name, outputFileName, callback, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregister in onPause; events that arrive while paused are missed, so
        // updateButtonState right after reads the current state straight from the recorder.
        EventBus.getDefault().register(this);
        updateButtonState();

        // An idle recorder gets a non-applying start through startRecord(false), which first
        // checks permissions.
        if (getRecorderInstance().isIdle()) {
            startRecord(false);
        }

        // The low-battery auto-save notice is shown once; the flag is cleared right after showing
        // it, so it does not appear again on the next resume.
        if (Settings.Battery.needShowLowBatteryAutoSaveNotify(getContext())) {
            AlertDialog.Builder b  = new AlertDialog.Builder(getContext());
            b.setTitle(R.string.low_battery_auto_save);
            b.setMessage(getString(R.string.low_battery_save_message, Settings.Battery.getAutoSaveFileName(getContext())));
            b.setPositiveButton(android.R.string.ok, null);
            b.show();

            Settings.Battery.setShowLowBatteryAutoSaveNotify(getContext(), false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        // The sound wave is reset only when no recording is in progress.
        if (getRecorderInstance().isIdle()) {
            PhoneSoundWave.get(getActivity()).reset(getActivity());
        }

        // A demo session is released and the wear listener stopped whenever the screen is left.
        if (getRecorderInstance().isDemo()) {
            PhoneRecordService.releaseRecord(getActivity());
            RecorderWearListener.stop(getActivity());
        }
    }

    /**
     * ThreadMode.MAIN delivers on the UI thread, which lets every handler here touch views
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Recorder.Sound sound) {
        onSoundUpdate(sound);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AudioManager.AudioNotify notify) {

        // Only action code 4 is handled, by redrawing the file list; all other notifications are
        // ignored.
        switch (notify.action) {

            case 4:
                mFileList.getAdapter().notifyDataSetChanged();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Recorder.Timer timer) {
        onTimerUpdate(timer);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Recorder.BusError error) {
        int res;
        // Each known error code maps to a message string; any other code returns without showing a
        // toast.
        switch (error.errorCode) {
            case 2:
                res = R.string.error_write_data;
                break;

            case 100:
                res = R.string.failed_to_start_recording;
                break;

            case 4:
                res = R.string.audio_format_not_supported;
                break;

            case 3:
                res = R.string.mic_in_use;
                break;

            default:
                return;
        }

        Toast.makeText(getActivity(), res, Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RecordService.Bus bus) {
        String action = bus.action;
        // SAVE and DISCARD both go to onRecordStopped and differ only in the save flag;
        // unrecognised actions are ignored.
        if ("ACTION_RECORD_START".equals(action)) {
            onRecordStarted();
        } else if ("ACTION_RECORD_APPLY".equals(action)) {
            onRecordApplied();
        } else if ("ACTION_RECORD_PAUSE".equals(action)) {
            onRecordPaused();
        } else if ("ACTION_RECORD_SAVE".equals(action)) {
            onRecordStopped(true);
        } else if ("ACTION_RECORD_DISCARD".equals(action)) {
            onRecordStopped(false);
        } else if ("ACTION_STOPPING".equals(action)) {
            onRecordStopping();
        }
    }

    private void onRecordStarted() {
        LogUtil.e("onRecordStarted");
        updateButtonState();
    }

    private void onRecordApplied() {
        updateButtonState();
    }

    private void onRecordPaused() {
        updateButtonState();
    }

    private void onRecordStopping() {
        // The dialog is dismissed and cleared again in onRecordStopped when the save or discard
        // broadcast arrives.
        mStopProgressDialog = new ProgressDialog(getActivity());
        mStopProgressDialog.setMessage(getString(R.string.processing));
        mStopProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mStopProgressDialog.show();
    }

    private void onRecordStopped(boolean save) {
        updateButtonState();

        //send update on file list
        if (save) {
            // Only a save posts the refresh event; a discard does not.
            EventBus.getDefault().post(new Bus("ACTION_REFRESH"));
        }

        // Null-checked because a save or discard broadcast can arrive with no ACTION_STOPPING
        // before it.
        if (mStopProgressDialog != null) {
            mStopProgressDialog.dismiss();
            mStopProgressDialog = null;
        }
    }

    private void onSoundUpdate(Recorder.Sound sound) {
        // The same normalized amplitude drives the circle and every theme-listed view.
        applyAmplyCircle(sound.normalizedAmplitude);

        for (Soundable soundable : mDecibelableViews) {
            soundable.setSound(sound.normalizedAmplitude);
        }
    }

    private void applyAmplyCircle(float sound) {
        if (mAmplyCircle != null) {
            mAmplyCircle.setSound(sound);
        }
    }

    private void onTimerUpdate(Recorder.Timer timer) {
        // The time and paused flag are read from the recorder, not from the event, so the event
        // only acts as a tick; free storage is re-checked on every tick.
        mTimeTv.setTime(getRecorderInstance().getRecordedTime(), getRecorderInstance().isPaused());

        updateStorageRemain();
    }

    private void updateButtonState() {

        // Every control is derived from the recorder's current state. The start button is selected
        // when the recorder is neither idle nor demo, the pause image is selected when it is not
        // applying, and save and delete are disabled while it is idle or demo.
        PhoneRecorder r = getRecorderInstance();
        mTimeTv.setTime(r.getRecordedTime(), r.isPaused());

        mInfoTextView.setText(r.getAudioInfo());
        setFilename(r.getOutputFileName());

        // Storage is checked here only while the label is still empty; after that, timer ticks
        // keep it current.
        if (TextUtils.isEmpty(mRemainTv.getText())) {
            updateStorageRemain();
        }

        //set start button state
        if (mStartBtn != null) {
            mStartBtn.setSelected(!r.isIdleOrDemo());
        }

        mPauseRecordBtn.findViewById(R.id.pause_record_btn_img).setSelected(!r.isApplying());

        mSaveBtn.findViewById(R.id.save_btn_img).setEnabled(!r.isIdleOrDemo());
        mSaveBtn.setEnabled(!r.isIdleOrDemo());
        mDeleteBtn.findViewById(R.id.delete_btn_img).setEnabled(!r.isIdleOrDemo());
        mDeleteBtn.setEnabled(!r.isIdleOrDemo());
    }

    private void updateStorageRemain() {
        // With 30 MB available the label becomes visible and shows the formatted size; with 60 MB
        // it is hidden and takes no space.
        long storage = FileUtil.getExternalStorageAvailable();

        // show the remaining space only below 50 MB
        if (storage < 52428800L) {
            String remainString = getString(R.string.time_remaining,
                    FileUtil.fileSizeToString(getActivity(), storage));
            mRemainTv.setVisibility(View.VISIBLE);
            mRemainTv.setText(remainString);

        } else {
            mRemainTv.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindView(view);

        if (mStartBtn != null) {
            mStartBtn.setOnClickListener(this);
        }
        mPauseRecordBtn.setOnClickListener(this);
        mSaveBtn.setOnClickListener(this);
        mDeleteBtn.setOnClickListener(this);
        mFileNameEt.setOnClickListener(this);
        mSlidingPanel.addPanelSlideListener(this);

        onCreateDecibelableViews(view);
    }

    private void onCreateDecibelableViews(View view) {
        Context context = getActivity();
        // The theme attribute appDecibelableView names an array of view ids. Ids that are missing
        // from this layout or do not belong to a Soundable are skipped, and the array is recycled
        // after use.
        int arrayId = ThemeUtil.getResId(context, R.attr.appDecibelableView);
        TypedArray typedArray = context.getResources().obtainTypedArray(arrayId);

        for (int i = 0, n = typedArray.length(); i < n; i++) {
            View decibelableView = view.findViewById(typedArray.getResourceId(i, 0));
            if (decibelableView != null && decibelableView instanceof Soundable) {
                mDecibelableViews.add((Soundable) decibelableView);
            }
        }

        typedArray.recycle();
    }

    /**
     * When the permission check fails, nothing is sent from here; onRequestPermissionsResult sends
     * the start once request code 3 comes back fully granted.
     */
    public void startRecord(boolean isApplying) {
        if (!PermissionUtil.checkPermission(getActivity(), Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return;
        }

        String action = isApplying ? "ACTION_RECORD_APPLY" : "ACTION_RECORD_START";
        PhoneRecordService.start(getActivity(), action);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The storage grant alone loads the audio list and a fresh file name, even if the
        // microphone is denied. Recording starts only when every permission is granted. For
        // example, two requests with one grant gives 1 against 2, so nothing starts, and empty
        // arrays give 0, which the grantedCount > 0 guard also rejects.
        if (requestCode == 3) {
            int grantedCount = 0;
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];

                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    grantedCount++;

                    if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        AudioManager.getInstance(getActivity()).load();
                        setFilename(FileUtil.generateRecordFileName(getActivity()));
                    }
                }
            }

            if (grantedCount > 0 && grantedCount == permissions.length) {
                PhoneRecordService.start(getActivity(), "ACTION_RECORD_START");
            }

        }

        //no super
    }

    /**
     * The recorder is cast to PhoneRecorder because the update methods use its phone-specific
     * getters.
     */
    PhoneRecorder getRecorderInstance() {
        return (PhoneRecorder) PhoneRecorder.getInstance(getActivity());
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        // Panel callbacks are forwarded before the local scaling, so an outside listener sees
        // every slide.
        if (mPanelListener != null) {
            mPanelListener.onPanelSlide(panel, slideOffset);
        }

        // The scale falls linearly from 1.0 when collapsed to 0.8 when fully open; at an offset of
        // 0.5 it is 0.9.
        float rate = 1 - 0.2f * slideOffset;
        mMainView.setScaleX(rate);
        mMainView.setScaleY(rate);
        mFileList.updateHandler(slideOffset);
    }

    @Override
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
        if (mPanelListener != null) {
            mPanelListener.onPanelStateChanged(panel, previousState, newState);
        }
    }

    public void setSlidingPanelListener(SlidingUpPanelLayout.PanelSlideListener panelListener) {
        mPanelListener = panelListener;
    }

    public FileListAdapter getAdapter() {
        return mFileList.getAdapter();
    }

    public SlidingUpPanelLayout getSlidingUpPanel() {
        return mSlidingPanel;
    }

    /**
     * Acts only while the panel is collapsed, so it never competes with the scaling done in
     * onPanelSlide. With a width of 1000 and an offset of 0.5, the view scales to 0.9 and shifts
     * right by 100.
     */
    public void onDrawerSlide(float slideOffset) {
        if (mSlidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            float w = mMainView.getWidth();
            float rate = 1 - 0.2f * slideOffset;
            mMainView.setScaleX(rate);
            mMainView.setScaleY(rate);

            mMainView.setTranslationX(w * (slideOffset * 0.2f));
        }
    }
}
