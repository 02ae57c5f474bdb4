/*
 * Runs a MediaCodec on a worker thread fed through a queue. encodeData, on the caller's thread,
 * converts samples to byte arrays and appends them to pendingData under mLock, while run takes
 * them off one at a time and passes encoded output to the onDataEncoded hook. init starts the
 * codec and caches its buffer arrays, so it must come before startEncode, which starts the thread.
 * sendStopRequest queues an empty array that reaches the codec as end of stream, and the output
 * buffer carrying that flag sets mStatus to IDLE.
 */
package com.mivavan.soundrecorder.encoder;

import android.media.MediaCodec;
import android.os.Process;

import com.mivavan.soundrecorder.util.LogUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public abstract class MediaCodecEncoder extends BaseEncoder implements Runnable {

    protected MediaCodec.BufferInfo bufferInfo;
    protected long presentationTimeUs = 0;
    protected ByteBuffer[] inputBuffers;
    protected ByteBuffer[] outputBuffers;
    protected ByteBuffer inputBuffer;
    protected ByteBuffer outputBuffer;
    protected int outputBufferIndex;
    protected int inputBufferIndex;
    /**
     * Set by sendStopRequest. enQueueData passes an empty array to the codec only while this is
     * true.
     */
    protected boolean EOS;
    protected final Object mLock = new Object();
    // Set by a subclass when writing encoded output fails on the worker thread.
    protected volatile IOException writeError;

    protected DataOutputStream dos;
    protected int writtenBytes = 0;
    protected Thread mThread;
    /**
     * Holds byte arrays in arrival order, and every access in this class is made under mLock.
     */
    protected ArrayList pendingData = new ArrayList<>();

    public MediaCodecEncoder() {
        bufferInfo = new MediaCodec.BufferInfo();
        EOS = false;
    }

    /**
     * Empty hook, called on the worker thread with the buffer's position and limit set around the
     * encoded bytes. The buffer is cleared and released right after it returns, so any data must
     * be copied inside.
     */
    protected void onDataEncoded(ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo) {

    }

    protected void onOutputFormatChanged() {
    }

    protected void onTryAgainLater() {
    }

    @Override
    public void encodeData(DataOutputStream dos, short[] data) throws IOException {
        // A write that failed on the worker thread is thrown to the caller here.
        if (writeError != null) {
            throw writeError;
        }
        // Null or empty input is not queued.
        if (data != null && data.length > 0) {
            synchronized (mLock) {
                pendingData.add(short2byte(data));
            }
        }
        // Keeps the latest stream in a field, replaced on every call, for code that writes output
        // later.
        this.dos = dos;
    }

    /**
     * get next encoding presentationTimeUs
     *
     * @return presentationTimeUs
     */
    public long getPTSUs() {
        // Time of the next input in microseconds, mFrame times 1024 over the sample rate: with
        // mFrame 10 at 44100 Hz, 10 * 1024 * 1000000 / 44100 rounds to 232200.
        return Math.round(mFrame * 1024 * 1000000.0 / mSampleRate);
    }

    @Override
    public void init(int sample_rate, int channel_count, int bit_rate, int max_buffer_size) throws EncoderException {
        super.init(sample_rate, channel_count, bit_rate, max_buffer_size);
        ((MediaCodec) mCodec).start();
        // The cached arrays are indexed by the values dequeue calls return, and deQueueData
        // refreshes the output array when the codec reports that its buffers changed.
        inputBuffers = ((MediaCodec) mCodec).getInputBuffers();
        outputBuffers = ((MediaCodec) mCodec).getOutputBuffers();
    }

    @Override
    public BaseEncoder release() {
        if (mCodec != null) {
            ((MediaCodec) mCodec).stop();
            ((MediaCodec) mCodec).release();
            mCodec = null;
        }
        return this;
    }

    /**
     * Polls a single output buffer with zero timeout, so each call handles at most one buffer and
     * run keeps calling it.
     */
    protected void deQueueData() {
        outputBufferIndex = ((MediaCodec) mCodec).dequeueOutputBuffer(bufferInfo, 0);
        if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            LogUtil.e("%s INFO_OUTPUT_FORMAT_CHANGED %s", getClass().getSimpleName(), ((MediaCodec) mCodec).getOutputFormat());
            onOutputFormatChanged();
        } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            onTryAgainLater();
        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            outputBuffers = ((MediaCodec) mCodec).getOutputBuffers();
        } else if (outputBufferIndex >= 0) {
            // An end-of-stream or codec-config buffer is not passed to onDataEncoded.
            if (((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)) {
                LogUtil.e("BUFFER_FLAG_END_OF_STREAM");
                mStatus = STATUS.IDLE;
            } else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                LogUtil.e("BUFFER_FLAG_CODEC_CONFIG");
            } else {
                int bitsSize = bufferInfo.size;
                outputBuffer = outputBuffers[outputBufferIndex];
                outputBuffer.position(bufferInfo.offset);
                outputBuffer.limit(bufferInfo.offset + bitsSize);
                onDataEncoded(outputBuffer, bufferInfo);
                // release
                outputBuffer.clear();
                ((MediaCodec) mCodec).releaseOutputBuffer(outputBufferIndex, false);
            }
        }
    }

    /**
     * Feeds bytes into as many input buffers as are free. With 10000 bytes and 4096-byte buffers
     * it queues 4096, 4096 and 1808, and if the third buffer is not free it returns the last 1808
     * bytes. With EOS set and an empty array, it queues one empty buffer flagged end of stream and
     * stops, since 0 < 0 ends the loop.
     */
    protected byte[] enQueueData(byte[] bytes) {
        int size = bytes.length;
        if (size == 0 && !EOS)
            return null;
        int bytesSubmitted = 0;
        do {
            inputBufferIndex = ((MediaCodec) mCodec).dequeueInputBuffer(0);
            // Returns without waiting for a free input buffer, handing back the bytes not yet
            // submitted; null means all of them were.
            if (inputBufferIndex < 0)
                return Arrays.copyOfRange(bytes, bytesSubmitted, size);
            if (size == 0) {
                ((MediaCodec) mCodec).queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();

                int bytesToWrite = inputBuffer.capacity();
                int size2Write = Math.min(bytesToWrite, (size - bytesSubmitted));
                inputBuffer.put(bytes, bytesSubmitted, size2Write);

                // Advances by capacity, so on the last chunk bytesSubmitted may pass size, which
                // the loop test allows.
                bytesSubmitted += bytesToWrite;
                ((MediaCodec) mCodec).queueInputBuffer(inputBufferIndex, 0, size2Write, getPTSUs(), 0);
            }
        } while (bytesSubmitted < size);
        return null;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // Each pass submits at most one array and drains at most one output buffer. Codec
        // exceptions are logged and the loop goes on.
        while (isRunning()) {
            try {
                synchronized (mLock) {
                    if (!pendingData.isEmpty() && mCodec != null) {
                        // Takes one array per pass, then drains the output once, alternating input
                        // and output. What found no free input buffer goes back to the head.
                        byte[] rest = enQueueData((byte[]) pendingData.remove(0));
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

    /**
     * Each call starts a new thread on this Runnable, and resume calls it again.
     */
    @Override
    public BaseEncoder startEncode() {
        synchronized (mLock) {
            mThread = new Thread(this, getClass().getSimpleName());
            mThread.start();
        }
        return this;
    }

    @Override
    protected void sendStopRequest() {
        LogUtil.e("sendStopRequest %s", getClass().getSimpleName());
        // EOS must be set first, or enQueueData returns on the empty array. The worker thread
        // sends it with the end-of-stream flag after the arrays queued before it.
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
    public BaseEncoder resume() {
        super.resume();
        startEncode();
        return this;
    }
}
