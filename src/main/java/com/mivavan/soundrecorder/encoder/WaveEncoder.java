/*
 * Writes uncompressed 16-bit PCM as a WAV file with no codec. prepareFile reserves 44 zero bytes,
 * encodeData appends raw sample bytes, and processFileOnComplete seeks back and overwrites the
 * reserved bytes with a header built from the final file length.
 */
package com.mivavan.soundrecorder.encoder;

import android.media.MediaCodec;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WaveEncoder extends BaseEncoder {
    public WaveEncoder(int sample_rate, int channel_count) throws EncoderException {
        init(sample_rate, channel_count, 0,0);
    }

    /**
     * No codec is used, so this sets and returns null, and startEncode and release have nothing to
     * do.
     */
    @Override
    protected MediaCodec buildCodec() {
        mCodec = null;
        return (MediaCodec) mCodec;
    }

    @Override
    public void encodeData(DataOutputStream dos, short[] data) throws IOException {
        byte[] bytes = short2byte(data);
        dos.write(bytes);
        onDataWritten(bytes.length, getFrame());
    }

    @Override
    public void prepareFile(DataOutputStream dos) throws IOException {
        byte[] header = new byte[44];
        dos.write(header);
    }

    @Override
    public void processFileOnComplete(String outPath) throws IOException {
        File tmpFile = new File(outPath);
        RandomAccessFile raf = new RandomAccessFile(tmpFile, "rw");
        try {
            raf.seek(0);
            // Data size is the file length minus the 44 header bytes: a file of 1000044 bytes
            // gives 1000000.
            raf.write(createHeaders(raf.length() - 44));
        } finally {
            raf.close();
        }
    }

    @Override
    public byte[] createHeaders(long length) {
        long data_size = length;
        // The RIFF size counts everything after its own 8-byte preamble, so 1000000 data bytes
        // give 1000036. Multi-byte fields are written little-endian and cut to their low 32 bits.
        long file_size = data_size + 36;
        byte[] header = new byte[44];
        int bits_per_sample = 16;
        // This is bytes per second: 44100 Hz stereo gives 44100 * 16 * 2 / 8 = 176400.
        long bit_rate = mSampleRate * bits_per_sample * mChannelCount / 8;

        header[0] = 'R';
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';

        header[4] = (byte) (file_size & 0xff);
        header[5] = (byte) ((file_size >> 8) & 0xff);
        header[6] = (byte) ((file_size >> 16) & 0xff);
        header[7] = (byte) ((file_size >> 24) & 0xff);
        header[8] = 'W';
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f';
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';

        // fmt chunk size 16, then format code 1 for PCM.
        header[16] = 0x10;
        header[17] = 0x00;
        header[18] = 0x00;
        header[19] = 0x00;
        header[20] = 0x01;
        header[21] = 0x00;
        // The channel count is written as a single byte.
        header[22] = (byte) mChannelCount;
        header[23] = 0x00;

        header[24] = (byte) (mSampleRate & 0xff);
        header[25] = (byte) ((mSampleRate >> 8) & 0xff);
        header[26] = (byte) ((mSampleRate >> 16) & 0xff);
        header[27] = (byte) ((mSampleRate >> 24) & 0xff);

        header[28] = (byte) (bit_rate & 0xff);
        header[29] = (byte) ((bit_rate >> 8) & 0xff);
        header[30] = (byte) ((bit_rate >> 16) & 0xff);
        header[31] = (byte) ((bit_rate >> 24) & 0xff);

        // Block align is the bytes of one 16-bit sample frame: 4 for stereo, 2 for mono. Then bits
        // per sample 0x10 = 16.
        header[32] = (byte) (2 * mChannelCount);
        header[33] = 0x00;
        header[34] = 0x10;
        header[35] = 0x00;

        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';

        header[40] = (byte) (data_size & 0xff);
        header[41] = (byte) ((data_size >> 8) & 0xff);
        header[42] = (byte) ((data_size >> 16) & 0xff);
        header[43] = (byte) ((data_size >> 24) & 0xff);
        return header;
    }

    @Override
    public BaseEncoder release() {
        return this;
    }

    @Override
    public long getDuration(long dataAt) {
        // Seconds from a byte count at 2 bytes per sample: 1764000 bytes at 44100 Hz stereo give
        // 1764000 / 176400 = 10, rounded to the nearest second.
        return Math.round(1.0f * dataAt / (mSampleRate * 2 * mChannelCount));
    }


	@Override
	public BaseEncoder startEncode() {
		return this;
	}
}
