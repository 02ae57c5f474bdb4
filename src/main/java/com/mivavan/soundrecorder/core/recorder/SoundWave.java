/*
 * Abstract contract for a sound-wave renderer that is fed sound values singly or in batches,
 * reset, given an Audio to draw, and released.
 */
package com.mivavan.soundrecorder.core.recorder;

import com.mivavan.soundrecorder.core.model.Audio;

public abstract class SoundWave {
    public static class OnData {
    }
    public abstract void createSoundWaveImage(Audio audio);
    public abstract void resetRealData();
    public abstract void setSound(float sound, boolean isRealData);
    public abstract void setBatchSampleData(int numberOfBatchSample);
    public abstract void saveStateAndRelease();
}
