/*
 * Exercises the encoders from EncoderFactory by feeding them a synthetic 440 Hz tone and parsing
 * the files they write. The checks cover the WAV header and samples, MP3 frame headers and
 * lengths, AAC payloads compared byte for byte with the input, an IOException on a closed stream,
 * and MP4 track length after a restored frame count. tone builds interleaved PCM, and encode
 * drives the call order prepareFile, start, encodeData, stop, close, processFileOnComplete,
 * release. bytes and adtsPayloads give the expected and actual byte streams. Tests that need a
 * codec call Device.codecs() before making the encoder.
 */
package com.mivavan.soundrecorder.core.encoder;

import static com.mivavan.soundrecorder.host.Device.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mivavan.soundrecorder.core.encoder.mp4.MuxerWrapper;
import com.mivavan.soundrecorder.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EncoderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A 440 Hz tone, interleaved for the given channels. */
    private static short[] tone(int rate, int channels, int samplesPerChannel) {
        short[] pcm = new short[samplesPerChannel * channels];
        for (int i = 0; i < pcm.length; i++) {
            // i / channels is the frame index, so every channel of one frame gets the same value.
            // In stereo, i = 0 and 1 both use frame 0. The amplitude of 8000 stays well inside the
            // short range.
            pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (i / channels) / rate));
        }
        return pcm;
    }

    /** Drives an encoder the way the recorder does: header, start, data, stop, finish. */
    private static File encode(BaseEncoder encoder, File file, short[] pcm) throws Exception {
        DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
        // The header goes in before start. The AAC tests below skip prepareFile and
        // processFileOnComplete and call start directly.
        encoder.prepareFile(dos);
        encoder.start();
        encoder.encodeData(dos, pcm);
        encoder.stop();
        dos.close();
        encoder.processFileOnComplete(file.getAbsolutePath());
        encoder.release();
        return file;
    }

    /** The samples as little-endian bytes, as the host's pass-through codec puts them out. */
    private static byte[] bytes(short[] pcm) {
        // Two bytes per sample in little-endian order, matching how the tests expect the host's
        // pass-through codec to put out its frames.
        ByteBuffer bytes = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(pcm);
        return bytes.array();
    }

    /** The payloads of an AAC file's ADTS frames, one after another. */
    private static byte[] adtsPayloads(File file) throws IOException {
        byte[] aac = Files.readAllBytes(file.toPath());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each frame is taken to have a 7-byte header with no CRC, and the loop stops once fewer
        // than 7 bytes are left.
        for (int pos = 0, length; pos + 7 <= aac.length; pos += length) {
            // The 13-bit frame length is spread over three bytes: the low 2 bits of byte 3, all of
            // byte 4 and the top 3 bits of byte 5. For a length of 4103, byte 3 gives 2 << 11 =
            // 4096, byte 4 gives 0 and byte 5 gives 7, leaving a payload of 4103 - 7 = 4096.
            length = (aac[pos + 3] & 3) << 11 | (aac[pos + 4] & 0xff) << 3 | (aac[pos + 5] & 0xff) >> 5;
            out.write(aac, pos + 7, length - 7);
        }
        return out.toByteArray();
    }

    @Test
    public void wavFileHoldsHeaderAndTheGivenSamples() throws Exception {
        File file = new File(context.getCacheDir(), "tone.wav");
        short[] pcm = tone(16000, 2, 1600);
        // The expected samples are copied before encoding, so any change the encoder makes to the
        // array it is handed cannot affect the comparison.
        short[] expected = pcm.clone();
        BaseEncoder encoder = EncoderFactory.createEncoder(OutputFormat.WAV, context, 16000, 2, 4096, 128000, file.getPath());
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(encode(encoder, file, pcm).toPath())).order(ByteOrder.LITTLE_ENDIAN);

        // A 44-byte header followed by two bytes for each of the 3200 interleaved samples.
        assertEquals(44 + expected.length * 2, wav.capacity());
        assertEquals("RIFF", new String(wav.array(), 0, 4, "US-ASCII"));
        // The RIFF size counts every byte after the 8-byte "RIFF" id and size field.
        assertEquals(wav.capacity() - 8, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8, "US-ASCII"));
        // Format code 1 is uncompressed PCM.
        assertEquals(1, wav.getShort(20));
        assertEquals(2, wav.getShort(22));
        assertEquals(16000, wav.getInt(24));
        // Byte rate is rate × channels × 2 bytes: 16000 × 2 × 2 = 64000.
        assertEquals(16000 * 2 * 2, wav.getInt(28));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", new String(wav.array(), 36, 4, "US-ASCII"));
        assertEquals(expected.length * 2, wav.getInt(40));
        short[] samples = new short[expected.length];
        ((ByteBuffer) wav.position(44)).asShortBuffer().get(samples);
        assertArrayEquals(expected, samples);
    }

    @Test
    public void mp3FramesMatchTheInputAndCoverItsLength() throws Exception {
        File file = new File(context.getCacheDir(), "tone.mp3");
        int rate = 44100;
        int samples = rate * 2;
        BaseEncoder encoder = EncoderFactory.createEncoder(OutputFormat.MP3, context, rate, 2, 4096, 128000, file.getPath());
        byte[] mp3 = Files.readAllBytes(encode(encoder, file, tone(rate, 2, samples)).toPath());

        int frames = 0;
        int pos = 0;
        // Walks the file frame by frame, taking each frame's length from its own 4-byte header.
        while (pos + 4 <= mp3.length) {
            int header = ByteBuffer.wrap(mp3, pos, 4).getInt();
            // The top 11 bits of each header are the frame sync. A mismatch means the walk lost
            // frame alignment or found non-frame data.
            assertEquals("frame sync at " + pos, 0x7FF, header >>> 21);
            assertEquals("MPEG-1", 3, (header >> 19) & 3);
            assertEquals("layer III", 1, (header >> 17) & 3);
            assertEquals("44100 Hz", 0, (header >> 10) & 3);
            assertTrue("two channels", ((header >> 6) & 3) != 3);
            // The MPEG-1 Layer III bitrate table in kbit/s, indexed by the header's 4-bit bitrate
            // field.
            int bitrate = new int[]{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}[(header >> 12) & 15];
            // The frame length is 144000 × kbit/s / rate plus the padding bit. At 128 kbit/s and
            // 44100 Hz that is 18432000 / 44100 = 417 bytes, or 418 with padding.
            pos += 144000 * bitrate / rate + ((header >> 9) & 1);
            frames++;
        }
        // The frames fill the file exactly, with no trailing tag or partial frame.
        assertEquals(mp3.length, pos);
        // Each MPEG-1 Layer III frame holds 1152 samples per channel. Covering 88200 samples per
        // channel therefore needs at least 77 frames.
        assertTrue(frames + " frames", frames * 1152 >= samples);
    }

    @Test
    public void aacStoppedWithAudioStillQueuedWritesAllOfIt() throws Exception {
        Device.codecs();
        File file = new File(context.getCacheDir(), "queued.aac");
        // a read of half a second, as the recorder hands it on here, and the stop right after it
        short[] pcm = tone(44100, 2, 22050);
        byte[] expected = bytes(pcm);
        BaseEncoder encoder = EncoderFactory.createEncoder(OutputFormat.AAC, context, 44100, 2, 4096, 128000, file.getPath());
        DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
        // Unlike encode, there is no prepareFile here, and stop follows the single encodeData at
        // once. Any audio still queued in the codec must therefore be written by stop for the
        // payloads to match.
        encoder.start();
        encoder.encodeData(dos, pcm);
        encoder.stop();
        dos.close();
        encoder.release();
        // The payloads equal the raw input bytes because the host codec passes samples through
        // unchanged.
        assertArrayEquals(expected, adtsPayloads(file));
    }

    @Test
    public void aacTakesAllOfAChunkLargerThanTheCodecsFreeInputBuffers() throws Exception {
        Device.codecs();
        File file = new File(context.getCacheDir(), "large.aac");
        // 200 frames of 1024 samples, stereo: 800 kB, more than the codec's input buffers hold
        short[] pcm = tone(48000, 2, 200 * 1024);
        byte[] expected = bytes(pcm);
        BaseEncoder encoder = EncoderFactory.createEncoder(OutputFormat.AAC, context, 48000, 2, 4096, 128000, file.getPath());
        DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
        encoder.start();
        encoder.encodeData(dos, pcm);
        // Each of the 200 frames is a 7-byte header plus 1024 × 2 channels × 2 bytes = 4096 bytes,
        // 820600 bytes in all. Waiting for the full length before stop shows that encodeData took
        // the whole chunk itself, without relying on stop to drain it.
        await(() -> file.length() == 200 * (7 + 4096));
        encoder.stop();
        dos.close();
        encoder.release();
        assertArrayEquals(expected, adtsPayloads(file));
    }

    @Test
    public void aWriteThatFailsReachesTheCaller() throws Exception {
        Device.codecs();
        // The same check runs for AAC, MP3 and FLAC.
        for (OutputFormat format : new OutputFormat[]{OutputFormat.AAC, OutputFormat.MP3, OutputFormat.FLAC}) {
            File file = new File(context.getCacheDir(), "closed." + format);
            FileOutputStream closed = new FileOutputStream(file);
            closed.close();
            // The stream is closed before it is wrapped, so every write through dos throws an
            // IOException.
            DataOutputStream dos = new DataOutputStream(closed);
            BaseEncoder encoder = EncoderFactory.createEncoder(format, context, 44100, 2, 4096, 128000, file.getPath());
            encoder.start();
            // Repeats encodeData until a call throws IOException, so a failure from a write made
            // after an earlier call still counts as reaching the caller.
            await(() -> {
                try {
                    encoder.encodeData(dos, tone(44100, 2, 4410));
                    return false;
                } catch (IOException e) {
                    return true;
                }
            });
            encoder.stop();
            encoder.release();
        }
    }

    @Test
    public void mp4SampleTimesGoOnPastHalfAnHour() throws Exception {
        Device.codecs();
        File file = new File(context.getCacheDir(), "long.mp4");
        BaseEncoder encoder = EncoderFactory.createEncoder(OutputFormat.MP4, context, 44100, 1, 4096, 64000, file.getPath());
        // a recording restored at 40 minutes, as the recorder restores its frame count
        encoder.setFrame(40 * 60 * 44100 / 1024);
        encoder.start();
        // Data is fed only after the shared muxer for this path has started.
        await(MuxerWrapper.getInstance(file.getPath())::isStarted);
        // The stream is null because MP4 output goes through the shared muxer, not the stream.
        encoder.encodeData(null, tone(44100, 1, 44100));
        encoder.stop();
        // The shared muxer is released before the encoder, and only then is the file read.
        MuxerWrapper.releaseInstance();
        encoder.release();

        byte[] mp4 = Files.readAllBytes(file.toPath());
        String boxes = new String(mp4, "ISO-8859-1");
        // Finds the audio track's mdhd box: the last "mdhd" that comes before the last "soun"
        // handler type. The buffer's position is set at that box's type field.
        ByteBuffer mdhd = ByteBuffer.wrap(mp4, boxes.lastIndexOf("mdhd", boxes.lastIndexOf("soun")), 24);
        // the audio track's time scale and length, which ends past 40 minutes
        assertEquals(44100, mdhd.getInt(mdhd.position() + 16));
        // The duration divided by the 44100 time scale must reach 2400 seconds, so the sample
        // times kept counting on from the restored 40 minutes.
        assertTrue(mdhd.getInt(mdhd.position() + 20) / 44100 >= 40 * 60);
    }
}
