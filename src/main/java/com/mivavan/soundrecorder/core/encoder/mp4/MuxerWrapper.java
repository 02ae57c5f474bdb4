/*
 * Wraps one MediaMuxer that writes an MPEG-4 file and is shared by the audio and video encoders.
 * getInstance returns the current instance while the output path matches and builds a new one
 * otherwise. Each encoder registers its track once; when the second distinct track arrives, the
 * muxer starts and waiting threads are notified. Samples written before start or after stop are
 * discarded, and stop finalizes and releases the underlying muxer.
 */
package com.mivavan.soundrecorder.core.encoder.mp4;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaMuxer;
import android.os.Build;

import com.mivavan.soundrecorder.core.encoder.BaseEncoder;
import com.mivavan.soundrecorder.util.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MuxerWrapper {
    private static MuxerWrapper instance = null;
    private MediaMuxer muxer;
    private boolean isMuxerStarted = false;
    private String outputPath;
    private int addedTrack = 0;

    private MuxerWrapper(String output) throws IOException {
        muxer = new MediaMuxer(output,
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        outputPath = output;
    }

    public static MuxerWrapper getInstance(String output) throws BaseEncoder.EncoderException {
        // Reuses the instance only for the same path, so two encoders asking for one file share
        // one muxer, while a different path replaces it.
        if (instance == null || !output.equals(instance.outputPath)) {
            LogUtil.e("Get new MuxerWrapper instance");
            try {
                instance = new MuxerWrapper(output);
            } catch (IOException e) {
                throw new BaseEncoder.EncoderException(e);
            }
        }

        return instance;
    }

    private int audioTrackIndex = -1;
    private int videoTrackIndex = -1;

    /**
     * Called under the instance lock from the add methods. The count reaches 2 only after one
     * audio and one video track, since each kind is added at most once.
     */
    private void onTrackAdded() {
        synchronized (this) {
            ++addedTrack;
            if (addedTrack == 2) {
                start();
            }
        }

    }

    /**
     * Stops the current muxer but keeps the instance reference.
     */
    public static void releaseInstance() {
        if (instance != null) {
            instance.stop();
        }
    }

    public void addAudioTrack(Mp4AudioEncoder audioEncoder) {
        synchronized (this) {
            // The -1 check makes a repeated format change harmless: a second call neither adds
            // another track nor counts toward starting.
            if (audioTrackIndex == -1) {
                audioTrackIndex = muxer.addTrack(audioEncoder.getCodec()
                        .getOutputFormat());
                onTrackAdded();
            }
        }
    }

    public void addVideoTrack(Mp4VideoEncoder videoEncoder) {
        synchronized (this) {
            if (videoTrackIndex == -1) {
                videoTrackIndex = muxer.addTrack(videoEncoder.getCodec()
                        .getOutputFormat());
                onTrackAdded();
            }
        }
    }

    public boolean isStarted() {
        return isMuxerStarted;
    }

    void start() {
        synchronized (this) {
            LogUtil.i("Start muxer");
            muxer.start();
            isMuxerStarted = true;
            // Wakes Mp4VideoEncoder, which waits on this object until isStarted returns true.
            notifyAll();
        }
    }

    public void stop() {
        synchronized (this) {
            // Stopping is skipped when the muxer never started. Either way the muxer reference is
            // cleared, so this instance cannot write again.
            if (isMuxerStarted && muxer != null) {
                try {
                    muxer.stop();
                    muxer.release();
                } catch (IllegalStateException e) {
                    LogUtil.e("Error stop muxer %s", e.getMessage());
                    e.printStackTrace();
                }
            }
            isMuxerStarted = false;
            muxer = null;
        }

    }

    public void writeSampleData(boolean isAudio, ByteBuffer data,
                                MediaCodec.BufferInfo buffInfo) {
        // Before start or after stop, isMuxerStarted is false and the sample is silently dropped,
        // so a cleared muxer is never touched.
        int track = isAudio ? audioTrackIndex : videoTrackIndex;
        if (isMuxerStarted)
            muxer.writeSampleData(track, data, buffInfo);
    }
}
