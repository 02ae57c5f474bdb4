/*
 * Captures PCM audio from an AudioRecord on a background thread and hands it to an encoder, which
 * reports each write back through onWritten so the size, the elapsed time and the save limits are
 * tracked. Subclasses supply settings, the capture loop (writeAudioDataToFile or calibrateData)
 * and the notifications. A session runs reset, then start, then optionally pause and resume, then
 * stop, which finalizes the encoder, moves the file into the record folder, registers it and
 * builds a fresh encoder. The shared lock serializes stop, release and saveState. State can be
 * saved to preferences and restored piecewise by restoreValues, restoreStatus and createEncoder.
 */
package com.mivavan.soundrecorder.core.recorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;
import android.text.TextUtils;

import com.mivavan.soundrecorder.Constant;
import com.mivavan.soundrecorder.Settings;
import com.mivavan.soundrecorder.core.R;
import com.mivavan.soundrecorder.core.encoder.BaseEncoder;
import com.mivavan.soundrecorder.core.encoder.EncoderFactory;
import com.mivavan.soundrecorder.core.encoder.OutputFormat;
import com.mivavan.soundrecorder.core.encoder.mp4.MuxerWrapper;
import com.mivavan.soundrecorder.core.model.Audio;
import com.mivavan.soundrecorder.core.model.AudioManager;
import com.mivavan.soundrecorder.util.AudioUtil;
import com.mivavan.soundrecorder.util.EventBusUtil;
import com.mivavan.soundrecorder.util.FabricHelper;
import com.mivavan.soundrecorder.util.FileUtil;
import com.mivavan.soundrecorder.util.LogUtil;
import com.mivavan.soundrecorder.util.PrefUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class Recorder implements Constant, BaseEncoder.OnDataEncodedListener {

    /**
     * 2^15 = 32768, the magnitude of the most negative signed 16-bit PCM sample, which matches the
     * fixed 16-bit encoding set in reset; getMaxDecibel converts it to decibels.
     */
    public static final int MAX_AMPLITUDE = (int) Math.pow(2, 15);

    /**
     * Held by stop, release and saveState so they cannot interleave; start, pause and resume do
     * not take it.
     */
    protected final Object lock = new Object();
    protected Context context;

    protected AudioRecord mRecorder;
    protected int mSampleRate = 44100;
    /**
     * Set in start to the platform minimum buffer size times mBytePerElement, so with 16-bit PCM
     * it is twice the minimum, in bytes.
     */
    protected int mBufferSize;
    /**
     * Set in start to at least 1; see the worked example there.
     */
    protected int mSegmentSize;
    protected int mAudioSource = MediaRecorder.AudioSource.DEFAULT;
    /**
     * Derived from mChannelConfig in reset: 1 for mono, 2 for any other configuration.
     */
    protected int mChannelCount = 2;
    protected int mChannelConfig;
    protected int mAudioFormat;
    protected int mBitrate;

    protected float mGain;
    protected float mNormalizeAmplitude;
    /**
     * Set by setGain from AudioUtil.isUseGain, so it always follows the most recent gain.
     */
    protected boolean mUseGain = false;
    protected int mBytePerElement = 2;

    protected Thread mRecordThread;
    protected BaseEncoder mEncoder;
    protected OutputFormat mOutPutFormat;
    protected String mOutputFile;
    protected String mFileName;

    /**
     * When true, createEncoder writes to the calibrate file instead of mOutputFile, and the record
     * thread runs calibrateData.
     */
    protected boolean isCalibrateMode;
    protected int mSilenceThreshold;
    /**
     * Running total of encoded bytes, added to in onWritten, zeroed by reset and stop, saved and
     * restored through preferences.
     */
    protected long mFileSize;
    protected long mRecordedTime = 0;

    /**
     * start sets APPLYING when applying is true and DEMO otherwise; a non-calibrate stop leaves
     * DEMO and a calibrate stop leaves IDLE. saveState stores the constant's name and
     * restoreStatus parses it with valueOf, so renaming a constant breaks restoring a saved state.
     */
    public enum Status {
        STATUS_IDLE, STATUS_DEMO, STATUS_APPLYING, STATUS_RECORD_PAUSED, STATUS_STOPPING,
    }

    protected Status mStatus;

    protected Sound mSound;
    protected OriginalSound mOriginalSound;

    protected long mStartTime;

    protected Timer mTimer;
    protected SoundWave soundWave;

    /**
     * Opened together by buildOutputStream and closed together by releaseOutputStream; dos wraps
     * fos.
     */
    protected FileOutputStream fos;
    protected DataOutputStream dos;

    protected Recorder(Context context) {
        this.context = context;
        mSound = new Sound();
        mOriginalSound = new OriginalSound();
        mTimer = new Timer();
    }

    public Recorder calibrate(boolean on) {
        isCalibrateMode = on;
        return this;
    }

    /**
     * getValuesFromSettings runs first because the channel count below is derived from the
     * mChannelConfig it may set.
     */
    public Recorder reset(boolean calibrateMode) {
        calibrate(calibrateMode);
        getValuesFromSettings();

        mFileSize = 0;
        // For example, CHANNEL_IN_MONO gives 1 channel, while CHANNEL_IN_STEREO or any other value
        // gives 2.
        if (mChannelConfig == AudioFormat.CHANNEL_IN_MONO) {
            mChannelCount = 1;
        } else {
            mChannelCount = 2;
        }
        // The encoding is always 16-bit PCM, so each sample is 2 bytes and MAX_AMPLITUDE applies.
        mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
        mBytePerElement = 2;
        mNormalizeAmplitude = 0;

        // An output path equal to the one stored by saveState survives reset, so restoreValues can
        // later point buildOutputStream at the same file and append to it.
        if (mOutputFile != null && !mOutputFile.equals(PrefUtils.getString(context, R.string.pref_record_output_file, null)))
        // delete file when reset if it is not a temp file
        {
            LogUtil.i("Delete output file when reset %s", mOutputFile);
            FileUtil.deleteFile(mOutputFile);
            mOutputFile = null;
        }
        mStatus = Status.STATUS_IDLE;
        return this;
    }

    protected abstract void getValuesFromSettings();

    protected abstract boolean isSameConfig();

    public Recorder toFile(String fullPath) {
        mOutputFile = fullPath;
        return this;
    }

    /**
     * The result of the delete is ignored; the path is cleared either way.
     */
    public void clearOutput() {
        mFileName = null;
        if (mOutputFile != null) {
            new File(mOutputFile).delete();
            mOutputFile = null;
        }
    }

    /**
     * Builds the encoder for the current format, rate, channel count, buffer size and bitrate. It
     * throws when the factory returns null for an unsupported format. It also restores a frame
     * count that saveState left in preferences, clearing it so that only the next encoder gets it,
     * and registers this object so that encoded writes reach onWritten.
     */
    public void createEncoder() throws BaseEncoder.EncoderException {
        LogUtil.i("Build encoder");
        String outputFile;
        if (isCalibrateMode) {
            outputFile = FileUtil.getCalibrateFile(context).getAbsolutePath();
        } else {
            if (mOutputFile == null) {
                // A record file path is generated only when none is set, so a path restored from
                // preferences or given to toFile is kept.
                mOutputFile = FileUtil.generateRecordFile(context).getAbsolutePath();
            }
            outputFile = mOutputFile;
        }
        mEncoder = EncoderFactory.createEncoder(mOutPutFormat, context, mSampleRate, mChannelCount, mBufferSize, mBitrate, outputFile);
        if (mEncoder == null) {
            throw new BaseEncoder.EncoderException("Audio format is not supported yet");
        }
        if (PrefUtils.isSet(context, R.string.pref_record_frame_count)) {
            long frameCount = PrefUtils.getLong(context, R.string.pref_record_frame_count, 0);
            mEncoder.setFrame(frameCount);
            PrefUtils.clearPref(context, R.string.pref_record_frame_count);
            LogUtil.i("restore frame count %s", frameCount);
        }
        mEncoder.setOnDataEncodedListener(this);
    }


    /**
     * The result is true only when the AudioRecord reports it is recording. Error codes posted as
     * BusError: 4 for a nonpositive buffer or an encoder failure, 3 for IllegalStateException, 100
     * for IllegalArgumentException or NullPointerException. The record thread posts 3 when its
     * loop returns false and 2 on IOException.
     */
    public boolean start(final boolean applying) {
        int errorCode = 100;

        // getMinBufferSize returns a negative error code for unsupported parameters; multiplied by
        // 2 it stays negative, which takes the errorCode 4 branch below.
        int bufferSize = AudioRecord.getMinBufferSize(mSampleRate, mChannelConfig, mAudioFormat);

        mBufferSize = bufferSize * mBytePerElement;
        // Integer arithmetic. For example, a 3584-byte minimum gives mBufferSize 7168; 7168/2/2 =
        // 1792, times 6 = 10752, divided by 44100 = 0, so the max makes it 1. At 44100 Hz the
        // value only exceeds 1 once mBufferSize reaches 29400 bytes.
        mSegmentSize = Math.max(1, mBufferSize / mBytePerElement / mBytePerElement * 6 / mSampleRate);
        if (mBufferSize > 0) {
            try {
                // An AudioRecord left by an earlier start (a session that failed, or a monitor
                // still running) is released once replaced; a thread still reading it then ends.
                AudioRecord previous = mRecorder;
                mRecorder = new AudioRecord(mAudioSource, mSampleRate, mChannelConfig, mAudioFormat, mBufferSize);
                if (previous != null) {
                    previous.release();
                }
                sendCrashlyticsInfo();
                LogUtil.enter("audio source: %s", mAudioSource);

                // Both effects attach to the new AudioRecord's session id, so they must follow its
                // creation.
                addNoiseSuppressor();
                removeEcho();

                // The encoder is rebuilt only when idle or missing; after a stop, which leaves
                // DEMO with a fresh encoder, that encoder is reused.
                if (isIdle() || mEncoder == null) {
                    createEncoder();
                }

                // Throws IllegalStateException when the AudioRecord failed to initialize, which
                // maps to errorCode 3.
                mRecorder.startRecording();
                mRecordThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (isCalibrateMode) {
                                if (!calibrateData()) {
                                    mStatus = Status.STATUS_IDLE;
                                    startServiceAction(context, "ACTION_RECORD_DISCARD");
                                    EventBusUtil.get().post(new BusError(3), context);
                                }
                            } else if (!writeAudioDataToFile()) {
                                mStatus = Status.STATUS_IDLE;
                                startServiceAction(context, "ACTION_RECORD_DISCARD");
                                EventBusUtil.get().post(new BusError(3), context);
                            }
                        } catch (IOException e) {
                            LogUtil.e("Error when write data to file: %s", e.getMessage());
                            startServiceAction(context, "ACTION_RECORD_DISCARD");
                            EventBusUtil.get().post(new BusError(2), context);
                            FabricHelper.report(this, "Recorder.start().run()", e);
                        }
                    }
                });
                // The thread loops while the recorder is not idle, so the status is set first.
                mStatus = applying ? Status.STATUS_APPLYING : Status.STATUS_DEMO;
                mRecordThread.start();
                errorCode = 0;
            } catch (IllegalStateException e) {
                LogUtil.e("Error when start record %s", e.getMessage());
                e.printStackTrace();
                errorCode = 3;
                FabricHelper.report(this, "Recorder.start()", e);
            } catch (IllegalArgumentException e) {
                LogUtil.e("Error when start record %s", e.getMessage());
                FabricHelper.report(this, "Recorder.start()", e);
            } catch (BaseEncoder.EncoderException e) {
                LogUtil.e("Error when start record %s", e.getMessage());
                errorCode = 4;
            } catch (NullPointerException e) {
                LogUtil.e("NullPointerException %s", e.getMessage());
                FabricHelper.report(this, "Recorder.start()", e);
            }
        } else {
            //bufferSize is error
            errorCode = 4;
        }

        // error checking
        if (errorCode == 0 && mRecorder != null && mRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            // errorCode can be 0 while the AudioRecord is not in the recording state; the failure
            // branch then posts BusError(0).
            mStatus = applying ? Status.STATUS_APPLYING : Status.STATUS_DEMO;
            return true;
        } else {
            LogUtil.i("Error when start recording code %s", errorCode);
            mStatus = Status.STATUS_IDLE;
            EventBusUtil.get().post(new BusError(errorCode), context);
            return false;
        }
    }

    /**
     * Runs entirely under the lock. The encoder is stopped before the file is finalized. With
     * applying false the temporary output is deleted, not saved. Any Throwable is swallowed, so a
     * failure part way leaves the steps after it undone.
     */
    public void stop(boolean applying) {
        synchronized (lock) {
            try {
                mFileSize = 0;
                mStatus = Status.STATUS_STOPPING;
                mEncoder.stop();
                MuxerWrapper.releaseInstance();
                File file = null;
                if (isCalibrateMode()) {
                    mStatus = Status.STATUS_IDLE;
                    try {
                        // The calibrate file is finalized in place and never moved or registered,
                        // so file stays null.
                        mEncoder.processFileOnComplete(FileUtil.getCalibrateFile(context).getAbsolutePath());
                        LogUtil.e("Calibrate file size %s bytes", FileUtil.getCalibrateFile(context).length());
                    } catch (IOException e) {
                        LogUtil.e("Error when create calibrate file");
                    }
                } else {
                    try {
                        File tempFile = new File(mOutputFile);
                        if (applying) {
                            mEncoder.processFileOnComplete(mOutputFile);
                            String fileName = tempFile.getName();
                            // For example, with a temp file named "rec" and mFileName "Meeting",
                            // and a format extension "wav", the result is Meeting.wav in the
                            // record folder. An empty or equal mFileName keeps "rec", giving
                            // rec.wav.
                            if (!TextUtils.isEmpty(mFileName) && !mFileName.equals(fileName)) {
                                fileName = mFileName;
                            }
                            String extension = FileUtil.getExtensionFromFormat(context, mOutPutFormat);

                            file = new File(FileUtil.getRecordFolder(context), fileName + "." + extension);
                            // A rename cannot move the file to another volume (a record folder
                            // changed while recording): it is copied there, then removed.
                            if (!tempFile.renameTo(file)) {
                                FileInputStream in = new FileInputStream(tempFile);
                                FileOutputStream out = new FileOutputStream(file);
                                byte[] buffer = new byte[8192];
                                // The loop ends when read returns -1 at end of stream.
                                for (int read; (read = in.read(buffer)) > 0; ) {
                                    out.write(buffer, 0, read);
                                }
                                in.close();
                                out.close();
                                tempFile.delete();
                            }
                            // The low-battery notice takes precedence: when both apply, only it is
                            // shown, and the low-storage flag stays set.
                            if (Settings.Battery.needShowLowBatteryAutoSaveNotify(context)) {
                                Settings.Battery.setAutoSaveFileName(context, fileName);
                                showAutoSaveOnLowBatteryNotification(context, fileName);
                            } else if (Settings.Storage.needShowLowStorageAutoSaveNotify(context)) {
                                showAutoSaveOnLowStorageNotification(context, fileName);
                                Settings.Storage.setShowLowStoragAutoSaveNotify(context, false);
                            }
                        } else {
                            LogUtil.e("Delete tempfile %s", tempFile.delete());
                        }
                    } catch (IOException e) {
                        LogUtil.e("Error when save file %s", e.getMessage());
                    } catch (NullPointerException e) {
                        FabricHelper.report(this, "stop/" + mOutputFile, e);
                    }
                    // A non-calibrate stop leaves DEMO rather than IDLE, so the next start skips
                    // createEncoder and uses the encoder built below.
                    mStatus = Status.STATUS_DEMO;
                }

                // A fresh path is prepared for the next session even after a calibrate stop.
                mOutputFile = FileUtil.generateRecordFile(context).getAbsolutePath();

                releaseOutputStream();

                setFileName(null);
                // Done while the old encoder is still assigned, so its frame counter is reset
                // before it is released.
                resetTime();
                try {
                    // we can ignore this
                    try{
                        mEncoder.release();
                    }catch (IllegalStateException e){
                        e.printStackTrace();
                    }

                    // The replacement encoder writes to the new output path and, if a frame count
                    // is stored in preferences, picks it up.
                    createEncoder();
                } catch (BaseEncoder.EncoderException e) {
                    e.printStackTrace();
                }

                // Only a moved file that exists is registered: added at index 0, marked as last
                // playing, given a waveform image, and queued for upload when cloud is enabled.
                if (file != null && file.exists()) {
                    Audio audio = new Audio(context, file);
                    AudioManager audioManager = AudioManager.getInstance(context);
                    audioManager.add(audio, 0);
                    audioManager.setLastPlaying(audio);

                    getSoundWave().createSoundWaveImage(audio);

                    if (Settings.enableCloud(context)) {
                        audioManager.addAudioToPendingUpload(audio);
                    }

                } else {
                    // release real data if file is not save
                    getSoundWave().resetRealData();
                }

                // The shared timer is zeroed and posted, with an empty wave event, so listeners
                // clear their displays.
                mTimer.time = 0;
                mTimer.fileLength = 0;
                EventBusUtil.get().post(mTimer, context);
                EventBusUtil.get().post(new SoundWave.OnData(), context);

                LogUtil.i("on Stopped");
            } catch (Throwable t) {
                // dont do other stuff
            }
        }
    }

    /**
     * Clears the elapsed time and the encoder's frame counter.
     */
    public void resetTime() {
        mRecordedTime = 0;
        if (mEncoder != null) {
            mEncoder.resetFrame();
        }
    }


    protected abstract void showAutoSaveOnLowStorageNotification(Context context, String fileName);

    protected abstract void showAutoSaveOnLowBatteryNotification(Context context, String fileName);

    /**
     * Status turns IDLE before anything is freed. The encoder is stopped only when not already
     * idle. AudioRecord.stop throws IllegalStateException when it is not recording, which is
     * ignored so that release still runs. Both references are nulled, so a later start builds new
     * ones.
     */
    public void release() {
        synchronized (lock) {
            LogUtil.e("Release record");
            mStatus = Status.STATUS_IDLE;
            if (mEncoder != null) {
                if (!mEncoder.isIdle()) {
                    mEncoder.stop();
                }
                try {
                    mEncoder.release();
                } catch (IllegalStateException e) {
                }
                mEncoder = null;
            }

            if (mRecorder != null) {
                try{
                    mRecorder.stop();
                } catch (IllegalStateException e){
                }
                mRecorder.release();
                mRecorder = null;
                mRecordThread = null;
            }
            releaseOutputStream();
        }
    }

    /**
     * Each stream is nulled after closing, so repeated calls do nothing.
     */
    protected void releaseOutputStream() {
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fos = null;
        }

        if (dos != null) {
            try {
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            dos = null;
        }
    }

    /**
     * An existing file is appended to, so a restored session continues the same file. A new file
     * is created with its parent folders, and only then does the encoder write its header through
     * prepareFile. With no output path no stream is opened and append stays true, so no header is
     * written.
     */
    protected void buildOutputStream() throws IOException {
        boolean append = true;
        if (mOutputFile != null) {
            File file = new File(mOutputFile);
            if (!file.exists()) {
                LogUtil.i("file out put not exists -> create new file %s and not append", mOutputFile);
                file.getParentFile().mkdirs();
                file.createNewFile();
                append = false;
            } else {
                LogUtil.i("File out put is exists -> append to %s", mOutputFile);
                append = true;
            }

            fos = new FileOutputStream(file, append);
            dos = new DataOutputStream(fos);
        }

        if (mEncoder != null && dos != null && !append) {
            mEncoder.prepareFile(dos);
        }

    }
    public String getOutputFile() {
        return mOutputFile;
    }

    public SoundWave getSoundWave() {
        return soundWave;
    }

    /**
     * The byte size divided by 2 twice. For example, 7168 bytes gives 1792, the sample count of
     * the platform minimum buffer.
     */
    public int getSamplePerBuffer() {
        return mBufferSize / mBytePerElement / mBytePerElement;
    }

    public boolean isPaused() {
        return mStatus == Status.STATUS_RECORD_PAUSED;
    }

    public boolean isApplying() {
        return mStatus == Status.STATUS_APPLYING;
    }

    public boolean isDemo() {
        return mStatus == Status.STATUS_DEMO;
    }

    public boolean isIdle() {
        return mStatus == Status.STATUS_IDLE;
    }

    public boolean isIdleOrDemo() {
        return isIdle() || isDemo();
    }

    public int getMaxDecibel() {
        return AudioUtil.amplitudeToDecibel(MAX_AMPLITUDE);
    }

    public int getSegmentSize() {
        return mSegmentSize;
    }

    /**
     * Allocated once in the constructor; this class never writes its fields.
     */
    public static class Sound {
        public int amplitude;
        public float normalizedAmplitude;
        public long time;
    }

    public static class OriginalSound {
        public int amplitude;
        public float normalizedAmplitude;
    }

    protected abstract boolean writeAudioDataToFile();

    protected abstract boolean calibrateData() throws IOException;

    public boolean isCalibrateMode() {
        return isCalibrateMode;
    }


    public static class FileChanged {
    }


    /**
     * One instance is reused and posted for every update, so receivers see later changes to the
     * same object.
     */
    public static class Timer {
        public long time;
        public long fileLength;
    }

    /**
     * Codes posted by start and the record thread; see start for their meaning.
     */
    public static class BusError {
        public int errorCode;

        public BusError(int errorCode) {
            this.errorCode = errorCode;
        }
    }

    /**
     * Held so the effects stay referenced and enabled while recording.
     */
    private AudioEffect mNoiseSuppressor;
    private AudioEffect mEchoCanceler;

    /**
     * NoiseSuppressor.create can return null, in which case setEnabled throws
     * NullPointerException. That exception is caught and ignored, so recording goes on without the
     * effect.
     */
    protected void addNoiseSuppressor() {
        //add noise filter

        if (enableNoiseSuppressor()) {
            int audioSession = mRecorder.getAudioSessionId();
            try {
                if (NoiseSuppressor.isAvailable()) {
                    LogUtil.i("add noise suppressor");
                    // Kept and enabled: a created effect is bypassed until enabled, and released
                    // once nothing refers to it.
                    mNoiseSuppressor = NoiseSuppressor.create(audioSession);
                    mNoiseSuppressor.setEnabled(true);
                } else {
                    LogUtil.w("Noise suppressor not available");
                }
            } catch (NullPointerException e) {
            }
        }
    }

    protected abstract boolean enableNoiseSuppressor();

    protected abstract boolean enableRemoveEcho();

    protected abstract void sendCrashlyticsInfo();

    protected abstract void startServiceAction(Context context, String action);

    /**
     * Reports 0 without an encoder or in IDLE or DEMO, so only an applying, paused or stopping
     * session shows time.
     */
    public long getRecordedTime() {
        return mEncoder == null || isIdleOrDemo() ? 0 : mRecordedTime;
    }

    /**
     * Requires an encoder; there is no status check, so it also pauses from DEMO.
     */
    public void pause() {
        mEncoder.pause();
        mStatus = Status.STATUS_RECORD_PAUSED;
    }

    /**
     * Acts only when paused, and always returns to APPLYING.
     */
    public void resume() {
        if (isPaused()) {
            mEncoder.resume();
            mStatus = Status.STATUS_APPLYING;
        }
    }

    public BaseEncoder getEncoder() {
        return mEncoder;
    }

    public float getNormalizeAmplitude() {
        return mNormalizeAmplitude;
    }

    protected void removeEcho() {
        if (enableRemoveEcho()) {
            int audioSessionId = mRecorder.getAudioSessionId();
            if (AcousticEchoCanceler.isAvailable()) {
                LogUtil.i("Add remove echo");
                // Checked for null here, unlike the noise suppressor, which relies on catching the
                // exception.
                mEchoCanceler = AcousticEchoCanceler.create(audioSessionId);
                if (mEchoCanceler != null) {
                    mEchoCanceler.setEnabled(true);
                }
            } else {
                LogUtil.w("Remove echo is not available");
            }
        }
    }

    /**
     * Updates the shared Timer and posts it.
     */
    protected void updateTimer(long fileLength, long time) {
        mTimer.fileLength = fileLength;
        mTimer.time = time;
        EventBusUtil.get().post(mTimer, context);
    }

    protected static Recorder instance;

    public Recorder setGain(float gain) {
        this.mGain = gain;
        mUseGain = AudioUtil.isUseGain(gain);
        return this;
    }

    public Recorder setFileName(String fileName) {
        this.mFileName = fileName;
        return this;
    }

    /**
     * Fallback order: the chosen name, then the output file's name, then the platform's
     * unknown-name string.
     */
    public String getOutputFileName() {
        String outputFileName = null;
        if (mFileName != null) {
            outputFileName = mFileName;
        } else if (mOutputFile != null) {
            outputFileName = new File(mOutputFile).getName();
        } else {
            outputFileName = context.getString(android.R.string.unknownName);
        }
        return outputFileName;
    }

    public int getSilenceThreshold() {
        return mSilenceThreshold;
    }

    public Recorder setSilenceThreshold(int silenceThreshold) {
        this.mSilenceThreshold = silenceThreshold;
        return this;
    }

    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status status) {
        this.mStatus = status;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    /**
     * A missing encoder or status throws NullPointerException, which is reported and skips the
     * remaining keys. The frame count written last is consumed by the next createEncoder.
     */
    public void saveState() {
        synchronized (lock) {
            LogUtil.i("Save record state");
            try {
                PrefUtils.setString(context, R.string.pref_record_file_name, getOutputFileName());
                PrefUtils.setString(context, R.string.pref_record_output_file, mOutputFile);
                PrefUtils.setLong(context, R.string.pref_record_file_size, mFileSize);
                PrefUtils.setLong(context, R.string.pref_record_time, mRecordedTime);
                PrefUtils.setString(context, R.string.pref_record_status, mStatus.name());
                PrefUtils.setLong(context, R.string.pref_record_frame_count, mEncoder.getFrame());
            } catch (NullPointerException e) {
                LogUtil.e("Wrong life cycle");
                FabricHelper.report(this, "saveState", e);
            }
        }
    }

    public void clearSavedValues() {
        PrefUtils.clearPref(context, R.string.pref_record_file_name);
        PrefUtils.clearPref(context, R.string.pref_record_output_file);
        PrefUtils.clearPref(context, R.string.pref_record_file_size);
        PrefUtils.clearPref(context, R.string.pref_record_time);
        PrefUtils.clearPref(context, R.string.pref_record_status);
        PrefUtils.clearPref(context, R.string.pref_record_frame_count);
    }

    /**
     * True only when all six keys written by saveState are present.
     */
    public boolean hasSavedValues() {
        return PrefUtils.isSet(context, R.string.pref_record_file_name)
                && PrefUtils.isSet(context, R.string.pref_record_output_file)
                && PrefUtils.isSet(context, R.string.pref_record_file_size)
                && PrefUtils.isSet(context, R.string.pref_record_time)
                && PrefUtils.isSet(context, R.string.pref_record_status)
                && PrefUtils.isSet(context, R.string.pref_record_frame_count)
                ;
    }

    /**
     * Each value present is read and then cleared, so it restores once. The recorded time is
     * cleared without being read, since onWritten derives it from the file size. Status and frame
     * count are left for restoreStatus and createEncoder.
     */
    public void restoreValues() {
        if (PrefUtils.isSet(context, R.string.pref_record_file_name)) {
            mFileName = PrefUtils.getString(context, R.string.pref_record_file_name, mFileName);
            PrefUtils.clearPref(context, R.string.pref_record_file_name);
            LogUtil.e("Restore fileName %s", mFileName);
        }
        if (PrefUtils.isSet(context, R.string.pref_record_output_file)) {
            mOutputFile = PrefUtils.getString(context, R.string.pref_record_output_file, mOutputFile);
            PrefUtils.clearPref(context, R.string.pref_record_output_file);
            LogUtil.e("Restore outputFile %s", mOutputFile);
        }
        if (PrefUtils.isSet(context, R.string.pref_record_file_size)) {
            mFileSize = PrefUtils.getLong(context, R.string.pref_record_file_size, mFileSize);
            PrefUtils.clearPref(context, R.string.pref_record_file_size);
            LogUtil.e("Restore fileSize %s", mFileSize);
        }

        PrefUtils.clearPref(context, R.string.pref_record_time);
    }

    public void restoreStatus() {
        if (PrefUtils.isSet(context, R.string.pref_record_status)) {
            // valueOf throws IllegalArgumentException for a stored name that matches no constant.
            mStatus = Status.valueOf(PrefUtils.getString(context, R.string.pref_record_status, mStatus.name()));
            PrefUtils.clearPref(context, R.string.pref_record_status);
            LogUtil.e("Restore status %s", mStatus);
        }
    }


    /**
     * Called by the encoder after each write. The elapsed time comes from the encoder's duration
     * for the accumulated size, and the timer is posted only when that value changes.
     */
    @Override
    public void onWritten(long writtenBytes, long time) {
        // The default of -1 means no size limit.
        long maxFileSizeBytes = PrefUtils.getLong(context, R.string.pref_max_bytes, -1);
        mFileSize += writtenBytes;
        long recordedTime;
        if (mEncoder != null) {
            recordedTime = mEncoder.getDuration(mFileSize);
        } else {
            FabricHelper.report(this, "onWritten", new NullPointerException("Null encoder"));
            LogUtil.e("NULL ENCODER");
            recordedTime = 0;
        }

        if (recordedTime != mRecordedTime) {
            updateTimer(mFileSize, mRecordedTime);
            mRecordedTime = recordedTime;
        }

        // For example, with a limit of 1000000 bytes, each write once the total reaches it
        // requests another save until the session stops.
        if (maxFileSizeBytes != -1 && mFileSize >= maxFileSizeBytes) {
            LogUtil.w("Reach to maximum bytes maxBytes: %s, file size %s", maxFileSizeBytes, mFileSize);
            startServiceAction(context, "ACTION_RECORD_SAVE");
        }

        if (FileUtil.isOutOfDiskSpace()) {
            LogUtil.w("Out of disk space");
            // The flag makes the next applying stop show the low-storage notice, unless the
            // low-battery notice takes precedence.
            Settings.Storage.setShowLowStoragAutoSaveNotify(context, true);
            startServiceAction(context, "ACTION_RECORD_SAVE");
        }

    }

}
