/*
 * Encodes audio to AMR narrowband through Android MediaCodec and writes the encoded frames
 * unchanged to the output stream after the file header from prepareFile. Each written frame
 * increments mFrame, which getDuration turns into seconds and which is reported with the running
 * byte total to the listener.
 */
package com.mivavan.soundrecorder.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AMRNBEncoder extends MediaCodecEncoder {
    public static final int[] AMRMODE = new int[]{4750, 5150, 5900, 6700, 7400, 7950, 10200, 12200};
    public static final byte[] FRAMETYPE = new byte[]{(byte) 4, (byte) 12, (byte) 20, (byte) 28, (byte) 36, (byte) 44, (byte) 52, (byte) 60};
    private static final int[] RATES = new int[]{96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    public AMRNBEncoder(int sampleRate, int channelCount, int maxBufferSize) throws EncoderException {
        // Uses the highest mode in AMRMODE, 12200 bit/s.
        init(sampleRate, channelCount, AMRMODE[7], maxBufferSize);
    }

    @Override
    protected MediaCodec buildCodec() throws EncoderException {
        MediaFormat format = MediaFormat.createAudioFormat("audio/3gpp", this.mSampleRate, this.mChannelCount);
        format.setInteger("bitrate", this.mBitRate);
        format.setInteger("sample-rate", this.mSampleRate);
        format.setInteger("channel-count", this.mChannelCount);

        try {
            this.mCodec = MediaCodec.createEncoderByType("audio/3gpp");
            ((MediaCodec)this.mCodec).configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return (MediaCodec)this.mCodec;
        }catch (Exception e) {
            throw new EncoderException(e);
        }
    }

    @Override
    public long getDuration(long duration) {
        // 20 ms per frame, rounded up to whole seconds
        return (mFrame * 20) / 1000L + (((mFrame * 20) % 1000L) > 0 ? 1 : 0);
    }

    @Override
    protected void onDataEncoded(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        super.onDataEncoded(byteBuffer, bufferInfo);

        try {
            byte[] data = new byte[bufferInfo.size];
            // Frames are copied as the codec produced them, with no per-frame header as the AAC
            // encoder adds.
            outputBuffer.get(data);
            ((Buffer) outputBuffer).position(bufferInfo.offset);
            dos.write(data);
            writtenBytes += data.length;
            mFrame++;

            onDataWritten(writtenBytes, getFrame());
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException is kept in writeError and the frame is not counted.
            writeError = e;
        }
    }

    // Writes the AMR file header (single or multi-channel).
    @Override
    public void prepareFile(DataOutputStream dos) throws IOException {
        if (this.mChannelCount == 1) {
            // Mono gets the single-channel magic line; stereo gets the multichannel line plus the
            // bytes 0, 0, 0, 2; any other channel count writes no header.
            dos.write("#!AMR\n".getBytes());
        } else if (this.mChannelCount == 2) {
            dos.write("#!AMR_MC1.0\n".getBytes());
            dos.write(0);
            dos.write(0);
            dos.write(0);
            dos.write(2);
        }
    }
}
