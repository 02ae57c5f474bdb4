/*
 * Encodes PCM into AMR wideband with the platform MediaCodec encoder and writes the output frames
 * to the stream unchanged, after the header from prepareFile. It takes the same path as the
 * narrowband encoder: build stores rate, channels and bit rate, buildCodec configures the codec
 * from them, and onDataEncoded copies each encoded buffer out, counts it and notifies the
 * listener. Its defaults and supported lists come from the THREE_GPP entries of EncoderConfig.
 */
package com.mivavan.soundrecorder.core.encoder;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AMRWBEncoder extends MediaCodecEncoder {

    private static final int[] THREE_GPP_CHANNEL = {AudioFormat.CHANNEL_IN_MONO};

    @Override
    protected MediaCodec buildCodec() throws EncoderException {
        // The mime type audio/amr-wb selects the wideband encoder; any failure in creation or
        // configure becomes an EncoderException.
        MediaFormat format = MediaFormat.createAudioFormat("audio/amr-wb", this.mSampleRate, this.mChannelCount);
        format.setInteger("bitrate", this.mBitRate);
        format.setInteger("sample-rate", this.mSampleRate);
        format.setInteger("channel-count", this.mChannelCount);

        try {
            this.mCodec = MediaCodec.createEncoderByType("audio/amr-wb");
            this.mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            throw new EncoderException(e);
        }

        return mCodec;
    }

    @Override
    public int getDefaultBitRate() {
        return EncoderConfig.getInstance().getDefaultBitRate(OutputFormat.THREE_GPP);
    }

    @Override
    public int getDefaultSampleRate() {
        return EncoderConfig.getInstance().getDefaultSampleRate(OutputFormat.THREE_GPP);
    }

    // Each AMR-WB frame is 20 ms.
    @Override
    public long getDuration(long outputBufferSize) {
        // Unlike the narrowband encoder, this rounds to the nearest second: 124 frames are 2480
        // ms, or 2.48 s, reported as 2. The argument is ignored.
        return Math.round(this.mFrame * 20L * 1.0F / 1000.0F);
    }

    @Override
    public int[] getSupportedBitRates() {
        return EncoderConfig.getInstance().getSupportBitRates(OutputFormat.THREE_GPP);
    }

    @Override
    public int[] getSupportedChannel() {
        return THREE_GPP_CHANNEL;
    }

    @Override
    public int[] getSupportedSampleRates() {
        return EncoderConfig.getInstance().getSupportSampleRates(OutputFormat.THREE_GPP);
    }

    @Override
    protected void onDataEncoded(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        super.onDataEncoded(buffer, info);
        try {
            // Copies exactly info.size bytes from the outputBuffer field into a new array, then
            // sets the buffer's position back to info.offset.
            byte[] data = new byte[info.size];
            outputBuffer.get(data);
            ((Buffer) outputBuffer).position(info.offset);
            dos.write(data);
            mFrame += 1L;
            onDataWritten(data.length, getFrame());
        } catch (IOException e) {
            // A write failure is stored in writeError instead of being thrown, and the frame is
            // left uncounted.
            e.printStackTrace();
            writeError = e;
        }
    }

    @Override
    public void prepareFile(DataOutputStream stream) throws IOException {
        // Uses the same header layout as the narrowband encoder but with the wideband magic lines;
        // channel counts other than 1 or 2 get no header.
        if(this.mChannelCount == 1) {
            stream.write("#!AMR-WB\n".getBytes());
        } else if(this.mChannelCount == 2) {
            stream.write("#!AMR-WB_MC1.0\n".getBytes());
            stream.write(0);
            stream.write(0);
            stream.write(0);
            stream.write(2);
        }

    }
}
