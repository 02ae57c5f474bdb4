package com.mivavan.soundrecorder.util;

/**
 * Level and gain arithmetic on 16-bit PCM samples.
 */
public class AudioUtil {

    /**
     * 20 * log10(amplitude): 32768 gives 90, 1 and below give 0.
     */
    public static int amplitudeToDecibel(int amplitude) {
        return (int) (20 * Math.log10(Math.max(1, amplitude)));
    }

    /**
     * Multiplies each sample by gain in place, clipped to the 16-bit range.
     */
    public static void gain(short[] buffer, float gain) {
        for (int i = 0; i < buffer.length; i++) {
            int value = Math.round(buffer[i] * gain);
            buffer[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
        }
    }

    /**
     * The largest absolute sample in buffer[start, start + length).
     */
    public static int getMaxAmplitude(short[] buffer, int start, int length) {
        int max = 0;
        int end = Math.min(buffer.length, start + length);
        for (int i = Math.max(0, start); i < end; i++) {
            max = Math.max(max, Math.abs(buffer[i]));
        }
        return max;
    }

    /**
     * A gain within 0.95 to 1.05 counts as unity, as Profile shows it.
     */
    public static boolean isUseGain(float gain) {
        return !(0.95 <= gain && gain <= 1.05);
    }
}
