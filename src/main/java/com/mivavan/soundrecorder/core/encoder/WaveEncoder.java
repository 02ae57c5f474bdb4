package com.mivavan.soundrecorder.core.encoder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes raw 16-bit PCM straight to the stream with no codec. The 44-byte header is reserved up
 * front and filled in after recording.
 */
public class WaveEncoder extends BaseEncoder<MediaCodec> {
    private static final int[] WAV_RATES = {
            96000,
            88200,
            64000,
            48000,
            44100,
            16000,
            8000
    };
    private static final int[] WAV_BIT_RATES = {
            128000,
            64000
    };
    private static final int[] WAV_CHANNEL = {
            AudioFormat.CHANNEL_IN_STEREO,
            AudioFormat.CHANNEL_IN_MONO,
    };

    @Override
    protected MediaCodec buildCodec() {
        // WAV uses no codec, so mCodec stays null.
        mCodec = null;
        return mCodec;
    }

    /* Header of a 16-bit PCM WAV file */
    @Override
    public byte[] createHeaders(long fileLen) {
        byte buff[] = new byte[44];
        // RIFF chunk size is the file size minus 8: the 36 header bytes after this field plus the
        // data. For example, 1000 data bytes give 1036.
        long chunkSize = 36 + fileLen;

        // Byte Rate = ((Sample Rate * Bits Per Sample) * Channels) / 8
        long byteRate = mSampleRate * 16 * mChannelCount / 8;

        // Offset 0, 4 bytes, this is the "RIFF" chunk descriptor
        buff[0] = 'R';
        buff[1] = 'I';
        buff[2] = 'F';
        buff[3] = 'F';
        // All multi-byte fields are little-endian and only 32 bits wide, so sizes wrap above 4
        // GiB.
        buff[4] = (byte) (chunkSize & 0xff);
        buff[5] = (byte) ((chunkSize >> 8) & 0xff);
        buff[6] = (byte) ((chunkSize >> 16) & 0xff);
        buff[7] = (byte) ((chunkSize >> 24) & 0xff);
        buff[8] = 'W';
        buff[9] = 'A';
        buff[10] = 'V';
        buff[11] = 'E';
        buff[12] = 'f';
        buff[13] = 'm';
        buff[14] = 't';
        buff[15] = ' ';
        buff[16] = 16; // fmt chunk size. Always 16 for PCM
        buff[17] = 0;
        buff[18] = 0;
        buff[19] = 0;
        buff[20] = 1; // Audio format, use 1 for PCM
        buff[21] = 0;
        buff[22] = (byte) mChannelCount; // Number of channels, 2 for STEREO, 1 for mono
        buff[23] = 0;
        buff[24] = (byte) (mSampleRate & 0xff); // Sample rate
        buff[25] = (byte) ((mSampleRate >> 8) & 0xff);
        buff[26] = (byte) ((mSampleRate >> 16) & 0xff);
        buff[27] = (byte) ((mSampleRate >> 24) & 0xff);
        // Example: 44100 Hz stereo gives 44100 * 16 * 2 / 8 = 176400 bytes per second.
        buff[28] = (byte) (byteRate & 0xff); // Byte rate
        buff[29] = (byte) ((byteRate >> 8) & 0xff);
        buff[30] = (byte) ((byteRate >> 16) & 0xff);
        buff[31] = (byte) ((byteRate >> 24) & 0xff);
        // Stereo gives 4 and mono gives 2.
        buff[32] = (byte) (2 * mChannelCount); // Block align: bytes per sample frame
        buff[33] = 0;
        buff[34] = 2 * 8; // Bits per sample
        buff[35] = 0;

        // Offset 36, 4 bytes, "data" marks where the raw audio samples start
        buff[36] = 'd';
        buff[37] = 'a';
        buff[38] = 't';
        buff[39] = 'a';

        // Size of the audio data
        buff[40] = (byte) (fileLen & 0xFF);
        buff[41] = (byte) ((fileLen >> 8) & 0xFF);
        buff[42] = (byte) ((fileLen >> 16) & 0xFF);
        buff[43] = (byte) ((fileLen >> 24) & 0xFF);

        return buff;
    }

    @Override
    public void encodeData(DataOutputStream dos, short[] data) throws IOException {
        byte[] writeData = short2byte(data);
        dos.write(writeData);
        onDataWritten(writeData.length, getFrame());
    }

    @Override
    public int getDefaultBitRate() {
        return 128000;
    }

    @Override
    public int getDefaultSampleRate() {
        return 44100;
    }

    @Override
    public long getDuration(long outputBufferSize) {
        // Divides the byte count by bytes per second. For example, 176400 at
        // 44100 Hz mono is 2 seconds.
        return Math.round(outputBufferSize * 1.0f / (mSampleRate * 2 * mChannelCount));
    }

    @Override
    public int[] getSupportedBitRates() {
        return WAV_BIT_RATES;
    }

    @Override
    public int[] getSupportedChannel() {
        return WAV_CHANNEL;
    }

    @Override
    public int[] getSupportedSampleRates() {
        return WAV_RATES;
    }

    @Override
    public void init(Context context, int sampleRate, int channelCount, int bufferSize, int bitRate, String outputPath) throws EncoderException {
        // The buffer size is passed as 0; PCM size follows from sample rate and channels alone.
        super.init(context, sampleRate, channelCount, 0, bitRate, outputPath);
    }

    @Override
    public void prepareFile(DataOutputStream os) throws IOException {
        // Reserve space for the header, written once the data size is known
        os.write(new byte[44]);
    }

    @Override
    public void processFileOnComplete(String outputPath) throws IOException {
        File outputFile = new File(outputPath);
        // "rw" mode keeps the recorded data while the header placeholder at offset 0 is
        // overwritten in place.
        RandomAccessFile fi = new RandomAccessFile(outputFile, "rw");
        try {
            fi.seek(0);
            // The data size excludes the 44 bytes reserved by prepareFile.
            long fileLen = fi.length() - 44;
            byte[] header = createHeaders(fileLen);
            fi.write(header);
        } finally {
            fi.close();
        }
    }

    @Override
    public BaseEncoder release() {
        return this;
    }

    @Override
    public BaseEncoder startEncode() {
        return this;
    }
}
