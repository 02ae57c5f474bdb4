package com.mivavan.soundrecorder.core.recorder;

import com.mivavan.soundrecorder.core.model.Audio;

/**
 * Subclasses receive levels through setSound, where isRealData separates live levels from sample
 * data.
 */
public abstract class SoundWave {
    public static class OnData {
    }
    public abstract void createSoundWaveImage(Audio audio);
    public abstract void resetRealData();
    public abstract void setSound(float db, boolean isRealData);
    public abstract void setBatchSampleData(int pos);
    public abstract void saveStateAndRelease();
}
