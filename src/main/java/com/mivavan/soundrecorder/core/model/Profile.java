/*
 * Describes one recording setup (format, sample rate, bitrate, channel, gain, silence threshold,
 * audio source and effect flags) kept in the phone database and turned into display text. put
 * inserts a profile whose id is below zero and updates any other. setFormat and verifyConfig keep
 * rate and bitrate, and setFormat also channel, within what EncoderFactory lists for the format.
 * validateFormat tries the settings on a real AudioRecord and encoder.
 */
package com.mivavan.soundrecorder.core.model;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.mivavan.soundrecorder.core.database.BaseContract;
import com.mivavan.soundrecorder.core.database.PhoneDbHelper;
import com.mivavan.soundrecorder.core.encoder.EncoderFactory;
import com.mivavan.soundrecorder.core.encoder.OutputFormat;
import com.mivavan.soundrecorder.util.FileUtil;
import com.mivavan.soundrecorder.util.LogUtil;
import com.hootapps.soundrecorder.R;

import java.io.File;
import java.text.DecimalFormat;

public class Profile extends BaseModel {
    public String name = "";
    public float gain = 1;
    public int silence = 0;
    public int rate = 44100;
    public int bitrate = 64000;
    public int channel = AudioFormat.CHANNEL_IN_STEREO;
    /**
     * Marks the profile chosen for recording; duplicate and from do not copy it.
     */
    public boolean isSelected = false;
    public int audioSource = MediaRecorder.AudioSource.DEFAULT;
    public long lastAccess = 0;
    public boolean removeEcho;
    public boolean noiseSuppressor;

    private OutputFormat format = OutputFormat.WAV;

    public Profile() {
        // -1 marks a profile not yet stored; put uses it to choose insert over update.
        id = -1;
    }

    public static String getAudioSourceDisplay(Context context, int audioSource) {
        String s;
        switch (audioSource) {
            case MediaRecorder.AudioSource.MIC:
                s = context.getString(R.string.microphone_audio_source);
                break;
            case MediaRecorder.AudioSource.CAMCORDER:
                s = context.getString(R.string.camcorder);
                break;
            // Any source other than MIC and CAMCORDER, DEFAULT included, shows as the default
            // source.
            default:
                s = context.getString(R.string.default_audio_source);
        }
        return s;
    }

    /**
     * Converts bits per second to kilobits with at most one decimal, e.g. 64000 gives "64 kbit/s"
     * and 96500 gives "96.5 kbit/s".
     */
    public static String getBitrateDisplay(int value) {
        float v = value * 1f / 1000;
        String displayValue = new DecimalFormat("#.#").format(v);
        return String.format("%s kbit/s", displayValue);
    }

    public static String getRateDisplay(int value) {
        // For example, 44100 gives "44100Hz", with no space.
        return String.format("%sHz", value);
    }

    /**
     * Only a stored profile, one with a positive id, is removed from the database; the in-memory
     * object is left as is.
     */
    public void delete(Context context) {
        if (id > 0) PhoneDbHelper.get().profileContract.delete(id);
    }

    /**
     * Copies every stored setting, id included, but not isSelected, so the copy starts unselected;
     * saving the copy with put updates the same row as the original.
     */
    public Profile duplicate() {
        Profile profile = new Profile();
        profile.id = this.id;
        profile.name = this.name;
        profile.gain = this.gain;
        profile.silence = this.silence;
        profile.rate = this.rate;
        profile.bitrate = this.bitrate;
        profile.channel = this.channel;
        profile.format = this.format;
        profile.noiseSuppressor = this.noiseSuppressor;
        profile.removeEcho = this.removeEcho;
        profile.audioSource = this.audioSource;
        profile.lastAccess = this.lastAccess;

        return profile;
    }

    /**
     * Takes every stored setting, id included, from the other profile, leaving this one's
     * isSelected as it was.
     */
    public void from(Profile profile) {
        this.id = profile.id;
        this.name = profile.name;
        this.gain = profile.gain;
        this.silence = profile.silence;
        this.rate = profile.rate;
        this.bitrate = profile.bitrate;
        this.channel = profile.channel;
        this.format = profile.format;
        this.noiseSuppressor = profile.noiseSuppressor;
        this.removeEcho = profile.removeEcho;
        this.audioSource = profile.audioSource;
        this.lastAccess = profile.lastAccess;
    }

    public String getAudioSourceDisplay(Context context) {
        return getAudioSourceDisplay(context, audioSource);
    }

    public String getBitrateDisplay() {
        return getBitrateDisplay(bitrate);
    }

    public String getChanelDisplay(Context context) {
        // Any channel value other than stereo shows as mono.
        return context.getString(channel == AudioFormat.CHANNEL_IN_STEREO ? R.string.stereo : R.string.mono);
    }

    public OutputFormat getFormat() {
        return format;
    }

    public String getFormatDisplay(Context context) {
        int nameId;
        switch (format) {
            case AAC:
                nameId = R.string.aac_name;
                break;
            case THREE_GPP:
                nameId = R.string.three_gpp_name;
                break;
            case AMR:
                nameId = R.string.amr_name;
                break;
            case FLAC:
                nameId = R.string.flac;
                break;
            case MP3:
                nameId = R.string.mp3_name;
                break;
            case MP4:
                nameId = R.string.mp4_name;
                break;
            default:
                nameId = R.string.wav_name;
        }
        return context.getString(nameId);
    }

    public String getFormatGain(Context context) {
        StringBuilder sb = new StringBuilder();
        // Gains from 0.95 to 1.05 count as unchanged and give an empty string; e.g. gain 1.5 gives
        // "1.5 " followed by the gain label.
        if (!(0.95 <= gain && gain <= 1.05)) {
            String s = String.format("%.1f %s", gain, context.getString(R.string.gain));
            sb.append(s);
        }
        return sb.toString();
    }

    public String getFormatSilence(Context context) {
        StringBuilder sb = new StringBuilder();
        // Any positive threshold shows the skip-silence label; 0 gives an empty string.
        if (silence > 0) {
            String s = String.format("%s", context.getString(R.string.skip_silence));
            sb.append(s);
        }
        return sb.toString();
    }

    public String getRateDisplay() {
        return getRateDisplay(rate);
    }

    public String getShortFormatDisplay(Context context) {
        // Starts at the WAV short name, so WAV and any format not listed below keep it.
        int nameId = R.string.wav_short_name;
        switch (format) {
            case AAC:
                nameId = R.string.aac_short_name;
                break;
            case THREE_GPP:
                nameId = R.string.three_gpp_short_name;
                break;
            case AMR:
                nameId = R.string.amr_short_name;
                break;
            case FLAC:
                nameId = R.string.flac;
                break;
            case MP3:
                nameId = R.string.mp3;
                break;
            case MP4:
                nameId = R.string.mp4;
                break;
        }
        return context.getString(nameId);
    }

    public String getSummary(Context context, boolean shortFormat) {
        // Joins five parts with single spaces, so when gain and silence are both empty the result
        // ends in two spaces after the channel text.
        return String.format("%s %s %s %s %s",
                getRateDisplay(),
                shortFormat ? getShortFormatDisplay(context) : getFormatDisplay(context),
                getChanelDisplay(context),

                getFormatGain(context),
                getFormatSilence(context));
    }

    public boolean isNoiseSuppressor() {
        return noiseSuppressor;
    }

    public void put(Context context) {
        BaseContract contract = PhoneDbHelper.get().profileContract;
        if (id < 0) {
            id = contract.insert(this);
        } else
            contract.update(this);
    }

    /**
     * Each of rate, bitrate and channel is kept when the new format's list contains it and
     * otherwise replaced by that list's first entry, so a change of format leaves no unsupported
     * value; an empty list would make the [0] lookup throw.
     */
    public void setFormat(OutputFormat format) {
        this.format = format;
        boolean validRate = false;
        for (int v : EncoderFactory.getSupportedRates(format)) {
            if (v == rate) {
                validRate = true;
                break;
            }
        }
        if (!validRate)
            rate = EncoderFactory.getSupportedRates(format)[0];

        boolean validBitRate = false;
        for (int v : EncoderFactory.getSupportedBitRates(format)) {
            if (v == bitrate) {
                validBitRate = true;
                break;
            }
        }
        if (!validBitRate)
            bitrate = EncoderFactory.getSupportedBitRates(format)[0];

        boolean validChannel = false;
        for (int v : EncoderFactory.getSupportedChannels(format)) {
            if (v == channel) {
                validChannel = true;
                break;
            }
        }
        if (!validChannel)
            channel = EncoderFactory.getSupportedChannels(format)[0];
    }

    public boolean validateFormat(Context context) {
        try {
            // An unsupported rate and channel pair makes getMinBufferSize return a negative error
            // code, which the AudioRecord constructor then rejects, landing in the catch below.
            int minBuffer = AudioRecord.getMinBufferSize(rate, channel, AudioFormat.ENCODING_PCM_16BIT);
            int bufferSize = 2 * minBuffer;
            // throws if the recording parameters are not supported; released at once, as only the
            // check is needed
            new AudioRecord(MediaRecorder.AudioSource.DEFAULT, rate, channel, AudioFormat.ENCODING_PCM_16BIT, bufferSize).release();
            // Any channel mask other than stereo is treated as one channel.
            int channels = (channel == AudioFormat.CHANNEL_IN_STEREO) ? 2 : 1;

            File validateFile = FileUtil.getValidateFile();
            // Builds an encoder for the format that writes to the validate file, then deletes that
            // file; any exception on the way, from AudioRecord or the encoder, makes the result
            // false.
            EncoderFactory.createEncoder(format, context, rate, channels,
                    bufferSize, bitrate, validateFile.getAbsolutePath());
            if (validateFile.exists()) {
                validateFile.delete();
            }
            return true;

        } catch (Exception e) {
            LogUtil.e("validateFormat fail %s", e.getMessage());
            return false;
        }
    }

    /**
     * Only sample rate and bitrate are checked, against what the format's encoder offers.
     * Unsupported values become defaults. It saves with update() only when something changed, so
     * the profile must already be stored.
     */
    public void verifyConfig() {
        // Without a format there is nothing to check against, so nothing changes or is saved.
        OutputFormat format = this.format;
        if (format == null) {
            return;
        }

        boolean needToSave = false;

        //verify sample rate
        int[] sampleRates = EncoderFactory.getSupportedRates(format);
        boolean verify = false;
        for (int rate : sampleRates) {
            if (rate == this.rate) {
                verify = true;
                break;
            }
        }

        if (!verify) {
            needToSave = true;
            // Unlike setFormat, an unsupported value is replaced by the format's default, not the
            // first supported value.
            this.rate = EncoderFactory.getDefaultSampleRate(format);
        }

        //verify bit rate
        int[] bitRates = EncoderFactory.getSupportedBitRates(format);
        verify = false;
        for (int bitRate : bitRates) {
            if (bitRate == this.bitrate) {
                verify = true;
                break;
            }
        }
        if (!verify) {
            needToSave = true;
            this.bitrate = EncoderFactory.getDefaultBitRate(format);
        }

        // Saves only when a value was replaced, so a valid profile costs no database write.
        if (needToSave) {
            BaseContract profileContract = PhoneDbHelper.get().profileContract;
            profileContract.update(this);
        }
    }
}
