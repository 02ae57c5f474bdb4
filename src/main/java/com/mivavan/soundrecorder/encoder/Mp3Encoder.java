/*
 * Encodes 16-bit PCM audio to MP3 through the LAME native bindings and writes the encoded bytes to
 * a stream. startEncode must run before encodeData, because it initializes LAME and allocates the
 * one output buffer that every encode and flush reuses. encodeData cuts each PCM block into chunks
 * of at most 1152 samples per channel, splits stereo chunks into left and right arrays, encodes
 * under a lock and writes whatever bytes LAME returns. release clears isStarted under that same
 * lock, so later encode and flush calls skip LAME. processFileOnComplete appends LAME's last
 * buffered frames to the finished file.
 */
package com.mivavan.soundrecorder.encoder;

import android.content.Context;
import android.media.AudioFormat;

import com.mivavan.soundrecorder.core.encoder.BaseEncoder;
import com.mivavan.soundrecorder.core.encoder.EncoderConfig;
import com.mivavan.soundrecorder.core.encoder.OutputFormat;
import com.mivavan.soundrecorder.util.FabricHelper;
import com.mivavan.soundrecorder.util.LogUtil;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import net.sourceforge.lame.Lame;

public class Mp3Encoder extends BaseEncoder<Void> {
    public static String MIME_TYPE = "audio/mpeg";

    private static final int[] MP3_RATES = {48000, 44100, 32000};
    private static final int[] MP3_BIT_RATES = {320000, 128000, 96000, 64000};
    /**
     * The getters hand out these arrays themselves, so a caller that changes an element changes
     * what every later caller sees.
     */
    private static final int[] MP3_CHANNELS = {AudioFormat.CHANNEL_IN_STEREO, AudioFormat.CHANNEL_IN_MONO};

    protected int mInternalMp3BufferSize;
    private byte[] mMp3Buffer;
    /**
     * Guards isStarted and every LAME call made after startup, so release cannot close the encoder
     * in the middle of an encode or a flush.
     */
    private final Object lock = new Object();
    private boolean isStarted = false;
    // A failed frame write, which encodeData throws.
    private IOException writeError;

    /**
     * For example, stereo with a 4096-sample buffer is capped at 2304, while mono with 1000 stays
     * at 1000.
     */
    @Override
    public void init(Context context, int sampleRate, int channelCount, int audioBufferSize, int bitRate, String outputPath) throws EncoderException {
        // Cap the buffer at one MP3 frame (1152 samples) per channel
        super.init(context, sampleRate, channelCount, audioBufferSize <= channelCount * 1152 ? audioBufferSize : channelCount * 1152, bitRate, outputPath);
    }

    @Override
    public BaseEncoder release() {
        LogUtil.i("Close lame");
        synchronized (lock) {
            isStarted = false;
            try {
                // A missing native class is reported instead of thrown, so release still returns
                // and isStarted stays false.
                Lame.closeEncoder();
            } catch (NoClassDefFoundError e) {
                FabricHelper.report(this, "release", e);
            }
        }
        return this;
    }

    @Override
    public BaseEncoder startEncode() {
        LogUtil.i("Configure Mp3 Encoder - Sample - Channel %s %s", mSampleRate, mChannelCount);
        Lame.initializeEncoder(mSampleRate, mChannelCount);
        Lame.setEncoderPreset(2);
        // This fixed size is also the limit passed to LAME on every encode and on the flush.
        mInternalMp3BufferSize = getMaxBufferSize();
        mMp3Buffer = new byte[mInternalMp3BufferSize];
        isStarted = true;
        return this;
    }

    @Override
    public void encodeData(DataOutputStream outputStream, short[] data) throws IOException {
        int lengthTotal = data.length;
        int lengthLoop = 0;
        int retBufferSize = 0;
        int retTotal = 0;
        do {
            // For example, 5000 stereo shorts give chunks of 2304, 2304 and 392.
            int len = Math.min(mChannelCount * 1152, data.length - lengthLoop);
            short[] buffer = Arrays.copyOfRange(data, lengthLoop, lengthLoop + len);
            if (mChannelCount == 2) {
                short[] l = new short[buffer.length / 2];
                short[] r = new short[buffer.length / 2];
                // The frame count is the number of samples per channel, and an odd trailing short
                // is dropped; an empty chunk returns -1 and skips encoding.
                int frames = deinterleaved16bit(buffer, l, r);
                if (frames > 0) {
                    synchronized (lock) {
                        if (isStarted) {
                            retBufferSize = Lame.encode(l, r, frames, mMp3Buffer, mInternalMp3BufferSize);
                        }
                    }
                }
            } else if (mChannelCount == 1) {
                synchronized (lock) {
                    if (isStarted) {
                        // Mono passes an empty right channel, and len counts samples directly.
                        retBufferSize = Lame.encode(buffer, new short[0], len, mMp3Buffer, mInternalMp3BufferSize);
                    }
                }
            }
            lengthLoop += len;
            // Bytes written for each chunk are summed, so onDataWritten receives the total for the
            // whole block.
            retTotal += writeMp3Frame(outputStream, mMp3Buffer, retBufferSize);
        } while (lengthLoop < lengthTotal);
        // A failed write ends the call with its exception, before the bytes are reported.
        if (writeError != null) {
            throw writeError;
        }
        onDataWritten(retTotal, getFrame());
    }

    /**
     * get duration of single audio file
     *
     * @param byteSize not used
     * @return duration of a file in seconds, rounded up
     */

    @Override
    public long getDuration(long byteSize) {
        /**
         * each MP3 frame holds 1152 samples; mFrame is the number of frames written.
         */
        return mFrame * 1152L / mSampleRate + ((mFrame * 1152L % mSampleRate) > 0 ? 1 : 0);
    }

    @Override
    protected Void buildCodec() {
        return null;
    }

    @Override
    public int[] getSupportedChannel() {
        return MP3_CHANNELS;
    }

    @Override
    public int[] getSupportedSampleRates() {
        return MP3_RATES;
    }

    @Override
    public int[] getSupportedBitRates() {
        return MP3_BIT_RATES;
    }

    @Override
    public int getDefaultSampleRate() {
        return EncoderConfig.getInstance().getDefaultSampleRate(OutputFormat.MP3);
    }

    @Override
    public int getDefaultBitRate() {
        return EncoderConfig.getInstance().getDefaultBitRate(OutputFormat.MP3);
    }

    /**
     * LAME holds the last frames until it is flushed; they are appended to the finished file.
     */
    @Override
    public void processFileOnComplete(String path) throws IOException {
        synchronized (lock) {
            if (isStarted) {
                // The file is opened in append mode, so the flushed frames follow the audio
                // already written.
                DataOutputStream outputStream = new DataOutputStream(new FileOutputStream(path, true));
                // flushEncoder's return value is the byte count to write, and zero or less writes
                // nothing.
                writeMp3Frame(outputStream, mMp3Buffer, Lame.flushEncoder(mMp3Buffer, mInternalMp3BufferSize));
                outputStream.close();
            }
        }
    }

    public OutputFormat getSupportedFormat() {
        return OutputFormat.MP3;
    }

    private int deinterleaved16bit(short[] input, short[] outputL, short[] outputR) {
        // -1 signals null or empty input.
        int retLength = -1;
        if (input != null && !(input.length == 0)) {
            retLength = input.length / 2;
            int j = 0;
            for (int i = 0; i < retLength; i++) {
                outputL[i] = input[j++];
                outputR[i] = input[j++];
            }
        }
        return retLength;
    }

    private int getMaxBufferSize() {
        return 147456;
    }

    /**
     * Write bytes to writer
     * @param writer stream to write to
     * @param buffer encoded MP3 data
     * @param bufferSize number of bytes of buffer to write
     * @return number of bytes written
     */
    protected int writeMp3Frame(final DataOutputStream writer, final byte[] buffer, final int bufferSize) {
        // A failed write leaves len at 0, so its bytes are never counted, and the exception is
        // kept for encodeData to throw.
        int len = 0;
        if (bufferSize > 0) {
            try {
                writer.write(Arrays.copyOfRange(buffer, 0, bufferSize));
                len = bufferSize;
                // mFrame rises once per non-empty successful write, and getDuration treats each
                // step as 1152 samples.
                mFrame++;
            } catch (IOException e) {
                e.printStackTrace();
                writeError = e;
            }
        }
        return len;
    }
}
