/*
 * Encodes PCM into AAC with the platform MediaCodec encoder and writes each encoded frame to the
 * stream with a 7-byte ADTS header in front, so the output is a raw ADTS stream. buildCodec
 * configures the encoder from the sample rate, channel count and bit rate that build stored.
 * onDataEncoded handles each encoded buffer and builds its header from those same rate, channel
 * and profile values, so they must not change between build and the end of encoding. The frame
 * counter it increments feeds getDuration and the written-data listener.
 */
package com.mivavan.soundrecorder.core.encoder;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.mivavan.soundrecorder.util.FabricHelper;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class AACEncoder extends MediaCodecEncoder {

    /**
     * Each rate's position in this table is the sample-rate index written into every ADTS header,
     * so the entries must stay in this order; 44100 sits at index 4.
     */
    private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    private static final int[] AAC_RATES = {48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
    private static final int[] AAC_BIT_RATES = {320000, 256000, 192000, 128000, 96000, 64000};
    private static final int[] AAC_CHANNEL = {AudioFormat.CHANNEL_IN_STEREO, AudioFormat.CHANNEL_IN_MONO};

    /**
     * Passed to the encoder and also written into each header as profile minus one, so the two
     * always agree.
     */
    private int mProfile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
    byte[] dataOut = null;

    @Override
    protected MediaCodec buildCodec() throws EncoderException {
        // Creating and configuring the codec share one try block, so any failure, including a
        // format this device cannot encode, surfaces as an EncoderException that wraps the cause.
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", this.mSampleRate, this.mChannelCount);
        format.setInteger("bitrate", this.mBitRate);
        format.setInteger("aac-profile", this.mProfile);
        format.setInteger("sample-rate", this.mSampleRate);
        format.setInteger("channel-count", this.mChannelCount);

        try {
            this.mCodec = MediaCodec.createEncoderByType("audio/mp4a-latm");
            this.mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            throw new EncoderException(e);
        }

        return mCodec;
    }

    // Writes the 7-byte ADTS header for a frame whose total length (header included) is packetLen.
    private void addADTStoPacket(byte[] packet, int packetLen) {
        int profile = this.mProfile;
        int rateIndex = this.getADTSRateIndex(this.mSampleRate);
        int channelCount = this.mChannelCount;
        packet[0] = -1;
        packet[1] = -7;
        // The third byte packs profile minus one into its top two bits, the rate index into the
        // next four, and the highest bit of the channel count; the channel count's low two bits go
        // into the top of the fourth byte.
        packet[2] = (byte)((profile - 1 << 6) + (rateIndex << 2) + (channelCount >> 2));
        packet[3] = (byte)(((channelCount & 3) << 6) + (packetLen >> 11));
        // The frame length is split over three bytes: the bits from 11 up go into byte 3, the next
        // eight into byte 4 and the low three into byte 5. For packetLen 378 that gives 0, 47 and
        // (2 << 5) + 31 = 95.
        packet[4] = (byte)((packetLen & 2047) >> 3);
        packet[5] = (byte)(((packetLen & 7) << 5) + 31);
        packet[6] = (byte)-4;
    }

    private int getADTSRateIndex(long rate) {
        for(int i = 0; i < RATES.length; ++i) {
            if(RATES[i] == rate) {
                return i;
            }
        }

        // A rate missing from RATES makes this throw out of onDataEncoded, because that method
        // catches only I/O and underflow errors.
        throw new UnsupportedOperationException("Unsupported rate");
    }

    @Override
    public int getDefaultBitRate() {
        return EncoderConfig.getInstance().getDefaultBitRate(OutputFormat.AAC);
    }

    @Override
    public int getDefaultSampleRate() {
        return EncoderConfig.getInstance().getDefaultSampleRate(OutputFormat.AAC);
    }

    // Each AAC frame holds 1024 samples.
    @Override
    public long getDuration(long outputBufferSize) {
        // The argument is ignored, and the result is whole seconds rounded to the nearest. For 431
        // frames at 44100 Hz, 431 * 1024 / 44100 ≈ 10.007, so the result is 10.
        return Math.round(mFrame * 1024L * 1.0F / this.mSampleRate);
    }

    @Override
    public int[] getSupportedBitRates() {
        return EncoderConfig.getInstance().getSupportBitRates(OutputFormat.AAC);
    }

    @Override
    public int[] getSupportedChannel() {
        return AAC_CHANNEL;
    }

    @Override
    public int[] getSupportedSampleRates() {
        return EncoderConfig.getInstance().getSupportSampleRates(OutputFormat.AAC);
    }

    @Override
    protected void onDataEncoded(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        super.onDataEncoded(buffer, info);
        try {
            int size = info.size;
            int packetLen = size + 7;
            // The output array is reused while frame sizes repeat and reallocated when a size
            // changes; a 371-byte frame needs 378 bytes once the header is added.
            if (dataOut == null || packetLen != dataOut.length) {
                dataOut = new byte[packetLen];
            }
            addADTStoPacket(dataOut, packetLen);
            // The payload is read from the outputBuffer field, not from the buffer argument, and
            // lands just after the 7 header bytes.
            outputBuffer.get(dataOut, 7, size);
            ((Buffer) outputBuffer).position(info.offset);
            dos.write(dataOut, 0, packetLen);
            mFrame += 1L;
            onDataWritten(packetLen, mFrame);
        } catch (IOException e) {
            // A write failure is kept in writeError rather than thrown. An underflow is reported,
            // and that frame is dropped without increasing the frame count.
            e.printStackTrace();
            writeError = e;
        } catch (BufferUnderflowException e) {
            FabricHelper.report(this, "onDataEncoded", e);
        }
    }
}
