// Stand-in for the LAME JNI wrapper net.sourceforge.lame.Lame (a native liblame that no registry
// serves): the same static calls, handed on to jump3r (de.sciss:jump3r), a Java port of LAME, so the
// MP3 frames are really encoded.
package net.sourceforge.lame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;

public class Lame {
    private static LameEncoder encoder;
    private static AudioFormat format;

    public static int initializeEncoder(int sampleRate, int numChannels) {
        format = new AudioFormat(sampleRate, 16, numChannels, true, false);
        encoder = new LameEncoder(format);
        return 0;
    }

    /**
     * Preset 2 (STANDARD) and the other named presets encode at a variable bit rate; 0 keeps LAME's
     * default constant bit rate.
     */
    public static void setEncoderPreset(int preset) {
        if (preset != 0) {
            encoder = new LameEncoder(format, LameEncoder.BITRATE_AUTO, LameEncoder.CHANNEL_MODE_AUTO,
                    LameEncoder.QUALITY_MIDDLE, true);
        }
    }

    /**
     * Encodes samples per channel (right is ignored for mono); returns the number of bytes put in
     * mp3buf, or -1 when they do not fit.
     */
    public static int encode(short[] left, short[] right, int samples, byte[] mp3buf, int bufSize) {
        int channels = format.getChannels();
        byte[] pcm = new byte[samples * channels * 2];
        int p = 0;
        for (int i = 0; i < samples; i++) {
            for (int c = 0; c < channels; c++) {
                short s = c == 0 ? left[i] : right[i];
                pcm[p++] = (byte) (s & 0xff);
                pcm[p++] = (byte) (s >> 8);
            }
        }
        byte[] out = new byte[Math.max(bufSize, encoder.getOutputBufferSize())];
        int size = encoder.encodeBuffer(pcm, 0, pcm.length, out);
        if (size > bufSize) {
            return -1;
        }
        System.arraycopy(out, 0, mp3buf, 0, Math.max(0, size));
        return size;
    }

    /**
     * Writes the frames LAME still holds to mp3buf and returns their size.
     */
    public static int flushEncoder(byte[] mp3buf, int bufSize) {
        byte[] out = new byte[Math.max(bufSize, encoder.getOutputBufferSize())];
        int size = encoder.encodeFinish(out);
        System.arraycopy(out, 0, mp3buf, 0, Math.min(size, bufSize));
        return Math.min(size, bufSize);
    }

    public static void closeEncoder() {
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
    }
}
