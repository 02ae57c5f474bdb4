/*
 * Encodes 16-bit PCM samples to FLAC through an Android MediaCodec encoder and writes the encoded
 * bytes straight to the caller's stream, synchronously, inside encodeData. The codec is built from
 * the sample rate and channel count with a bit rate of 64000 per channel, and startEncode must
 * start it before encodeData queues any input. prepareFile writes the FLAC stream marker and a
 * STREAMINFO block ahead of the audio, and mFrame counts the sample frames passed in so that
 * getDuration can report whole seconds.
 */
package com.mivavan.soundrecorder.core.encoder;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.mivavan.soundrecorder.util.LogUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class FlacEncoder extends BaseEncoder<MediaCodec> {
    public FlacEncoder() {
    }

    /**
     * Bit rate is 64000 times the channel count, so stereo asks for 128000.
     */
    public FlacEncoder(int sampleRate, int channelCount, int maxBufferSize) throws EncoderException {
        build(sampleRate, channelCount, 64000 * channelCount, maxBufferSize);
        LogUtil.debug();
    }

    /**
     * Only configures the codec for encoding, since startEncode starts it later. A failure to
     * create or configure it is wrapped in EncoderException.
     */
    @Override
    protected MediaCodec buildCodec() throws EncoderException {
        String mimeType = "audio/flac";
        MediaFormat format = MediaFormat.createAudioFormat(mimeType, mSampleRate, mChannelCount);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, mSampleRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, mChannelCount);

        try {
            mCodec = MediaCodec.createEncoderByType(mimeType);
            mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            throw new EncoderException(e);
        }
        return mCodec;
    }

    /**
     * Splits the bytes across as many input buffers as needed, and after queuing each one drains
     * every output buffer that is ready into dos. With 8192 bytes and 4096-byte input buffers, two
     * chunks are queued. When no input buffer is free, the loop polls again without advancing
     * until one is.
     */
    @Override
    public void encodeData(DataOutputStream dos, short[] data) throws IOException {
        // Counts sample frames before conversion: 2048 shorts in stereo add 1024.
        mFrame += data.length / mChannelCount;
        byte[] bytes = short2byte(data);
        int size = bytes.length;
        if (size == 0)
            return;

        int numBytesWritten = 0;
        ByteBuffer[] inputBuffers = mCodec.getInputBuffers();
        ByteBuffer[] outputBuffers = mCodec.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            int numBytesSubmitted = 0;
            while (true) {
                int inputBufferIndex = mCodec.dequeueInputBuffer(0);
                if (inputBufferIndex >= 0) {
                    ByteBuffer dstBuf = inputBuffers[inputBufferIndex];
                    dstBuf.clear();

                    int bytesInBuffer = dstBuf.capacity();
                    int bytesToWriteBuffer = Math.min(bytesInBuffer, (size - numBytesSubmitted));
                    dstBuf.put(bytes, numBytesSubmitted, bytesToWriteBuffer);
                    dstBuf.flip();
                    LogUtil.i("queue input: %s-%s/%s", numBytesSubmitted, bytesToWriteBuffer, size);
                    // Advances by the full capacity rather than the bytes put in, so after the
                    // last chunk it may pass size, which the >= test below allows.
                    numBytesSubmitted += bytesInBuffer;

                    mCodec.queueInputBuffer(inputBufferIndex, 0, bytesToWriteBuffer, 0, 0);

                    // Waits up to 1000 microseconds for the first output, then polls further
                    // buffers without waiting.
                    int index = mCodec.dequeueOutputBuffer(info, 1000);
                    while (index >= 0) {
                        if (index >= 0) {
                            int outBufSize = info.size;
                            ByteBuffer outBuf = outputBuffers[index];

                            outBuf.position(info.offset);
                            outBuf.limit(info.offset + outBufSize);

                            try {
                                // The bytes are copied out before releaseOutputBuffer hands the
                                // buffer back to the codec.
                                byte[] output = new byte[outBufSize];
                                outBuf.get(output);
                                outBuf.position(info.offset);
                                dos.write(output);
                                numBytesWritten += output.length;
                            } catch (IOException e) {
                                e.printStackTrace();
                                throw e;
                            }
                            outBuf.clear();
                            mCodec.releaseOutputBuffer(index, false);

                            index = mCodec.dequeueOutputBuffer(info, 0);
                            LogUtil.i("  wrote " + outBufSize + " bytes into output file.");
                        } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            LogUtil.i("  INFO_OUTPUT_BUFFERS_CHANGED");
                        } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            outputBuffers = mCodec.getOutputBuffers();
                            LogUtil.i("  INFO_OUTPUT_FORMAT_CHANGED");
                        }
                    }
                }

                if (numBytesSubmitted >= size) break;
            }
        } catch (IllegalStateException e) {
            // An IllegalStateException from the codec ends the loop early, and the bytes written
            // so far are still reported.
            e.printStackTrace();
        }
        onDataWritten(numBytesWritten, mFrame);
    }

    /**
     * Whole seconds from the frame count, truncated by integer division: 441000 frames at 44100 Hz
     * give 10. The argument is not used.
     */
    @Override
    public long getDuration(long outputBufferSize) {
        return mFrame / mSampleRate;
    }

    /**
     * Writes the FLAC marker, then a metadata block header with the last-block bit set, type
     * STREAMINFO and a length of 0x22 = 34, then those 34 bytes.
     */
    @Override
    public void prepareFile(DataOutputStream dos) throws IOException {
        dos.write("fLaC".getBytes());
        dos.writeByte(0x80);// blockheader
        dos.writeByte(0);
        dos.writeByte(0);
        dos.writeByte(0x22);//streaminfo size

        // The sample rate takes 20 bits over three bytes, followed by channels minus one in 3 bits
        // and bits per sample minus one in 5 bits, here 15 for 16-bit. For 44100 Hz (0xAC44)
        // stereo those bytes are 0x0A, 0xC4, 0x42. The total sample count and checksum stay zero.
        byte[] data = new byte[]{0, 0x20, (byte) 0xff, (byte) 0xff, // block size
                0, 0, 0, 0, 0, 0// frame size
                , (byte) (mSampleRate >> 12 & 0xff)
                , (byte) (mSampleRate >> 4 & 0xff)
                , (byte) (((mSampleRate & 0x0f) << 4) | ((mChannelCount - 1) << 1))
                , (byte) (15 << 4)
                , 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        dos.write(data);
    }

    /**
     * Stops and releases the codec once, and the null check makes later calls do nothing.
     */
    @Override
    public BaseEncoder release() {
        if (mCodec != null) {
            mCodec.stop();
            mCodec.release();
            mCodec = null;
        }
        return this;
    }

    @Override
    public BaseEncoder startEncode() {
        if (mCodec != null)
            mCodec.start();
        return this;
    }

    @Override
    public int[] getSupportedSampleRates() {
        return EncoderConfig.getInstance().getSupportSampleRates(OutputFormat.FLAC);
    }

    @Override
    public int[] getSupportedChannel() {
        return new int[]{AudioFormat.CHANNEL_IN_STEREO, AudioFormat.CHANNEL_IN_MONO};
    }

    @Override
    public int[] getSupportedBitRates() {
        return EncoderConfig.getInstance().getSupportBitRates(OutputFormat.FLAC);
    }

    @Override
    public int getDefaultSampleRate() {
        return EncoderConfig.getInstance().getDefaultSampleRate(OutputFormat.FLAC);
    }

    @Override
    public int getDefaultBitRate() {
        return EncoderConfig.getInstance().getDefaultBitRate(OutputFormat.FLAC);
    }
}
