package com.mivavan.soundrecorder.core.encoder;

import android.media.MediaCodec;

import com.mivavan.soundrecorder.util.LogUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * encodeData only queues PCM bytes. run() later moves them into the codec on a separate thread and
 * drains output until the codec's end-of-stream output turns isRunning() false.
 */
public abstract class MediaCodecEncoder extends BaseEncoder<MediaCodec> implements Runnable {
    protected final Object mLock = new Object();
    protected MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    protected long presentationTimeUs = 0L;
    protected ByteBuffer inputBuffer;
    protected int inputBufferIndex;
    protected int outputBufferIndex;
    protected ByteBuffer[] inputBuffers;
    protected ByteBuffer[] outputBuffers;
    protected ArrayList<byte[]> pendingData = new ArrayList<byte[]>();
    protected DataOutputStream dos;
    protected ByteBuffer outputBuffer;
    protected Thread mThread;
    protected boolean EOS = false;
    // Set by a subclass when writing encoded output fails on the encoder thread.
    protected volatile IOException writeError;

    @Override
    public void build(int sampleRate, int channelCount, int bitRate, int maxBufferSize) throws EncoderException {
        super.build(sampleRate, channelCount, bitRate, maxBufferSize);
        // The codec must be started before its buffer arrays can be fetched.
        mCodec.start();
        inputBuffers = mCodec.getInputBuffers();
        outputBuffers = mCodec.getOutputBuffers();
    }

    protected void deQueueData() {
        // A timeout of 0 makes this non-blocking, so the run loop can keep alternating input and
        // output.
        outputBufferIndex = mCodec.dequeueOutputBuffer(bufferInfo, 0);
        if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            LogUtil.e("%s INFO_OUTPUT_FORMAT_CHANGED %s", getClass().getSimpleName(), mCodec.getOutputFormat());

            onOutputFormatChanged();
        } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            onTryAgainLater();
        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // The cached array is stale after this signal, and later indexes refer to the new
            // array.
            outputBuffers = mCodec.getOutputBuffers();
        } else if (outputBufferIndex >= 0) {
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    != 0) {
                LogUtil.e("BUFFER_FLAG_END_OF_STREAM");
                mStatus = STATUS.IDLE;
            } else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
                    != 0) {
                LogUtil.e("BUFFER_FLAG_CODEC_CONFIG");
            } else {
                int outBufSize = bufferInfo.size;
                outputBuffer = outputBuffers[outputBufferIndex];

                // Position and limit narrow the view to the valid bytes, and clear() restores it
                // before the buffer goes back to the codec.
                outputBuffer.position(bufferInfo.offset);
                outputBuffer.limit(bufferInfo.offset + outBufSize);
                onDataEncoded(outputBuffer, bufferInfo);
                outputBuffer.clear();
                mCodec.releaseOutputBuffer(outputBufferIndex, false);
            }

        }
    }

    /**
     * Spreads data over as many input buffers as it needs, but stops as soon as no input buffer is
     * free and returns the part not yet queued; returns null once all of it is queued.
     */
    protected byte[] enQueueData(byte[] data) {
        int inSize = data.length;
        // Empty data is only queued to signal the end of stream
        if (0 == inSize && !EOS) return null;
        int inPos = 0;
        int inSize2Send;
        do {
            inputBufferIndex = mCodec.dequeueInputBuffer(0);
            if (inputBufferIndex < 0)
                return Arrays.copyOfRange(data, inPos, inSize);

            // The empty array that sendStopRequest queues after the data is sent empty with the
            // end-of-stream flag.
            if (0 == inSize) {
                mCodec.queueInputBuffer(inputBufferIndex, 0, 0,
                        0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();

                inSize2Send = Math.min(inputBuffer.capacity(), inSize - inPos);
                inputBuffer.put(data, inPos, inSize2Send);
                inPos += inputBuffer.capacity();

                // Timestamps come from getPTSUs and follow mFrame, not the number of bytes queued.
                mCodec.queueInputBuffer(inputBufferIndex, 0, inSize2Send, getPTSUs(), 0);
            }
        } while (inPos < inSize);
        return null;
    }

    @Override
    public void encodeData(DataOutputStream dos, short[] data) throws IOException {
        // A write that failed on the encoder thread is thrown to the caller here.
        if (writeError != null) {
            throw writeError;
        }
        // Null or empty input queues nothing, but dos is still replaced.
        if (data != null && data.length > 0) {
            byte[] bytes = short2byte(data);
            if (bytes.length > 0) {
                synchronized (mLock) {
                    pendingData.add(bytes);
                }
            }
        }
        this.dos = dos;
    }

    public long getPTSUs() {
        // Example: mFrame 10 at 44100 Hz gives 10 * 1024 * 1000000 / 44100, about 232200 µs.
        return Math.round(mFrame * 1024 * 1000000.0 / mSampleRate);
    }

    protected void onDataEncoded(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {

    }

    protected void onOutputFormatChanged() {

    }

    protected void onTryAgainLater() {

    }

    @Override
    public BaseEncoder release() {
        // Nulling mCodec makes a repeated release a no-op, and run() stops feeding input once it
        // is null.
        if (mCodec != null) {
            mCodec.stop();
            mCodec.release();
            mCodec = null;
        }
        return this;
    }

    @Override
    public BaseEncoder resume() {
        super.resume();
        startEncode();
        return this;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        while (isRunning()) {
            // Codec exceptions are only logged and the loop continues, so the thread survives a
            // stopped or released codec.
            try {
                synchronized (mLock) {
                    if (!pendingData.isEmpty() && mCodec != null) {
                        byte[] data = pendingData.remove(0);
                        // What found no free input buffer goes back to the head of the queue.
                        byte[] rest = enQueueData(data);
                        if (rest != null) {
                            pendingData.add(0, rest);
                        }
                    }
                }
                deQueueData();
            } catch (IllegalStateException e) {
                LogUtil.e("IllegalStateException %s", e.getMessage());
            } catch (NullPointerException e) {
                e.printStackTrace();
                LogUtil.e("NullPointerException %s", e.getMessage());
            }
        }
    }

    @Override
    protected void sendStopRequest() {
        LogUtil.e("sendStopRequest %s", getClass().getSimpleName());
        // EOS must be set before the empty array is queued so it gets past enQueueData's guard; run()
        // sends it with the end-of-stream flag after the data queued before it.
        EOS = true;
        try {
            synchronized (mLock) {
                pendingData.add(new byte[0]);
            }
        } catch (IllegalStateException e) {
            LogUtil.e("IllegalStateException %s", e.getMessage());
        } catch (NullPointerException e) {
            e.printStackTrace();
            LogUtil.e("NullPointerException %s", e.getMessage());
        }
    }

    @Override
    public BaseEncoder startEncode() {
        synchronized (mLock) {
            // Every call starts a new thread, and resume() calls this too.
            mThread = new Thread(this, getClass().getSimpleName());
            mThread.start();
        }
        return this;
    }
}
