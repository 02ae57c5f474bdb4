/*
 * Encodes PCM into AMR narrowband with the platform MediaCodec encoder and writes the encoder's
 * output frames to the stream unchanged, after a file header. prepareFile writes that header, so
 * it has to run before the first frame. buildCodec configures the codec from the values that build
 * stored, and onDataEncoded copies each encoded buffer to the stream, then counts it for
 * getDuration and the listener.
 */
package com.mivavan.soundrecorder.core.encoder;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AMRNBEncoder extends MediaCodecEncoder {

    /**
     * Only mono is offered here, although prepareFile also writes a header for two channels.
     */
    private static final int[] AMR_CHANNEL = {AudioFormat.CHANNEL_IN_MONO};

    @Override
    protected MediaCodec buildCodec() throws EncoderException {
        // The mime type audio/3gpp selects the AMR narrowband encoder; a failure in creation or
        // configure becomes an EncoderException.
        MediaFormat format = MediaFormat.createAudioFormat("audio/3gpp", this.mSampleRate, this.mChannelCount);
        format.setInteger("bitrate", this.mBitRate);
        format.setInteger("sample-rate", this.mSampleRate);
        format.setInteger("channel-count", this.mChannelCount);

        try {
            this.mCodec = MediaCodec.createEncoderByType("audio/3gpp");
            this.mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            throw new EncoderException(e);
        }

        return mCodec;
    }

    @Override
    public int getDefaultBitRate() {
        return EncoderConfig.getInstance().getDefaultBitRate(OutputFormat.AMR);
    }

    @Override
    public int getDefaultSampleRate() {
        return EncoderConfig.getInstance().getDefaultSampleRate(OutputFormat.AMR);
    }

    // Each AMR frame is 20 ms; partial seconds are rounded up.
    @Override
    public long getDuration(long outputBufferSize) {
        // The argument is ignored. 101 frames are 2020 ms, which gives 2 + 1 = 3 seconds; 50
        // frames are exactly 1000 ms and give 1.
        long durationMs = this.mFrame * 20L;
        int roundUp = (durationMs % 1000L > 0L) ? 1 : 0;
        return roundUp + durationMs / 1000L;
    }

    @Override
    public int[] getSupportedBitRates() {
        return EncoderConfig.getInstance().getSupportBitRates(OutputFormat.AMR);
    }

    @Override
    public int[] getSupportedChannel() {
        return AMR_CHANNEL;
    }

    @Override
    public int[] getSupportedSampleRates() {
        return EncoderConfig.getInstance().getSupportSampleRates(OutputFormat.AMR);
    }

    @Override
    protected void onDataEncoded(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        super.onDataEncoded(buffer, info);
        try {
            // A fresh array for each frame holds exactly info.size bytes taken from the
            // outputBuffer field; the buffer's position is then set back to info.offset.
            byte[] data = new byte[info.size];
            outputBuffer.get(data);
            ((Buffer) outputBuffer).position(info.offset);
            dos.write(data);
            mFrame += 1L;
            onDataWritten(data.length, getFrame());
        } catch (IOException e) {
            // An I/O failure is kept in writeError instead of being thrown, and that frame is not
            // counted; any other exception propagates.
            e.printStackTrace();
            writeError = e;
        }
    }

    @Override
    public void prepareFile(DataOutputStream stream) throws IOException {
        // Mono gets the single-channel magic line. Two channels get the multichannel magic line
        // plus four more bytes, each written as the low byte of its int by
        // DataOutputStream.write(int). Any other channel count writes no header.
        if(this.mChannelCount == 1) {
            stream.write("#!AMR\n".getBytes());
        } else if(this.mChannelCount == 2) {
            stream.write("#!AMR_MC1.0\n".getBytes());
            stream.write(0);
            stream.write(0);
            stream.write(0);
            stream.write(2);
        }

    }
}
