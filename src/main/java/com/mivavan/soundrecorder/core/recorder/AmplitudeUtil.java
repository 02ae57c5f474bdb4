/*
 * Converts raw recorder amplitudes into display levels. get picks a decibel or a linear scale from
 * the wave-graph preference and caches that choice until onSettingChanged clears it.
 */
package com.mivavan.soundrecorder.core.recorder;

import android.content.Context;

import com.mivavan.soundrecorder.util.PrefUtils;
import com.hootapps.soundrecorder.R;

public class AmplitudeUtil {

    static Amplitudized cachedAmplitudeImpl;

    public interface Amplitudized{
        float normalized(int amplitude);
    }

    public static Amplitudized get(Context context) {
        if (cachedAmplitudeImpl == null) {
            // A true preference selects the decibel scale; the default false selects the linear
            // one.
            cachedAmplitudeImpl = PrefUtils.getBoolean(context, R.string.pref_wave_graph, false) ?
                    new Decibels() : new Amplitude();
        }
        return cachedAmplitudeImpl;
    }

    public static void onSettingChanged() {
        cachedAmplitudeImpl = null;
    }

    static class Decibels implements Amplitudized {

        @Override
        public float normalized(int amplitude) {
            // An amplitude of 1000 gives 20*3 = 60 dB, then 0.6.
            return (float) (20 * Math.log10(amplitude)) / 100;
        }
    }

    static class Amplitude implements Amplitudized {

        @Override
        public float normalized(int amplitude) {
            // Two-thirds of Recorder.MAX_AMPLITUDE already maps to 1.0; callers cap higher values
            // at 1.
            return amplitude * 1.5f / Recorder.MAX_AMPLITUDE;
        }
    }

}
