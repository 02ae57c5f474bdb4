/*
 * Singleton that captures 16-bit PCM from an AudioRecord on a background thread, measures
 * per-segment amplitudes for level events and the waveform, and passes buffers that are not silent
 * to a format-specific encoder. getInstance builds the recorder and calls reset, which loads the
 * selected or calibration profile. start(applying) then opens the AudioRecord, builds an encoder
 * if idle and launches the read loop, which runs until mStatus becomes STATUS_IDLE. pause, resume
 * and stop change mStatus and the encoder under that loop. The encoder reports each write through
 * onWritten, which tracks size and duration. saveState writes the session to preferences;
 * restoreValues, restoreStatus and createEncoder each read it back once.
 */
package com.mivavan.soundrecorder.recorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.text.TextUtils;

import com.mivavan.soundrecorder.encoder.AACEncoder;
import com.mivavan.soundrecorder.encoder.AMRNBEncoder;
import com.mivavan.soundrecorder.encoder.AMRWBEncoder;
import com.mivavan.soundrecorder.encoder.BaseEncoder;
import com.mivavan.soundrecorder.encoder.FlacEncoder;
import com.mivavan.soundrecorder.encoder.Mp3Encoder;
import com.mivavan.soundrecorder.encoder.Mp4Encoder;
import com.mivavan.soundrecorder.encoder.WaveEncoder;
import com.mivavan.soundrecorder.encoder.mp4.MuxerWrapper;
import com.mivavan.soundrecorder.model.Audio;
import com.mivavan.soundrecorder.model.AudioManager;
import com.mivavan.soundrecorder.model.Profile;
import com.mivavan.soundrecorder.model.ProfileManager;
import com.mivavan.soundrecorder.settings.Settings;
import com.mivavan.soundrecorder.util.AudioUtil;
import com.mivavan.soundrecorder.util.EventBusUtil;
import com.mivavan.soundrecorder.util.FabricHelper;
import com.mivavan.soundrecorder.util.FileUtil;
import com.mivavan.soundrecorder.util.LogUtil;
import com.mivavan.soundrecorder.util.PrefUtils;
import com.hootapps.soundrecorder.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class Recorder implements BaseEncoder.OnDataEncodedListener {
    /**
     * 2^15 = 32768, the largest magnitude of a signed 16-bit sample; getMaxDecibel converts it to
     * decibels as the top of the scale.
     */
    public static final int MAX_AMPLITUDE = (int) Math.pow(2, 15);

    /**
     * Created once, with the context of the first getInstance call; later contexts are ignored.
     */
    private static Recorder instance;
    /**
     * This object, like mSound and mTimer, is reused and posted again on each update, so
     * subscribers always receive the same instance with new field values.
     */
    private final OriginalSound mOriginalSound;
    Context mContext;
    private Sound mSound;
    private Timer mTimer;
    private Thread mRecordThread;
    private AudioRecord mRecorder;
    private BaseEncoder mEncoder;
    /**
     * Fetched in reset; fed normalized amplitudes by updateSound outside calibrate mode, and used
     * by stop to build or clear the waveform.
     */
    protected SoundWave mSoundWave;
    /**
     * Together with dos, the stream for the main recording. buildOutputStream opens it on the
     * first buffer recorded while applying, and releaseOutputStream closes it.
     */
    private FileOutputStream fos;
    private DataOutputStream dos;

    protected int mAudioSource = 0;
    protected long mRecordedTime = 0;
    protected Status mStatus;
    protected float mGain;
    protected int mSilence;
    protected boolean mUseGain = false;
    protected int mSampleRate;
    protected int mChannelCount;
    protected int mChannelConfig;
    /**
     * Number of slices each read buffer is split into, with one amplitude update per slice;
     * computed in start and at least 1.
     */
    private int mSegmentSize;
    private int mAudioFormat;
    /**
     * Bytes per 16-bit sample; set to 2 in reset and used to turn AudioRecord's byte sizes into
     * sample counts.
     */
    private int mBytePerElement;
    private int mBufferSize;
    protected OutputFormat mOutPutFormat;
    protected String mOutputFile;
    protected String mFileName;

    protected long mStartTime;
    protected int mAmplitude;
    protected long mFileSize;
    protected float mNormalizeAmplitude;
    /**
     * Switches the profile, the encoder's output path, the read loop and stop handling to the
     * calibration file.
     */
    protected boolean isCalibrateMode;

    /**
     * Only sets up the reused event objects; getInstance calls reset(false) right after so that
     * profile values and status are loaded.
     */
    private Recorder(Context context) {
        mContext = context;
        mSound = new Sound();
        mOriginalSound = new OriginalSound();
        mTimer = new Timer();
    }

    public static synchronized Recorder getInstance(Context context) {
        if (instance == null) {
            instance = new Recorder(context);
            instance.reset(false);
        }
        return instance;
    }

    /**
     * Only stores the flag. It takes effect through the next reset, createEncoder or start.
     */
    public Recorder calibrate(boolean isCalibrateMode) {
        this.isCalibrateMode = isCalibrateMode;
        return this;
    }

    /**
     * Deletes any pending output file and forgets both the path and the chosen name, so
     * getOutputFileName falls back to the unknown-name string.
     */
    public void clearOutput() {
        mFileName = null;
        if (mOutputFile != null) {
            File file = new File(mOutputFile);
            file.delete();
            mOutputFile = null;
        }
    }

    /**
     * The MP4 encoder is the only one given a path, because it writes its own file; every other
     * encoder writes to the DataOutputStream passed to prepareFile and encodeData. Every branch
     * except WAV uses mBufferSize, so start must have set it first. A format with no branch throws
     * EncoderException, which start turns into error code 4.
     */
    public void createEncoder() throws BaseEncoder.EncoderException {
        LogUtil.i("Build encoder");
        if (mOutPutFormat == OutputFormat.WAV) {
            mEncoder = new WaveEncoder(mSampleRate, mChannelCount);
        } else if (mOutPutFormat == OutputFormat.AAC) {
            mEncoder = new AACEncoder(mSampleRate, mChannelCount, mBufferSize);
        } else if (mOutPutFormat == OutputFormat.AMR) {
            mEncoder = new AMRNBEncoder(mSampleRate, mChannelCount, mBufferSize);
        } else if (mOutPutFormat == OutputFormat.THREE_GPP) {
            mEncoder = new AMRWBEncoder(mSampleRate, mChannelCount, mBufferSize);
        } else if (mOutPutFormat == OutputFormat.MP3) {
            mEncoder = new Mp3Encoder(mSampleRate, mChannelCount, mBufferSize);
        } else if (mOutPutFormat == OutputFormat.FLAC) {
            mEncoder = new FlacEncoder(mSampleRate, mChannelCount, mBufferSize);
        } else if (mOutPutFormat == OutputFormat.MP4) {
            String output;
            if (isCalibrateMode) {
                output = FileUtil.getCalibrateFile(mContext).getAbsolutePath();
            } else {
                // Outside calibrate mode a path is created on demand, so the MP4 encoder always
                // gets a file even before toFile or stop has set one.
                if (mOutputFile == null) {
                    mOutputFile = FileUtil.generateRecordFile(mContext).getAbsolutePath();
                }
                output = mOutputFile;
            }
            mEncoder = new Mp4Encoder(mContext, mSampleRate, mChannelCount, mBufferSize, output);
        } else {
            throw new BaseEncoder.EncoderException("Audio format is not supported yet");
        }

        // Picks up the frame count saved by saveState and clears it, so it is restored at most
        // once, into the first encoder built after the save.
        if (PrefUtils.isSet(mContext, R.string.pref_record_frame_count)) {
            long frameCount = PrefUtils.getLong(mContext, R.string.pref_record_frame_count, 0L);
            mEncoder.setFrame(frameCount);
            PrefUtils.clearPref(mContext, R.string.pref_record_frame_count);
            LogUtil.i("restore frame count %s", frameCount);
        }
        // Registers this recorder, so every encoder write reaches onWritten.
        mEncoder.setOnDataEncodedListener(this);
    }

    public String getAudioInfo() {
        return ProfileManager.get(mContext).getSelected().getSummary(mContext, true);
    }

    public int getMaxDecibel() {
        return AudioUtil.amplitudeToDecibel(MAX_AMPLITUDE);
    }

    public float getNormalizeAmplitude() {
        return mNormalizeAmplitude;
    }

    public String getOutputFile() {
        return mOutputFile;
    }

    /**
     * Order of precedence: the name set with setFileName, then the last path segment of the output
     * file, then the platform's unknown-name string.
     */
    public String getOutputFileName() {
        if (mFileName != null) {
            return mFileName;
        } else if (mOutputFile != null) {
            File file = new File(mOutputFile);
            return file.getName();
        } else {
            return mContext.getString(android.R.string.unknownName);
        }
    }

    public long getRecordedTime() {
        // Reports 0 while idle or monitoring, so a time left over from a previous session is never
        // shown.
        if (mEncoder == null || isIdleOrDemo()) {
            return 0;
        }
        return mRecordedTime;
    }

    /**
     * Divides by two bytes twice: for example, 8192 bytes / 2 / 2 = 2048.
     */
    public int getSamplePerBuffer() {
        return mBufferSize / mBytePerElement / mBytePerElement;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getSegmentSize() {
        return mSegmentSize;
    }

    public int getSilence() {
        return mSilence;
    }

    public SoundWave getSoundWave() {
        return mSoundWave;
    }

    public Status getStatus() {
        return mStatus;
    }

    /**
     * In calibrate mode the config profile is used, falling back to the selected one when it is
     * null. Gain and silence go through their setters so that mUseGain is recomputed.
     */
    protected void getValuesFromSettings() {
        Profile profile;
        if (isCalibrateMode) {
            profile = ProfileManager.get(mContext).getConfigProfile();
            if (profile == null) {
                LogUtil.e("Error when get config profile");
                profile = ProfileManager.get(mContext).getSelected();
            }
        } else {
            profile = ProfileManager.get(mContext).getSelected();
        }
        mSampleRate = profile.getRate();
        mChannelConfig = profile.getChanel();
        // Only CHANNEL_IN_STEREO counts as two channels here. reset then recomputes the count with
        // the opposite test, so after reset any config other than CHANNEL_IN_MONO counts as two.
        mChannelCount = mChannelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        mOutPutFormat = profile.getFormat();
        setGain(profile.getGain());
        setSilence(profile.getSilence());
    }

    public boolean isApplying() {
        return mStatus == Status.STATUS_APPLYING;
    }

    public boolean isCalibrateMode() {
        return isCalibrateMode;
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

    public boolean isPaused() {
        return mStatus == Status.STATUS_RECORD_PAUSED;
    }

    public boolean isSameConfig(Profile profile) {
        // Compares the five profile values this recorder uses; gain is compared as an exact float.
        return mOutPutFormat == profile.getFormat() && mSampleRate == profile.getRate() && mChannelConfig == profile.getChanel() && mSilence == profile.getSilence() && mGain == profile.getGain();
    }

    @Override
    public void onWritten(long bytes, long frame) {
        // A missing preference gives -1, which means no size limit.
        long maxSpace = PrefUtils.getLong(mContext, R.string.pref_max_bytes, -1);
        // Accumulates every byte the encoder reports. The encoder turns the running total into a
        // duration, so the time shown follows the data written, not the wall clock.
        mFileSize += bytes;
        long time = 0;
        if (mEncoder != null) {
            time = mEncoder.getDuration(mFileSize);
        } else {
            // The write is still counted, but the duration stays 0.
            FabricHelper.report(this, "onWritten", new NullPointerException("Null encoder"));
        }

        // Limits timer and wearable updates to writes that change the duration.
        if (time != mRecordedTime) {
            // The new duration is stored first, so the timer and the watch get the duration after
            // this write.
            mRecordedTime = time;
            updateTimer(mFileSize, mRecordedTime);
        }

        // Example: with a limit of 1,000,000 bytes, a write that brings the total to 1,000,512
        // asks the service to save. Every later write while the total stays at or above the limit
        // asks again.
        if (maxSpace != -1 && mFileSize >= maxSpace) {
            LogUtil.w("Reach to maximum bytes maxBytes: %s, file size %s", maxSpace, mFileSize);
            RecordService.start(mContext, "ACTION_RECORD_SAVE");
        }

        // Disk space is checked on each write, independently of the byte limit.
        if (FileUtil.isOutOfDiskSpace()) {
            LogUtil.w("Out of disk space");
            RecordService.start(mContext, "ACTION_RECORD_SAVE");
        }
    }

    /**
     * Needs an existing encoder. The read loop keeps running and keeps posting levels, but
     * isApplying is now false, so no buffers are encoded until resume.
     */
    public void pause() {
        mEncoder.pause();
        mStatus = Status.STATUS_RECORD_PAUSED;
    }

    /**
     * The status is set to idle first, so the read loop ends at its next check.
     * IllegalStateException from the encoder or the AudioRecord is ignored so that the rest of the
     * teardown still runs.
     */
    public void release() {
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
            try {
                mRecorder.stop();
            } catch (IllegalStateException e) {
            }
            mRecorder.release();
            mRecorder = null;
            mRecordThread = null;
        }
        releaseOutputStream();
    }

    /**
     * Reloads profile values and clears the level and size counters without touching a running
     * AudioRecord or encoder. Sample format is fixed at 16-bit PCM, 2 bytes per sample.
     */
    public Recorder reset(boolean calibrateMode) {
        calibrate(calibrateMode);
        getValuesFromSettings();

        mFileSize = 0;
        mSoundWave = SoundWave.get(mContext);
        if (mChannelConfig == AudioFormat.CHANNEL_IN_MONO) {
            mChannelCount = 1;
        } else {
            mChannelCount = 2;
        }

        mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
        mBytePerElement = 2;
        mAmplitude = 0;
        mNormalizeAmplitude = 0.f;
        // The current output file is deleted unless it matches the path stored by saveState, so a
        // recording persisted for restoration survives a reset.
        if (mOutputFile != null) {
            String savedOutputFile = PrefUtils.getString(mContext, R.string.pref_record_output_file, null);
            if (!mOutputFile.equals(savedOutputFile)) {
                LogUtil.i("Delete output file when reset %s", mOutputFile);
                new File(mOutputFile).delete();
                mOutputFile = null;
            }
        }
        mStatus = Status.STATUS_IDLE;
        return this;
    }

    /**
     * Clears both the local duration and the encoder's frame counter, so the next recording starts
     * at zero.
     */
    public void resetTime() {
        mRecordedTime = 0;
        if (mEncoder != null) {
            mEncoder.resetFrame();
        }
    }

    public void restoreStatus() {
        // The fallback is the current status name. An unknown saved name makes valueOf throw
        // IllegalArgumentException. The preference is cleared afterwards, so the status is
        // restored at most once.
        if (PrefUtils.isSet(mContext, R.string.pref_record_status)) {
            String status = PrefUtils.getString(mContext, R.string.pref_record_status, mStatus.name());
            mStatus = Status.valueOf(status);
            PrefUtils.clearPref(mContext, R.string.pref_record_status);
            LogUtil.i("Restore status %s", mStatus);
        }
    }

    /**
     * Each value is restored only if it was saved, then cleared. The saved time is dropped rather
     * than read back; onWritten recomputes the duration from the restored file size on the next
     * write.
     */
    public void restoreValues() {
        if (PrefUtils.isSet(mContext, R.string.pref_record_file_name)) {
            mFileName = PrefUtils.getString(mContext, R.string.pref_record_file_name, mFileName);
            PrefUtils.clearPref(mContext, R.string.pref_record_file_name);
            LogUtil.i("Restore fileName %s", mFileName);
        }
        if (PrefUtils.isSet(mContext, R.string.pref_record_output_file)) {
            mOutputFile = PrefUtils.getString(mContext, R.string.pref_record_output_file, mOutputFile);
            PrefUtils.clearPref(mContext, R.string.pref_record_output_file);
            LogUtil.i("Restore outputFile %s", mOutputFile);
        }
        if (PrefUtils.isSet(mContext, R.string.pref_record_file_size)) {
            mFileSize = PrefUtils.getLong(mContext, R.string.pref_record_file_size, mFileSize);
            PrefUtils.clearPref(mContext, R.string.pref_record_file_size);
            LogUtil.i("Restore fileSize %s", mFileSize);
        }
        PrefUtils.clearPref(mContext, R.string.pref_record_time);
    }

    public void resume() {
        // Only a paused recording resumes; calls in any other status are ignored.
        if (isPaused()) {
            mEncoder.resume();
            mStatus = Status.STATUS_APPLYING;
        }
    }

    /**
     * Writes the values read back by restoreValues, restoreStatus and createEncoder. The frame
     * count comes last, so a null encoder, caught as NullPointerException, still leaves the
     * earlier values saved.
     */
    public void saveState() {
        LogUtil.i("Save record state");
        try {
            PrefUtils.setString(mContext, R.string.pref_record_file_name, getOutputFileName());
            PrefUtils.setString(mContext, R.string.pref_record_output_file, mOutputFile);
            PrefUtils.setLong(mContext, R.string.pref_record_file_size, mFileSize);
            PrefUtils.setLong(mContext, R.string.pref_record_time, mRecordedTime);
            PrefUtils.setString(mContext, R.string.pref_record_status, mStatus.name());
            PrefUtils.setLong(mContext, R.string.pref_record_frame_count, mEncoder.getFrame());
        } catch (NullPointerException e) {
            LogUtil.e("Wrong life cycle");
            FabricHelper.report(this, "saveState", e);
        }
    }

    /**
     * Also called with null by stop. Each call notifies event subscribers and the wearable
     * listener, even when the name is unchanged.
     */
    public Recorder setFileName(String fileName) {
        mFileName = fileName;
        EventBusUtil.post(new FileChanged(), mContext);
        RecorderWearListener.onRecordStateChanged(mContext);
        return this;
    }

    public Recorder setGain(float gain) {
        mGain = gain;
        // AudioUtil decides whether this gain needs applying; the read loops scale buffers only
        // when mUseGain is true.
        mUseGain = AudioUtil.isUseGain(mGain);
        return this;
    }

    public Recorder setSilence(int silence) {
        mSilence = silence;
        return this;
    }

    /**
     * Sets the status only, with no effect on the encoder or the AudioRecord.
     */
    public void setStatus(Status status) {
        mStatus = status;
    }

    public boolean start(final boolean applying) {
        int errorCode = 0;
        try {
            // The minimum buffer in bytes, doubled. Example: a minimum of 3584 gives 7168. An
            // error result from getMinBufferSize stays negative after doubling, which the check
            // below turns into code 4.
            mBufferSize = AudioRecord.getMinBufferSize(mSampleRate, mChannelConfig, mAudioFormat) * mBytePerElement;
            if (mOutPutFormat == OutputFormat.MP3) {
                // Align the buffer to whole MP3 frames of 1152 samples per channel
                mBufferSize = mBufferSize / (mChannelCount * 1152) * (1152 * mChannelCount);
            }

            // Integer steps from left to right. Example: 32768 bytes at 8000 Hz gives 16384, then
            // 8192, then × 6 = 49152, then / 8000 = 6 segments. At 7168 bytes and 44100 Hz the
            // result is 0, which is raised to 1.
            mSegmentSize = Math.max(1, (mBufferSize / mBytePerElement) / mBytePerElement * 6 / mSampleRate);
            if (mBufferSize <= 0) {
                errorCode = 4;
            }

            if (errorCode == 0) {
                // An invalid parameter makes the constructor throw IllegalArgumentException,
                // reported as code 100. The audio effects below attach to this recorder's session,
                // so they are added after it exists.
                mRecorder = new AudioRecord(mAudioSource, mSampleRate, mChannelConfig, mAudioFormat, mBufferSize);
                addNoiseSuppressor();
                removeEcho();
                // An encoder is built only from idle. Coming from demo, the encoder that stop
                // already rebuilt is reused.
                if (isIdle()) {
                    createEncoder();
                }
                mRecorder.startRecording();
                // Runs the calibration loop or the file loop until the status becomes idle. A read
                // error sets idle, asks the service to discard and posts code 3; an IOException
                // asks to discard and posts code 2.
                mRecordThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            boolean error;
                            if (isCalibrateMode) {
                                error = !calibrateData();
                            } else {
                                error = !writeAudioDataToFile();
                            }

                            if (error) {
                                mStatus = Status.STATUS_IDLE;
                                RecordService.start(mContext, "ACTION_RECORD_DISCARD");
                                EventBusUtil.post(new BusError(3), mContext);
                            }
                        } catch (IOException e) {
                            LogUtil.e("Error when write data to file: %s", e.getMessage());
                            RecordService.start(mContext, "ACTION_RECORD_DISCARD");
                            EventBusUtil.post(new BusError(2), mContext);
                        }
                    }
                });
                mRecordThread.start();
            }

        } catch (IllegalStateException e) {
            LogUtil.e("Error when start record %s", e.getMessage());
            e.printStackTrace();
            errorCode = 3;
        } catch (IllegalArgumentException e) {
            LogUtil.e("Error when start record %s", e.getMessage());
            errorCode = 100;
        } catch (BaseEncoder.EncoderException e) {
            LogUtil.e("Error when start record %s", e.getMessage());
            errorCode = 4;
        }

        boolean isSuccess = false;
        // Success needs both a clean setup and an AudioRecord that actually reports recording.
        // Without applying, the status becomes demo, in which levels are shown but nothing is
        // written.
        if (errorCode == 0 && mRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            mStatus = applying ? Status.STATUS_APPLYING : Status.STATUS_DEMO;
            isSuccess = true;
        } else {
            LogUtil.i("Error when start recording code %s", errorCode);
            mStatus = Status.STATUS_IDLE;
            // If the AudioRecord did not reach the recording state without any exception, code 0
            // is posted.
            EventBusUtil.post(new BusError(errorCode), mContext);
        }

        return isSuccess;
    }

    /**
     * STATUS_STOPPING makes isApplying false, so the read loop stops encoding while the encoder is
     * finished. The muxer singleton is released right after the encoder stops.
     */
    public void stop(boolean saved) {
        mFileSize = 0;
        mStatus = Status.STATUS_STOPPING;
        mEncoder.stop();
        MuxerWrapper.releaseInstance();
        File audioFile;

        if (isCalibrateMode()) {
            // Setting idle here ends the calibration loop; the calibration file is finalized in
            // place, and no Audio is added.
            mStatus = Status.STATUS_IDLE;
            audioFile = null;
            try {
                mEncoder.processFileOnComplete(FileUtil.getCalibrateFile(mContext).getAbsolutePath());
                LogUtil.e("Calibrate file size %s bytes", FileUtil.getCalibrateFile(mContext).length());
            } catch (IOException e) {
                LogUtil.e("Error when create calibrate file");
            }
        } else {
            try {
                // A null mOutputFile makes the File constructor throw NullPointerException, which
                // is caught below and reported with that path.
                File tempFile = new File(mOutputFile);
                if (saved) {
                    mEncoder.processFileOnComplete(mOutputFile);
                    String fileName = tempFile.getName();
                    // The chosen name wins when it is non-empty and differs. Example: temp name
                    // tmp1 with mFileName Meeting gives Meeting, a dot and the format's extension,
                    // in the record folder.
                    if (!TextUtils.isEmpty(mFileName) && !mFileName.equals(fileName)) {
                        fileName = mFileName;
                    }
                    File savedFile = new File(FileUtil.getRecordFolder(mContext), fileName + "." + FileUtil.getExtensionFromFormat(mContext, mOutPutFormat));
                    // A failed rename leaves nothing at savedFile, so nothing is added to the list.
                    audioFile = tempFile.renameTo(savedFile) ? savedFile : null;
                } else {
                    audioFile = null;
                    // A discarded recording is deleted.
                    boolean delete = tempFile.delete();
                    LogUtil.e("Delete tempfile %s", delete);
                }
            } catch (IOException e) {
                LogUtil.e("Error when save file %s", e.getMessage());
                audioFile = null;
            } catch (NullPointerException e) {
                FabricHelper.report(this, "stop/" + mOutputFile, e);
                audioFile = null;
            }

            // Returns to demo, so the read loop keeps running and showing levels after the file is
            // closed.
            mStatus = Status.STATUS_DEMO;
        }
        // A fresh path is generated before createEncoder, so an MP4 encoder built below writes to
        // the next file rather than to the one just saved.
        mOutputFile = FileUtil.generateRecordFile(mContext).getAbsolutePath();
        releaseOutputStream();

        // reset
        setFileName(null);
        resetTime();
        try {
            // The finished encoder is released and replaced, so the next start from demo records
            // into a clean encoder.
            mEncoder.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        try {
            createEncoder();
        } catch (BaseEncoder.EncoderException e) {
            e.printStackTrace();
        }

        // A saved file is added at the top of the list, marked as last played and given a waveform
        // image, and queued for upload when cloud is enabled. Otherwise the live waveform data is
        // cleared.
        if(audioFile != null) {
            Audio audio = new Audio(mContext, audioFile);
            AudioManager audioManager = AudioManager.getInstance(mContext);
            audioManager.add(audio, 0);
            audioManager.setLastPlaying(audio);
            getSoundWave().createSoundWaveImage(audio);

            if (Settings.enableCloud(mContext)) {
                audioManager.addAudioToPendingUpload(audio);
            }
        } else {
            getSoundWave().resetRealData();
        }

        // Subscribers receive a zeroed timer and an empty waveform event so that displays reset.
        mTimer.time = 0;
        mTimer.fileLength = 0;
        EventBusUtil.post(mTimer, mContext);
        EventBusUtil.post(new SoundWave.OnData(), mContext);

        LogUtil.i("on Stopped");
    }

    /**
     * Sets the path that createEncoder, buildOutputStream and stop use next.
     */
    public Recorder toFile(String outputFile) {
        mOutputFile = outputFile;
        return this;
    }

    /**
     * Amplitude taken before gain is applied; its normalized value is clamped to 1.
     */
    protected void updateOriginalSound(int amplitude) {
        mOriginalSound.amplitude = amplitude;
        mOriginalSound.normalizedAmplitude = Math.min(AmplitudeUtil.get(mContext).normalized(mOriginalSound.amplitude), 1.f);

        EventBusUtil.post(mOriginalSound, mContext);
    }

    /**
     * Time is the milliseconds elapsed since mStartTime. The normalized value is clamped to 1 and
     * also kept in mAmplitude and mNormalizeAmplitude for getters.
     */
    protected void updateSound(int amplitude) {
        mSound.time = System.currentTimeMillis() - mStartTime;
        mSound.amplitude = amplitude;
        mSound.normalizedAmplitude = Math.min(AmplitudeUtil.get(mContext).normalized(mSound.amplitude), 1.f);

        mAmplitude = mSound.amplitude;
        mNormalizeAmplitude = mSound.normalizedAmplitude;

        // The waveform is fed only outside calibration, and told whether the sample is being
        // recorded.
        if (!isCalibrateMode) {
            mSoundWave.setSound(mNormalizeAmplitude, isApplying());
        }

        EventBusUtil.post(mSound, mContext);
    }

    /**
     * Sends the same Timer object each time and notifies the wearable listener.
     */
    protected void updateTimer(long length, long time) {
        mTimer.fileLength = length;
        mTimer.time = time;

        EventBusUtil.post(mTimer, mContext);
        RecorderWearListener.onRecordStateChanged(mContext);
    }

    /**
     * Reads the selected profile even in calibrate mode. The effect is created on the
     * AudioRecord's session, and its return value is not kept. NullPointerException from the
     * effect API is swallowed, so start continues without it.
     */
    private void addNoiseSuppressor() {
        Profile profile = ProfileManager.get(mContext).getSelected();
        if (!profile.isNoiseSuppressor()) {
            return;
        }
        int audioId = mRecorder.getAudioSessionId();
        try {
            if (NoiseSuppressor.isAvailable()) {
                LogUtil.i("add noise suppressor");
                NoiseSuppressor.create(audioId);
            } else {
                LogUtil.w("Noise suppressor not available");
            }
        } catch (NullPointerException e) {

        }
    }

    /**
     * A missing file is created and handed to the encoder's prepareFile. An existing file is
     * opened in append mode and prepareFile is skipped, so a restored recording continues where it
     * stopped.
     */
    private void buildOutputStream() throws IOException {
        boolean turnOnAppendMode = false;
        if (mOutputFile != null) {
            File outputFile = new File(mOutputFile);
            if (!outputFile.exists()) {
                outputFile.createNewFile();
                turnOnAppendMode = false;
                LogUtil.i("file out put not exists -> create new file %s and not append", mOutputFile);
            } else {
                LogUtil.i("File out put is exists -> append to %s", mOutputFile);
                turnOnAppendMode = true;
            }
            fos = new FileOutputStream(outputFile, turnOnAppendMode);
            dos = new DataOutputStream(fos);
        } else {
            // With no path no stream is opened, so dos stays null. The loop then skips encoding
            // and tries again on each buffer.
            turnOnAppendMode = true;
        }
        if (mEncoder != null && dos != null && !turnOnAppendMode) {
            mEncoder.prepareFile(dos);
        }
    }

    /**
     * Always overwrites the calibration file. It starts the encoder if it is idle and prepares the
     * file before reading.
     */
    final boolean calibrateData() throws IOException {
        short[] buffer = new short[mBufferSize / 2];
        boolean calibrateError = false;
        File calibrateFile = FileUtil.getCalibrateFile(mContext);
        FileOutputStream calibrateFos = new FileOutputStream(calibrateFile);
        DataOutputStream calibrateDos = new DataOutputStream(calibrateFos);
        if (mEncoder.isIdle()) {
            mEncoder.start();
        }
        mEncoder.prepareFile(calibrateDos);
        while (!isIdle()) {
            int result = mRecorder.read(buffer, 0, buffer.length);
            // Only these two error codes end the loop.
            if (AudioRecord.ERROR_INVALID_OPERATION == result || AudioRecord.ERROR_BAD_VALUE == result) {
                calibrateError = true;
                LogUtil.e("Error read data %s", result);
                break;
            } else {
                // A copy taken before gain, used for the original-level events.
                short[] originalBuffer = Arrays.copyOf(buffer, buffer.length);
                if (mUseGain) {
                    AudioUtil.gain(buffer, mGain);
                }

                // Example: 8192 samples in 6 segments gives 1365 each, so the loop scans 8190
                // samples.
                int segment = buffer.length / mSegmentSize;
                int maxSilence = 0;
                for (int i = 0; i < mSegmentSize; i++) {
                    int amplitude = AudioUtil.getMaxAmplitude(buffer, segment * i, segment);
                    maxSilence = Math.max(amplitude, maxSilence);
                    // Here a segment at exactly the threshold counts as silence and posts no
                    // level; a threshold of 0 or less turns silence detection off.
                    boolean isSilence = (mSilence > 0 && AudioUtil.amplitudeToDecibel(amplitude) <= mSilence);
                    if (!isSilence) {
                        updateSound(amplitude);
                    }
                    int ampli = AudioUtil.getMaxAmplitude(originalBuffer, segment * i, segment);
                    updateOriginalSound(ampli);
                }
                // The whole buffer is skipped only when its loudest segment is at or below the
                // threshold. Example: with a threshold of 40 dB and a loudest segment of 35 dB,
                // nothing is encoded. A clone is passed so that the encoder gets its own copy.
                boolean isSilence = (mSilence > 0 && AudioUtil.amplitudeToDecibel(maxSilence) <= mSilence);
                if (!isSilence && mEncoder != null && !isIdle()) {
                    mEncoder.encodeData(calibrateDos, buffer.clone());
                }
            }
        }
        calibrateFos.close();
        calibrateDos.close();
        return !calibrateError;
    }

    /**
     * Each stream is closed and nulled separately, so a failed close still leaves the fields
     * cleared and buildOutputStream will reopen them.
     */
    private void releaseOutputStream() {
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
     * Reads the selected profile and attaches an echo canceler to the session when the device
     * offers one. The created effect is not kept.
     */
    private void removeEcho() {
        Profile profile = ProfileManager.get(mContext).getSelected();
        if (!profile.isRemoveEcho()) {
            return;
        }
        int audioId = mRecorder.getAudioSessionId();
        if (AcousticEchoCanceler.isAvailable()) {
            LogUtil.i("Add remove echo");
            AcousticEchoCanceler.create(audioId);
        } else {
            LogUtil.w("Remove echo is not available");
        }
    }

    /**
     * Reads audio data from the recorder and writes it to the output file.
     *
     * @return <b>true</b> if collect data without error, <b>false</b> otherwise.
     * @throws IOException
     */
    final boolean writeAudioDataToFile() throws IOException {
        short[] buffer = new short[mBufferSize / 2];
        boolean recordingError = false;
        // Example: 44100 / 3584 = 12, which is at least 8, so the waveform batches 12 / 8 + 1 = 2
        // samples. At 44100 / 7168 = 6 no batch size is set.
        int samplePerBuffer = mSampleRate / mBufferSize;
        int bufferSize = samplePerBuffer / 8 + 1;
        if (samplePerBuffer >= 8) {
            getSoundWave().setBatchSampleData(bufferSize);
        }
        LogUtil.debug(mSampleRate, mBufferSize, mSegmentSize, bufferSize);
        while (!isIdle()) {
            int result = mRecorder.read(buffer, 0, buffer.length);
            if (AudioRecord.ERROR_INVALID_OPERATION == result || AudioRecord.ERROR_BAD_VALUE == result) {
                recordingError = true;
                LogUtil.e("Error read data %s", result);
                break;
            }

            // Gain changes the buffer in place before measuring, so levels and encoded data both
            // include it.
            if (mUseGain) {
                AudioUtil.gain(buffer, mGain);
            }

            int segment = buffer.length / mSegmentSize;
            int maxSilence = 0;
            for (int i = 0; i < mSegmentSize; i++) {
                int max = AudioUtil.getMaxAmplitude(buffer, segment * i, segment);
                int maxDecibel = AudioUtil.amplitudeToDecibel(max);
                // Unlike calibration, a segment exactly at the threshold is still posted.
                if (mSilence <= 0 || maxDecibel >= mSilence) {
                    updateSound(max);
                }
                maxSilence = Math.max(maxSilence, max);
            }

            // While paused, stopping or in demo, buffers are measured but not written.
            if (isApplying()) {
                if (fos == null || dos == null) {
                    // Opened lazily, so a recording that starts from demo gets its file only when
                    // applying begins.
                    buildOutputStream();
                }
                if (mEncoder.isIdle()) {
                    mEncoder.start();
                }

                boolean isSilence = (mSilence > 0 && AudioUtil.amplitudeToDecibel(maxSilence) <= mSilence);
                if (!isSilence && mEncoder != null && dos != null && !isIdle()) {
                    mEncoder.encodeData(dos, buffer.clone());
                }
            }
        }
        // Runs once the loop ends, closing the main output streams.
        releaseOutputStream();
        return !recordingError;
    }

    /**
     * Posted with code 0, 2, 3, 4 or 100 by start and its read thread.
     */
    public static class BusError {
        public int errorCode;

        public BusError(int errorCode) {
            this.errorCode = errorCode;
        }
    }

    /**
     * Carries no data; posted on each setFileName.
     */
    public static class FileChanged {
    }

    /**
     * Level before gain; posted only by the calibration loop.
     */
    public static class OriginalSound {
        public int amplitude;
        public float normalizedAmplitude;
    }

    /**
     * Level after gain, with milliseconds since mStartTime.
     */
    public static class Sound {
        public long time;
        public int amplitude;
        public float normalizedAmplitude;
    }

    /**
     * IDLE ends the read loop. DEMO reads levels without writing. APPLYING writes. RECORD_PAUSED
     * keeps reading while the encoder pauses. STOPPING lasts while stop finishes the file.
     */
    public enum Status {
        STATUS_IDLE,
        STATUS_DEMO,
        STATUS_APPLYING,
        STATUS_RECORD_PAUSED,
        STATUS_STOPPING
    }

    /**
     * File size in bytes and the encoder-derived duration, reposted by updateTimer and zeroed by
     * stop.
     */
    public static class Timer {
        public long fileLength;
        public long time;
    }
}
