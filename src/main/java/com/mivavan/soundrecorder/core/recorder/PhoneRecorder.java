/*
 * Captures microphone audio for the phone recorder. getValuesFromSettings loads capture settings
 * from a profile, and writeAudioDataToFile, or calibrateData during calibration, loops on
 * AudioRecord reads until the recorder is idle. Each buffer is gained and split into mSegmentSize
 * slices whose peaks drive updateSound for the wave view and the widget. The buffer is encoded
 * unless its peak is at or below the silence threshold. File name and timer changes are reported
 * to the watch through RecorderWearListener, and notifications and service actions go through
 * PhoneRecordService.
 */
package com.mivavan.soundrecorder.core.recorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;

import com.crashlytics.android.Crashlytics;

import com.mivavan.soundrecorder.Foreground;
import com.mivavan.soundrecorder.Settings;
import com.mivavan.soundrecorder.core.model.Profile;
import com.mivavan.soundrecorder.core.model.ProfileManager;
import com.mivavan.soundrecorder.util.AudioUtil;
import com.mivavan.soundrecorder.util.EventBusUtil;
import com.mivavan.soundrecorder.util.FabricHelper;
import com.mivavan.soundrecorder.util.FileUtil;
import com.mivavan.soundrecorder.util.LogUtil;
import com.mivavan.soundrecorder.widget.RecordWidget;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class PhoneRecorder extends Recorder {
    /** The profile the current session records with. */
    private Profile mProfile;

    protected PhoneRecorder(Context context) {
        super(context);
    }

    /**
     * Lazily creates the shared instance, a field of Recorder, under the class lock, so concurrent
     * first calls still produce one recorder. reset(false) runs only on that first creation.
     */
    public static Recorder getInstance(Context context) {
        synchronized (PhoneRecorder.class) {
            if (instance == null) {
                instance = new PhoneRecorder(context);
                instance.reset(false);
            }
            return instance;
        }
    }


    @Override
    protected boolean calibrateData() throws IOException {
        boolean error = false;
        // Halving mBufferSize gives the count of 16-bit samples: 4096 becomes 2048.
        final int dataSize = mBufferSize / 2;
        short[] audioBuffer = new short[dataSize];
        File calibrateFile = FileUtil.getCalibrateFile(context);

        FileOutputStream fos = new FileOutputStream(calibrateFile);
        DataOutputStream dos = new DataOutputStream(fos);
        if (mEncoder.isIdle()) {
            mEncoder.start();
        }
        mEncoder.prepareFile(dos);

        while (!isIdle()) {
            int result = mRecorder.read(audioBuffer, 0, dataSize);
            if (AudioRecord.ERROR_INVALID_OPERATION == result
                    || AudioRecord.ERROR_BAD_VALUE == result) {
                error = true;
                LogUtil.e("Error read data %s", result);
                break;
            }

            // Copied before gain, so calibration can show the input level next to the gained
            // level.
            short[] calibrateBuffer = Arrays.copyOf(audioBuffer, audioBuffer.length);

            if (mUseGain) {
                AudioUtil.gain(audioBuffer, mGain);
            }

            // With 2048 samples and 4 segments, each slice is 512 samples. Integer division leaves
            // any remainder out of the peak scan, though those samples are still encoded.
            final int dataPerSegment = audioBuffer.length / mSegmentSize;
            int peak = 0;
            boolean silence = false;

            if (Foreground.get().isForeground()) {
                for (int i = 0; i < mSegmentSize; i++) {

                    int max = 0;
                    int originPeak = 0;

                    final int start = dataPerSegment * i;
                    max = AudioUtil.getMaxAmplitude(audioBuffer, start, dataPerSegment);
                    peak = Math.max(max, peak);

                    // A threshold of 0 or less turns silence detection off. A silent slice only
                    // skips the level update.
                    silence = mSilenceThreshold > 0 && AudioUtil.amplitudeToDecibel(max) <= mSilenceThreshold;

                    if (!silence) {
                        updateSound(max);
                    }
                    if (isCalibrateMode()) {
                        originPeak = AudioUtil.getMaxAmplitude(calibrateBuffer, start, dataPerSegment);
                        updateOriginalSound(originPeak);
                    }

                }

            } else if (mSilenceThreshold > 0) {
                // In the background, peaks are computed only when a threshold is set, since only
                // the silence test below needs them. Without a threshold, peak stays 0 and every
                // buffer is encoded.
                for (int i = 0; i < mSegmentSize; i++) {
                    int max = 0;
                    max = AudioUtil.getMaxAmplitude(audioBuffer, i * dataPerSegment, dataPerSegment);
                    peak = Math.max(max, peak);

                    silence = AudioUtil.amplitudeToDecibel(max) <= mSilenceThreshold;
                    if (!silence) {
                        updateSound(max);
                    }
                }
            }

            // A whole buffer is dropped when its loudest slice is at or below the threshold, so
            // silence is cut from the file, not only from the display.
            boolean isSilence = mSilenceThreshold > 0 && AudioUtil.amplitudeToDecibel(peak) <= mSilenceThreshold;

            if (mEncoder != null && !isSilence && !isIdle()) {
                // The encoder gets a copy, so the next read can refill audioBuffer whatever the
                // encoder does with the array it received.
                mEncoder.encodeData(dos, audioBuffer.clone());

            }

        }
        fos.close();
        dos.close();
        return !error;
    }

    @Override
    protected boolean enableNoiseSuppressor() {
        return mProfile.isNoiseSuppressor();
    }

    @Override
    protected boolean enableRemoveEcho() {
        return mProfile.removeEcho;
    }

    public String getAudioInfo() {
        return ProfileManager.get(context).getSelected().getSummary(context, true);
    }

    @Override
    protected void getValuesFromSettings() {
        Profile profile = null;

        // Calibration uses the config profile and falls back to the selected one. A profile that
        // is still null is replaced by a generated default.
        if (isCalibrateMode) {
            profile = ProfileManager.get(context).getConfigProfile();
            if (profile == null) {
                LogUtil.e("Error when get config profile");
                profile = ProfileManager.get(context).getSelected();
            }
        } else {
            profile = ProfileManager.get(context).getSelected();
        }
        if (profile == null) {
            profile = ProfileManager.genDefaultProfile(context);
        }
        if (profile != null) {
            // verifyConfig runs before any field is copied. Stereo gives 2 channels; every other
            // channel config gives 1.
            profile.verifyConfig();
            mProfile = profile;
            mSampleRate = profile.rate;
            mBitrate = profile.bitrate;
            mChannelConfig = profile.channel;
            mChannelCount = mChannelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
            mOutPutFormat = profile.getFormat();
            mAudioSource = profile.audioSource;
            setGain(profile.gain);
            setSilenceThreshold(profile.silence);
        }
    }

    @Override
    public boolean isSameConfig() {
        Profile selected = ProfileManager.get(context).getSelected();
        return (mOutPutFormat == selected.getFormat()
                && mSampleRate == selected.rate
                && mBitrate == selected.bitrate
                && mAudioSource == selected.audioSource
                && mChannelConfig == selected.channel
                && mSilenceThreshold == selected.silence
                && mGain == selected.gain);
    }

    @Override
    public Recorder reset(boolean calibrateMode) {
        super.reset(calibrateMode);
        // After the base reset, soundWave is bound to the phone's PhoneSoundWave.
        soundWave = PhoneSoundWave.get(context);
        return this;
    }

    @Override
    protected void sendCrashlyticsInfo() {
        Crashlytics.setString("profile.outputFormat", mOutPutFormat.toString());
        Crashlytics.setInt("profile.audioSource", mAudioSource);
        Crashlytics.setInt("profile.sampleRate", mSampleRate);
        Crashlytics.setInt("profile.channelConfig", mChannelConfig);
        Crashlytics.setInt("profile.audioFormat", mAudioFormat);
    }

    @Override
    public Recorder setFileName(String fileName) {
        super.setFileName(fileName);
        // Subscribers hear of the new name before the watch is updated.
        EventBusUtil.get().post(new FileChanged(), context);
        onRecordStateChanged();

        return this;
    }

    /** Reports the recorder's state to the watch, through the phone's service. */
    protected void onRecordStateChanged() {
        RecorderWearListener.onRecordStateChanged(context);
    }

    @Override
    protected void showAutoSaveOnLowBatteryNotification(Context context, String fileName) {
        PhoneRecordService.showAutoSaveOnLowBatteryNotification(context, fileName);
    }

    @Override
    protected void showAutoSaveOnLowStorageNotification(Context context, String fileName) {
        PhoneRecordService.showAutoSaveOnLowStorageNotification(context, fileName);
    }

    @Override
    protected void startServiceAction(Context context, String action) {
        PhoneRecordService.start(context, action);
    }

    /**
     * Takes levels from the ungained copy and is used only in calibration mode. The normalized
     * value is capped at 1.
     */
    protected void updateOriginalSound(int amplitude) {
        mOriginalSound.amplitude = amplitude;
        mOriginalSound.normalizedAmplitude = Math.min(AmplitudeUtil.get(context).normalized(mOriginalSound.amplitude), 1F);
        EventBusUtil.get().post(mOriginalSound, context);
    }

    protected void updateSound(int amplitude) {
        boolean foreground = Foreground.get().isForeground();
        boolean desktopWidgetEnabled = Settings.Widget.isWidgetEnable(context, RecordWidget.class.getSimpleName());
        // Elapsed milliseconds since mStartTime.
        mSound.time = System.currentTimeMillis() - mStartTime;
        mSound.amplitude = amplitude;

        mSound.normalizedAmplitude = Math.min(AmplitudeUtil.get(context).normalized(mSound.amplitude), 1F);
        mNormalizeAmplitude = mSound.normalizedAmplitude;

        // The wave view is fed directly, under lock, only while the app is visible and not
        // calibrating. Events are posted instead for the home-screen widget while the app is
        // hidden, and always during calibration.
        if (!isCalibrateMode && foreground) {
            synchronized (lock) {
                soundWave.setSound(mNormalizeAmplitude, isApplying());
            }
        }
        if ((desktopWidgetEnabled && !foreground) || isCalibrateMode) {
            EventBusUtil.get().post(mSound, context);
        }
    }

    @Override
    protected void updateTimer(long fileLength, long time) {
        super.updateTimer(fileLength, time);
        // Each timer tick also reports the recorder's state to the watch.
        onRecordStateChanged();

    }

    @Override
    protected boolean writeAudioDataToFile() {
        boolean error = false;
        final int dataSize = mBufferSize / 2;
        short[] audioBuffer = new short[dataSize];
        // Buffers per second: 44100/4096 = 10, so numberOfBatchSample = 10/8+1 = 2 and
        // batching is enabled. At 8000 the ratio is 1, so batching stays off.
        int buffersPerSecond = mSampleRate / mBufferSize;
        // Switch between visualization per buffer or all in one event
        int numberOfBatchSample = buffersPerSecond / 8 + 1;

        try {

            // Batching is switched on only at 8 or more buffers per second.
            if (buffersPerSecond >= 8) {
                getSoundWave().setBatchSampleData(numberOfBatchSample);
            }
            LogUtil.debug(mSampleRate, mBufferSize, mSegmentSize, numberOfBatchSample);

            // The thread reads only the AudioRecord it started with. Once release() has replaced it,
            // the buffer just read belongs to no session, even if a new one has started: the thread
            // ends and leaves the output streams (release() closed its own) to that session.
            AudioRecord record = mRecorder;
            while (!isIdle()) {
                int read = record.read(audioBuffer, 0, dataSize);
                if (record != mRecorder) {
                    return true;
                }
                if (AudioRecord.ERROR_INVALID_OPERATION == read
                        || AudioRecord.ERROR_BAD_VALUE == read) {
                    error = true;
                    LogUtil.e("Error read data %s", read);
                    break;
                }

                if (mUseGain) {
                    AudioUtil.gain(audioBuffer, mGain);
                }

                final int dataPerSegment = audioBuffer.length / mSegmentSize;
                boolean foreground = Foreground.get().isForeground();
                boolean widgetEnabled = Settings.Widget.isWidgetEnable(context, RecordWidget.class.getSimpleName());

                // When the recorder is not applying, the app is hidden and no widget is enabled,
                // the buffer is read and discarded.
                if (isApplying() || foreground || widgetEnabled)

                {
                    int maxPeak = 0;
                    for (int i = 0; i < mSegmentSize; i++) {
                        final int start = dataPerSegment * i;
                        int max = AudioUtil.getMaxAmplitude(audioBuffer, start, dataPerSegment);
                        // Slices are scanned for the peak even when no view needs them, because
                        // maxPeak decides whether the buffer is encoded.
                        if (foreground || widgetEnabled) {

                            // For the display, a slice counts as silent only when strictly below
                            // the threshold; the encoding test below also treats a value equal to
                            // the threshold as silent.
                            boolean silence = mSilenceThreshold > 0 && AudioUtil.amplitudeToDecibel(max) < mSilenceThreshold;
                            if (!silence) {
                                updateSound(max);
                            }
                        }

                        maxPeak = Math.max(maxPeak, max);
                    }
                    if (isApplying()) {
                        // Streams and the encoder start lazily on the first buffer read while
                        // applying, so none are opened until recording actually applies.
                        if (fos == null || dos == null) {
                            buildOutputStream();
                        }
                        if (mEncoder.isIdle()) {
                            mEncoder.start();
                        }
                        boolean isSilence = mSilenceThreshold > 0 && AudioUtil.amplitudeToDecibel(maxPeak) <= mSilenceThreshold;
                        if (!isSilence && mEncoder != null && dos != null && !isIdle()) {
                            mEncoder.encodeData(dos, audioBuffer);
                        }
                    }
                }
            }
            // Reached after the recorder goes idle or a read error breaks the loop; the early
            // return for a replaced AudioRecord skips it.
            releaseOutputStream();

        } catch (Throwable e) {
            // Any Throwable, including runtime errors from the encoder or the gain step, is
            // reported and makes the result false.
            error = true;
            FabricHelper.report(this, "Failed to start record", e);
        }

        return !error;
    }

}
