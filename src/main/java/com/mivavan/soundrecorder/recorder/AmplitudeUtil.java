/*
 * Converts raw recorder amplitudes into display levels, using a decibel curve when the
 * pref_wave_graph preference is true and a linear scale otherwise. get builds the converter once
 * and caches it statically, so a changed preference applies only after onSettingChanged clears the
 * cache.
 */
package com.mivavan.soundrecorder.recorder;

import android.content.Context;

import com.mivavan.soundrecorder.util.PrefUtils;
import com.hootapps.soundrecorder.R;

public class AmplitudeUtil {
    static Amplitudized ins = null;

    public static Amplitudized get(Context context) {
        if (ins == null) {
            if (PrefUtils.getBoolean(context, R.string.pref_wave_graph, false)) {
                ins = new Decibels();
            } else {
                ins = new Amplitude();
            }
        }
        return ins;
    }

    public static void onSettingChanged() {
        ins = null;
    }

    public interface Amplitudized {
        float normalized(int amplitude);
    }

    static class Amplitude implements Amplitudized {
        @Override
        public float normalized(int amplitude) {
            // Float arithmetic throughout: an amplitude of MAX_AMPLITUDE / 2 gives 0.75, and
            // anything above two thirds of MAX_AMPLITUDE gives more than 1.
            return 1.5f * amplitude / Recorder.MAX_AMPLITUDE;
        }
    }

    static class Decibels implements Amplitudized {
        @Override
        public float normalized(int amplitude) {
            // An amplitude of 1000 gives 20 × 3 = 60 dB, scaled to 0.6.
            return (float) (20.0 * Math.log10(amplitude)) / 100.0f;
        }
    }
}
