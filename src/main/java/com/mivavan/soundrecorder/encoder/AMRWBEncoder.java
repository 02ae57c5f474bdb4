/*
 * Encodes audio to AMR wideband through Android MediaCodec, writing a file header from prepareFile
 * and then each encoded frame as received. Frames are counted in mFrame for getDuration and
 * reported with the running byte total to the listener.
 */
package com.mivavan.soundrecorder.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AMRWBEncoder extends MediaCodecEncoder {
    public static final int[] AMRMODE = new int[]{6600, 8850, 12650, 14250, 15850, 18250, 19850, 23050, 23850};

    public AMRWBEncoder(int sampleRate, int channelCount, int maxBufferSize) throws EncoderException {
        // AMRMODE[5] selects 18250 bit/s.
        init(sampleRate, channelCount, AMRMODE[5], maxBufferSize);
    }

    @Override
    protected MediaCodec buildCodec() throws EncoderException {
        MediaFormat format = MediaFormat.createAudioFormat("audio/amr-wb", this.mSampleRate, this.mChannelCount);
        format.setInteger("bitrate", this.mBitRate);
        format.setInteger("sample-rate", this.mSampleRate);
        format.setInteger("channel-count", this.mChannelCount);
        try {
            this.mCodec = MediaCodec.createEncoderByType("audio/amr-wb");
            ((MediaCodec)this.mCodec).configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            throw new EncoderException(e);
        }

        return (MediaCodec) this.mCodec;
    }

    @Override
    public long getDuration(long duration) {
        // Rounds to the nearest second rather than up as the narrowband encoder does: 151 frames
        // give 3020 ms, 3.02, so 3.
        return Math.round((1.0f * (mFrame * 20L)) / 1000);
    }

    @Override
    protected void onDataEncoded(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        super.onDataEncoded(byteBuffer, bufferInfo);

        try {
            byte[] data = new byte[bufferInfo.size];
            // The frame bytes are written as received, with no added header.
            outputBuffer.get(data);
            ((Buffer) outputBuffer).position(bufferInfo.offset);
            dos.write(data);
            writtenBytes += data.length;
            mFrame++;

            onDataWritten(writtenBytes, getFrame());
        } catch (IOException e) {
            e.printStackTrace();
            // Failures are stored in writeError, leaving mFrame and writtenBytes unchanged.
            writeError = e;
        }
    }

    // Writes the AMR-WB file header (single or multi-channel).
    @Override
    public void prepareFile(DataOutputStream stream) throws IOException {
        if (this.mChannelCount == 1) {
            // Only 1 or 2 channels produce a header; stereo adds the bytes 0, 0, 0, 2 after the
            // multichannel line.
            stream.write("#!AMR-WB\n".getBytes());
        } else if (this.mChannelCount == 2) {
            stream.write("#!AMR-WB_MC1.0\n".getBytes());
            stream.write(0);
            stream.write(0);
            stream.write(0);
            stream.write(2);
        }
    }
}
