/*
 * Holds the shared state and lifecycle of an audio encoder built on a codec type T: the settings
 * passed to build, a frame counter, and a status of IDLE, RUNNING or PAUSED. Callers run build (or
 * init) first; it stores the settings, resets the frame count, sets IDLE and calls the subclass's
 * buildCodec. start then sets RUNNING and calls startEncode, while pause, resume and stop move the
 * status among the three values. Subclasses count frames in mFrame and call onDataWritten, which
 * passes bytes and frames on to an optional listener.
 */
package com.mivavan.soundrecorder.core.encoder;

import android.content.Context;

import com.mivavan.soundrecorder.util.LogUtil;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class BaseEncoder<T> {

    protected T mCodec;
    /**
     * The number of frames written so far; subclasses increment it and their getDuration
     * implementations derive time from it. build and resetFrame set it back to 0.
     */
    protected long mFrame;
    protected int mBitRate;
    protected int mChannelCount;
    protected int mSampleRate;
    protected int mRunningProcess = 0;
    protected int mMaxBufferSize;
    protected boolean isWear = false;
    protected OnDataEncodedListener onDataEncodedListener;
    /**
     * Null until build runs, so before then isIdle, isPaused and isRunning all return false.
     */
    protected STATUS mStatus;

    public abstract int[] getSupportedSampleRates();

    public abstract int[] getSupportedChannel();

    public abstract int[] getSupportedBitRates();

    public interface OnDataEncodedListener {
        void onWritten(long bytesWritten, long frames);
    }

    protected abstract T buildCodec() throws EncoderException;

    public abstract void encodeData(DataOutputStream dos, short[] data) throws IOException;

    protected abstract BaseEncoder startEncode() throws IOException;

    /**
     * This base version sets IDLE at once, so the wait loop in stop ends immediately unless a
     * subclass delays the change.
     */
    protected void sendStopRequest() {
        mStatus = STATUS.IDLE;
    }

    /**
     * The listener is optional; when none is set, the counts are dropped.
     */
    protected void onDataWritten(long bytesWritten, long frames) {
        if (onDataEncodedListener != null) onDataEncodedListener.onWritten(bytesWritten, frames);
    }

    public boolean isIdle() {
        return mStatus == STATUS.IDLE;
    }

    public boolean isPaused() {
        return mStatus == STATUS.PAUSED;
    }

    public boolean isRunning() {
        return mStatus == STATUS.RUNNING;
    }

    /**
     * By default no header bytes are added, whatever the file size.
     */
    public byte[] createHeaders(long fileSize) {
        return new byte[0];
    }

    public void prepareFile(DataOutputStream stream) throws IOException {

    }

    public void processFileOnComplete(String path) throws IOException {

    }

    /**
     * Status becomes RUNNING before startEncode, so a thread it starts finds it running. Any
     * failure leaves it IDLE and is rethrown as an IOException that carries only the message, not
     * the cause.
     */
    public BaseEncoder start() throws IOException {
        try {
            mStatus = STATUS.RUNNING;
            startEncode();
            return this;
        } catch (Exception e) {
            e.printStackTrace();
            mStatus = STATUS.IDLE;
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Only RUNNING moves to PAUSED; in IDLE or PAUSED this does nothing.
     */
    public BaseEncoder pause() {
        if (isRunning()) {
            mStatus = STATUS.PAUSED;
        }
        return this;
    }

    /**
     * Only PAUSED moves back to RUNNING; in any other state this does nothing.
     */
    public BaseEncoder resume() {
        if (isPaused()) {
            mStatus = STATUS.RUNNING;
        }
        return this;
    }

    // Requests a stop and blocks until the encoder reports idle.
    public void stop(){
        // A paused encoder does not count as running, so stop does nothing while paused.
        if(isRunning()){
            sendStopRequest();
            // Polls every 100 ms. An interrupt is printed and the wait goes on, so this returns
            // only once the status is IDLE.
            while (!isIdle()){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public abstract BaseEncoder release();

    public void resetFrame() {
        setFrame(0);
    }

    public void setFrame(long frame) {
        mFrame = frame;
    }

    public long getFrame() {
        return mFrame;
    }

    public long getDuration(long outputBufferSize) {
        return 0;
    }

    public void setOnDataEncodedListener(OnDataEncodedListener onDataEncodedListener) {
        this.onDataEncodedListener = onDataEncodedListener;
    }

    public T getCodec() {
        return mCodec;
    }

    // Converts 16-bit samples to little-endian bytes and clears the source array.
    protected byte[] short2byte(short[] sData) {
        byte buff[] = null;
        try {
            int shortArrsize = sData.length;
            // Each sample becomes two bytes with the low byte first: 0x1234 gives 0x34 and then
            // 0x12. A null array throws, since only OutOfMemoryError is caught.
            buff = new byte[shortArrsize * 2];

            for (int i = 0; i < shortArrsize; i++) {
                buff[i * 2] = (byte) (sData[i] & 0xff);
                buff[(i * 2) + 1] = (byte) (sData[i] >> 8);
                sData[i] = 0;
            }
        } catch (OutOfMemoryError e) {
            LogUtil.e("OutOfMemoryError %s", e.getMessage());
            // When the output array cannot be allocated, an empty array is returned, so the caller
            // gets no bytes for that block.
            buff = new byte[0];
        }

        return buff;
    }

    public abstract int getDefaultSampleRate();

    public abstract int getDefaultBitRate();

    /**
     * The settings must be stored before buildCodec runs, because subclasses read them there to
     * configure the codec. mFrame and the status are reset, so a rebuilt encoder starts from zero
     * and idle.
     */
    public void build(int sampleRate, int channelCount, int bitRate, int maxBufferSize) throws EncoderException {
        mSampleRate = sampleRate;
        mChannelCount = channelCount;
        mBitRate = bitRate;
        mMaxBufferSize = maxBufferSize;
        mFrame = 0;
        mStatus = STATUS.IDLE;
        buildCodec();
    }

    public void init(Context context, int sampleRate, int channelCount, int bufferSize, int bitRate, String path ) throws EncoderException {
        // context, bufferSize and path are not used. The buffer size is whatever mMaxBufferSize
        // already holds, which is 0 if it was never set.
        build(sampleRate, channelCount, bitRate, mMaxBufferSize);
    }

    public enum STATUS {
        IDLE, RUNNING, PAUSED
    }

    public static class EncoderException extends Exception {
        /**
         * Constructs a new {@code Exception} with the current stack trace and
         * the specified detail message.
         *
         * @param detailMessage the detail message for this exception.
         */
        public EncoderException(String detailMessage) {
            super(detailMessage);
        }

        public EncoderException(Throwable throwable) {
            super(throwable);
        }
    }


}
