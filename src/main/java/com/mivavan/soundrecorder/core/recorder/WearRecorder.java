package com.mivavan.soundrecorder.core.recorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaRecorder;

import com.mivavan.soundrecorder.core.encoder.EncoderFactory;
import com.mivavan.soundrecorder.core.encoder.OutputFormat;

/**
 * The watch's recorder: the microphone to a mono WAV file (the format Wear registers), driven by
 * WearRecordService. The watch has no recording profiles and shows no notifications.
 */
public class WearRecorder extends PhoneRecorder {

    private WearRecorder(Context context) {
        super(context);
    }

    public static Recorder getInstance(Context context) {
        synchronized (WearRecorder.class) {
            if (instance == null) {
                instance = new WearRecorder(context);
                instance.reset(false);
            }
            return instance;
        }
    }

    @Override
    protected void getValuesFromSettings() {
        mOutPutFormat = OutputFormat.WAV;
        mSampleRate = EncoderFactory.getDefaultSampleRate(mOutPutFormat);
        mChannelConfig = AudioFormat.CHANNEL_IN_MONO;
        mAudioSource = MediaRecorder.AudioSource.MIC;
    }

    @Override
    public boolean isSameConfig() {
        return true;
    }

    @Override
    protected boolean enableNoiseSuppressor() {
        return false;
    }

    @Override
    protected boolean enableRemoveEcho() {
        return false;
    }

    @Override
    protected void showAutoSaveOnLowBatteryNotification(Context context, String path) {
    }

    @Override
    protected void showAutoSaveOnLowStorageNotification(Context context, String path) {
    }

    @Override
    protected void startServiceAction(Context context, String action) {
        WearRecordService.startAction(context, action);
    }

    /** The watch's recorder reports its state to its own service, which refreshes the complications. */
    @Override
    protected void onRecordStateChanged() {
        startServiceAction(context, "ACTION_RECORD_UPDATE_NOTIFICATION");
    }
}
