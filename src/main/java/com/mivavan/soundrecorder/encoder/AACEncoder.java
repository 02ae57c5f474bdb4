/*
 * Wraps an Android MediaCodec AAC encoder and writes each encoded frame prefixed with a 7-byte
 * ADTS header, giving a raw AAC stream. The constructor passes its parameters to init, which calls
 * buildCodec; encoded output then arrives in onDataEncoded, which builds the header from the
 * sample rate, channel count and profile, writes header and frame, and counts the frame for
 * getDuration.
 */
package com.mivavan.soundrecorder.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AACEncoder extends MediaCodecEncoder {
    /**
     * Ordered so that a rate's array index is its ADTS sampling-frequency index; only these rates
     * can be written.
     */
    private static final int[] RATES = new int[] {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000, 7350
    };
    private int mProfile = 2;

    public AACEncoder(int sampleRate, int channelCount, int maxBufferSize) throws EncoderException {
        // Bit rate scales with channels: stereo gives 128000 bit/s.
        init(sampleRate, channelCount, 64000 * channelCount, maxBufferSize);
    }

    // Fills the 7-byte ADTS header for a frame of the given total length.
    private void addADTStoPacket(byte[] packet, int packetLength) {
        int profile = this.mProfile;
        int rateIndex = getADTSRateIndex(this.mSampleRate);
        int channelConfig = this.mChannelCount;
        packet[0] = (byte) -1;
        packet[1] = (byte) -7;
        // Packs profile, rate index and channel bits; e.g. profile 2, 44100 Hz (index 4), mono
        // gives 64 + 16 + 0 = 80.
        packet[2] = (byte) (((rateIndex << 2) + ((profile - 1) << 6)) + (channelConfig >> 2));
        // The frame length is spread over bytes 3 to 5 as its top bits, middle 8 bits and low 3
        // bits; e.g. a length of 371 gives 0, 46 and 96 + 31 = 127 for those parts.
        packet[3] = (byte) (((channelConfig & 3) << 6) + (packetLength >> 11));
        packet[4] = (byte) ((packetLength & 2047) >> 3);
        packet[5] = (byte) (((packetLength & 7) << 5) + 31);
        packet[6] = (byte) -4;
    }

    private int getADTSRateIndex(long rate) {
        for (int i = 0; i < RATES.length; i++) {
            if (RATES[i] == rate) {
                return i;
            }
        }
        // The rate is checked here, when the first frame is written, not in the constructor.
        throw new UnsupportedOperationException("Unsupported rate");
    }

    @Override
    protected MediaCodec buildCodec() throws EncoderException {
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", mSampleRate, mChannelCount);
        format.setInteger("bitrate", this.mBitRate);
        format.setInteger("aac-profile", this.mProfile);
        format.setInteger("sample-rate",this.mSampleRate);
        format.setInteger("channel-count", this.mChannelCount);

        try {
            this.mCodec = MediaCodec.createEncoderByType("audio/mp4a-latm");
            ((MediaCodec)this.mCodec).configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            throw new EncoderException(e);
        }

        return (MediaCodec) this.mCodec;
    }

    @Override
    public long getDuration(long duration) {
        // The argument is ignored; each AAC frame holds 1024 samples, so 430 frames at 44100 Hz
        // give 440320 / 44100 ≈ 9.98, rounded to 10 seconds.
        return (long) Math.round((1024 * mFrame) * 1f / mSampleRate);
    }

    @Override
    protected void onDataEncoded(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        super.onDataEncoded(byteBuffer, bufferInfo);

        try {
            // The length given to the header counts the 7 header bytes themselves.
            byte[] bytes = new byte[(bufferInfo.size + 7)];
            addADTStoPacket(bytes, bytes.length);
            outputBuffer.get(bytes, 7, bufferInfo.size);
            ((Buffer) outputBuffer).position(bufferInfo.offset);
            dos.write(bytes, 0, bytes.length);

            writtenBytes += bytes.length;
            mFrame++;
            onDataWritten(writtenBytes, mFrame);
        } catch (IOException e) {
            e.printStackTrace();
            // A write failure is stored in writeError instead of thrown, and neither the byte
            // total nor the frame counter advances.
            writeError = e;
        }
    }
}
