/*
 * Holds the shared state and lifecycle of the encoders: init stores the audio parameters, resets
 * the frame count, builds the codec through the subclass and marks the encoder IDLE. start runs
 * startEncode and moves to RUNNING, pause and resume switch between RUNNING and PAUSED, and stop
 * requests the end of encoding and waits until the status reads IDLE. Subclasses count frames in
 * mFrame and report progress through onDataWritten to an optional listener.
 */
package com.mivavan.soundrecorder.encoder;

import com.mivavan.soundrecorder.util.LogUtil;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class BaseEncoder {
    protected int mBitRate;
    protected int mChannelCount;
    /**
     * Typed as Object so each subclass keeps its own codec type; the MediaCodec encoders cast it
     * back.
     */
    protected Object mCodec;
    protected long mFrame;
    protected int mMaxBufferSize;
    protected int mRunningProcess = 0;
    protected int mSampleRate;
    protected STATUS mStatus;
    protected OnDataEncodedListener onDataEncodedListener;

    protected abstract Object buildCodec() throws EncoderException;

    public byte[] createHeaders(long length) {
        // Returns no bytes unless a subclass overrides it.
        return new byte[0];
    }

    public abstract void encodeData(DataOutputStream dos, short[] data) throws IOException;

    public Object getCodec() {
        return this.mCodec;
    }

    public long getDuration(long duration) {
        // Default when a subclass has no frame-based duration; the argument is unused here.
        return 0;
    }

    public long getFrame() {
        return this.mFrame;
    }

    public void init(int mSampleRate, int mChannelCount, int mBitRate, int mMaxBufferSize) throws EncoderException {
        this.mSampleRate = mSampleRate;
        this.mChannelCount = mChannelCount;
        this.mBitRate = mBitRate;
        this.mMaxBufferSize = mMaxBufferSize;
        this.mFrame = 0L;

        // If buildCodec throws, the EncoderException reaches the caller before IDLE is set.
        buildCodec();
        this.mStatus = STATUS.IDLE;
    }

    public boolean isIdle() {
        return this.mStatus == STATUS.IDLE;
    }

    public boolean isPaused() {
        return this.mStatus == STATUS.PAUSED;
    }

    public boolean isRunning() {
        return this.mStatus == STATUS.RUNNING;
    }

    protected void onDataWritten(long writtenBytes, long frame) {
        if (onDataEncodedListener != null) {
            onDataEncodedListener.onWritten(writtenBytes, frame);
        }
    }

    public BaseEncoder pause() {
        // Only a running encoder can pause and only a paused one can resume; any other state is
        // left unchanged, and this is returned for chaining.
        if (isRunning()) {
            this.mStatus = STATUS.PAUSED;
        }
        return this;
    }

    public void prepareFile(DataOutputStream stream) throws IOException {
    }

    public void processFileOnComplete(String path) throws IOException {
    }

    public abstract BaseEncoder release();

    public void resetFrame() {
        setFrame(0L);
    }

    public BaseEncoder resume() {
        if (isPaused()) {
            this.mStatus = STATUS.RUNNING;
        }
        return this;
    }

    protected void sendStopRequest() {
        // stop() polls mStatus and returns once it reads IDLE, which here happens at once.
        this.mStatus = STATUS.IDLE;
    }

    public void setFrame(long mFrame) {
        this.mFrame = mFrame;
    }

    public void setOnDataEncodedListener(OnDataEncodedListener mOnDataEncodedListener) {
        this.onDataEncodedListener = mOnDataEncodedListener;
    }

    // Converts 16-bit samples to little-endian bytes and clears the source array.
    protected byte[] short2byte(short[] sData) {
        int length = sData.length;
        byte[] buf = new byte[(length * 2)];
        int i = 0;
        for (short s : sData) {
            // Low byte first: -2 (0xFFFE) gives 0xFE, then 0xFF.
            buf[(i * 2) + 0] = (byte) (s & 255);
            buf[(i * 2) + 1] = (byte) (s >> 8);
            sData[i] = 0;
            i++;
        }
        return buf;
    }

    public BaseEncoder start() throws IOException {
        try {
            startEncode();
            // RUNNING is set only after startEncode succeeds; on failure the status goes back to
            // IDLE and the cause is rethrown as an IOException carrying just its message.
            this.mStatus = STATUS.RUNNING;
            return this;
        } catch (Exception e) {
            e.printStackTrace();
            this.mStatus = STATUS.IDLE;
            throw new IOException(e.getMessage());
        }
    }

    protected abstract BaseEncoder startEncode() throws IOException;

    public void stop() {
        LogUtil.i("Send encoder stop request %s", getClass().getSimpleName());
        // A paused encoder is not running, so stop leaves it paused and returns at once.
        if (isRunning()) {
            sendStopRequest();
            while (!isIdle()) {
                try {
                    // Blocks the calling thread in 100 ms steps; an interrupt is printed and the
                    // wait goes on.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        LogUtil.i("Encoder stopped %s", getClass().getSimpleName());
    }

    public static class EncoderException extends Exception {
        public EncoderException(String message) {
            super(message);
        }

        public EncoderException(Throwable cause) {
            super(cause);
        }
    }

    public interface OnDataEncodedListener {
        void onWritten(long writtenBytes, long frame);
    }

    public enum STATUS {
        IDLE, RUNNING, PAUSED
    }
}
