/*
 * Maps an OutputFormat to a BaseEncoder and answers per-format questions about supported rates,
 * bit rates and channels. Every query builds a fresh, uninitialized encoder through
 * createEmptyEncoder and reads its values, falling back to fixed numbers when no encoder exists
 * for the format. Built-in formats are hard-wired; others work only after registerEncoder has
 * stored a class for them.
 */
package com.mivavan.soundrecorder.core.encoder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaRecorder;

import com.mivavan.soundrecorder.core.R;
import com.mivavan.soundrecorder.util.LogUtil;

import java.util.HashMap;

public class EncoderFactory {

    /**
     * Returned as is by getSupportedAudioSources, so a caller that writes into the array changes
     * it for every later call.
     */
    private static final int[] AUDIO_SOURCES = {
            MediaRecorder.AudioSource.DEFAULT,
            MediaRecorder.AudioSource.CAMCORDER,
            MediaRecorder.AudioSource.MIC,
    };

    /**
     * Shared by the whole process and consulted only for formats the if-chain below does not
     * handle, so registering AAC, WAV, AMR, THREE_GPP or MP4 has no effect.
     */
    private static final HashMap<OutputFormat, Class<? extends BaseEncoder>> encoderClasses = new HashMap();

    /**
     * Returns an encoder that has not been initialized, or null. For example MP3 with no
     * registered class finds no branch and no map entry, logs the format and returns null. A
     * registered class is made through its no-argument constructor; if that fails the exception is
     * printed and null is returned too.
     */
    private static BaseEncoder createEmptyEncoder(OutputFormat format) {
        BaseEncoder encoder = null;
        if (OutputFormat.AAC.equals(format))
            encoder = new AACEncoder();
        else if (OutputFormat.WAV.equals(format))
            encoder = new WaveEncoder();
        else if (OutputFormat.AMR.equals(format)) {
            encoder = new AMRNBEncoder();
        } else if (OutputFormat.THREE_GPP.equals(format)) {
            // THREE_GPP gets AMRWBEncoder, while AMR above gets AMRNBEncoder.
            encoder = new AMRWBEncoder();
        } else if (OutputFormat.MP4.equals(format)) {
            encoder = new Mp4Encoder();
        } else {
            Class<? extends BaseEncoder> clazz = encoderClasses.get(format);
            if (clazz != null) {
                try {
                    return clazz.newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            LogUtil.e("format: %s", format);
        }
        return encoder;
    }

    public static BaseEncoder createEncoder(OutputFormat format,
                                            Context context,
                                            int sampleRate,
                                            int channelCount,
                                            int bufferSize,
                                            int bitRate, String outputPath) throws BaseEncoder.EncoderException {
        // A null encoder is returned without init, so callers must check for null.
        BaseEncoder encoder = createEmptyEncoder(format);
        if (encoder != null)
            encoder.init(context, sampleRate, channelCount, bufferSize, bitRate, outputPath);
        return encoder;
    }

    public static int getDefaultBitRate(OutputFormat format) {
        BaseEncoder encoder = createEmptyEncoder(format);
        if (encoder != null)
            return encoder.getDefaultBitRate();

        LogUtil.e("Review code here");
        // Used when no encoder exists for the format; the getters below likewise return one fixed
        // value in that case.
        return 64000;
    }

    public static int getDefaultSampleRate(OutputFormat format) {
        BaseEncoder encoder = createEmptyEncoder(format);
        if (encoder != null)
            return encoder.getDefaultSampleRate();

        LogUtil.e("Review code here");
        return 48000;
    }

    public static OutputFormat getFormatFromName(Context context, String format) {
        // Compares against localized string resources in order and returns the first match; a null
        // name throws NullPointerException here.
        if (format.equals(context.getString(R.string.wav))) return OutputFormat.WAV;
        if (format.equals(context.getString(R.string.aac))) return OutputFormat.AAC;
        if (format.equals(context.getString(R.string.mp3))) return OutputFormat.MP3;
        if (format.equals(context.getString(R.string.three_gpp)))
            return OutputFormat.THREE_GPP;
        if (format.equals(context.getString(R.string.amr))) return OutputFormat.AMR;
        if (format.equals(context.getString(R.string.flac))) return OutputFormat.FLAC;
        if (format.equals(context.getString(R.string.mp4))) return OutputFormat.MP4;
        if (format.equals(context.getString(R.string.ogg))) return OutputFormat.OGG;
        // Any unrecognised name falls back to AAC rather than failing.
        return OutputFormat.AAC;
    }

    public static int[] getSupportedAudioSources() {
        return AUDIO_SOURCES;
    }

    public static int[] getSupportedBitRates(OutputFormat format) {
        BaseEncoder encoder = createEmptyEncoder(format);
        if (encoder != null)
            return encoder.getSupportedBitRates();

        LogUtil.e("Review code here");
        return new int[]{64000};
    }

    public static int[] getSupportedChannels(OutputFormat format) {
        BaseEncoder encoder = createEmptyEncoder(format);
        if (encoder != null)
            return encoder.getSupportedChannel();

        LogUtil.e("Review code here");
        return new int[]{
                AudioFormat.CHANNEL_IN_MONO
        };
    }

    public static int[] getSupportedRates(OutputFormat format) {
        BaseEncoder encoder = createEmptyEncoder(format);
        if (encoder != null)
            return encoder.getSupportedSampleRates();

        LogUtil.e("Review code here");
        return new int[]{48000};
    }

    /**
     * Returns false only for the two named classes and true for every other name, null included.
     */
    public static boolean isRestoreAbleEncoder(String encoderClass) {
        return !"com.mivavan.soundrecorder.core.encoder.FlacEncoder".equals(encoderClass)
                && !"com.mivavan.soundrecorder.oggencoder.OGGEncoder".equals(encoderClass);
    }

    public static void registerEncoder(OutputFormat format, Class<? extends BaseEncoder> encoderClass) {
        // A second call for the same format replaces the earlier class.
        encoderClasses.put(format, encoderClass);
    }
}
