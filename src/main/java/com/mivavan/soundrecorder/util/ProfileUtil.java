/*
 * Translates a recording format's display name into an OutputFormat and lists the input channel
 * masks and sample rates offered for each format. Callers can resolve a name with
 * getFormatFromName, then pass the result to getSupportedChannels and getSupportedRates to build
 * their choices. The class holds no state, and all its methods are static.
 */
package com.mivavan.soundrecorder.util;

import android.content.Context;
import android.media.AudioFormat;

import com.mivavan.soundrecorder.recorder.OutputFormat;
import com.hootapps.soundrecorder.R;

public class ProfileUtil {
    /**
     * Tests the name in order against each format's string resource and returns the first match.
     * The comparison is exact and case-sensitive against the text resolved for the current locale,
     * so a name saved under another locale will not match. A null name throws
     * NullPointerException.
     */
    public static OutputFormat getFormatFromName(Context context, String name) {
        if (name.equals(context.getString(R.string.wav))) {
            return OutputFormat.WAV;
        } else if (name.equals(context.getString(R.string.aac))) {
            return OutputFormat.AAC;
        } else if (name.equals(context.getString(R.string.mp3))) {
            return OutputFormat.MP3;
        } else if (name.equals(context.getString(R.string.three_gpp))) {
            return OutputFormat.THREE_GPP;
        } else if (name.equals(context.getString(R.string.amr))) {
            return OutputFormat.AMR;
        } else if (name.equals(context.getString(R.string.flac))) {
            return OutputFormat.FLAC;
        } else if (name.equals(context.getString(R.string.mp4))) {
            return OutputFormat.MP4;
        }
        // Any unmatched name, including an empty one, falls back to AAC instead of failing.
        return OutputFormat.AAC;
    }

    /**
     * Returns AudioFormat input channel masks. THREE_GPP and AMR allow only mono, while every
     * other listed format offers stereo first, then mono.
     */
    public static int[] getSupportedChannels(OutputFormat format) {
        // Switching on a null format throws NullPointerException.
        switch (format) {
            case WAV:
                return new int[]{AudioFormat.CHANNEL_IN_STEREO,
                        AudioFormat.CHANNEL_IN_MONO};
            case AAC:
                return new int[]{AudioFormat.CHANNEL_IN_STEREO,
                        AudioFormat.CHANNEL_IN_MONO};
            case THREE_GPP:
                return new int[]{AudioFormat.CHANNEL_IN_MONO};
            case MP3:
                return new int[]{AudioFormat.CHANNEL_IN_STEREO,
                        AudioFormat.CHANNEL_IN_MONO};
            case MP4:
                return new int[]{AudioFormat.CHANNEL_IN_STEREO,
                        AudioFormat.CHANNEL_IN_MONO};
            case AMR:
                return new int[]{AudioFormat.CHANNEL_IN_MONO};
            case FLAC:
                return new int[]{AudioFormat.CHANNEL_IN_STEREO,
                        AudioFormat.CHANNEL_IN_MONO};
        }
        return new int[]{44100};
    }

    /**
     * Returns the allowed sample rates in Hz. THREE_GPP (16000) and AMR (8000) each allow a single
     * fixed rate.
     */
    public static int[] getSupportedRates(OutputFormat format) {
        switch (format) {
            case WAV:
                return new int[]{48000, 44100, 16000, 8000};
            case AAC:
                return new int[]{48000, 44100, 22050, 16000, 11025, 8000};
            case THREE_GPP:
                return new int[]{16000};
            case MP3:
                return new int[]{44100, 48000, 32000};
            case FLAC:
                return new int[]{44100, 22050, 16000, 11025, 8000};
            case MP4:
                return new int[]{48000, 44100, 22050, 16000, 11025, 8000};
            case AMR:
                return new int[]{8000};

        }
        // Reached only for a format value that none of the cases above handles.
        return new int[]{44100};
    }

}
