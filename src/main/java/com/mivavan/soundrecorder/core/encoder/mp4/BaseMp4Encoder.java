/*
 * Gives MP4 encoders a weakly held muxer to write into and an optional listener that onWrite
 * notifies with the byte size of each written sample.
 */
package com.mivavan.soundrecorder.core.encoder.mp4;

import com.mivavan.soundrecorder.core.encoder.MediaCodecEncoder;

import java.lang.ref.WeakReference;

public abstract class BaseMp4Encoder extends MediaCodecEncoder {
    /**
     * Held weakly, so the muxer must stay referenced elsewhere for as long as the subclasses write
     * to it.
     */
    protected WeakReference<MuxerWrapper> mWeakMuxer;
    protected BaseMp4Encoder.OnWriteData onWriteData;

    protected void onWrite(int bytes) {
        if (onWriteData != null) {
            onWriteData.onWrite(bytes);
        }
    }

    public void setMuxer(MuxerWrapper muxer) {
        mWeakMuxer = new WeakReference<>(muxer);
    }

    public void setOnWriteData(OnWriteData onWriteData) {
        this.onWriteData = onWriteData;
    }

    public interface OnWriteData {
        void onWrite(int bytes);
    }
}
