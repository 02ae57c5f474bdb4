/*
 * Builds an MP4 file from encoded samples. Calls arrive in order: the constructor takes the path,
 * addTrack records each format, and writeSampleData appends each sample's bytes to one shared
 * buffer while noting where they landed. stop then writes ftyp, an mdat holding that buffer
 * unchanged, and a moov whose trak boxes are built from those notes. start and release do nothing.
 */
package com.mivavan.soundrecorder.host;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's MP4 muxer on the host (Robolectric's own only copies the samples): the tracks and
 * their samples go into an ISO base media file, ftyp, mdat and a moov with one trak per track.
 */
@Implements(MediaMuxer.class)
public class HostMediaMuxer {
    /**
     * Set by the constructor and opened only by stop.
     */
    private String path;
    private final List<MediaFormat> formats = new ArrayList<>();
    /**
     * One list per track, at the same index as its format; each entry is {offset in data, size,
     * presentation time in µs, flags}.
     */
    private final List<List<long[]>> samples = new ArrayList<>();
    /**
     * Samples of all tracks go here in call order, so an offset is a position inside the mdat
     * body.
     */
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    @Implementation
    protected void __constructor__(String path, int format) {
        this.path = path;
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        formats.add(format);
        samples.add(new ArrayList<>());
        // The returned index is the track's position in formats and samples, which is how
        // writeSampleData finds its list.
        return formats.size() - 1;
    }

    @Implementation
    protected void start() {
    }

    @Implementation
    protected void writeSampleData(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        byte[] bytes = new byte[info.size];
        buffer.position(info.offset);
        buffer.get(bytes);
        // Noting the offset and appending under one lock keeps each offset matched to its bytes
        // when encoders write from several threads.
        synchronized (data) {
            samples.get(track).add(new long[]{data.size(), info.size, info.presentationTimeUs, info.flags});
            data.write(bytes, 0, bytes.length);
        }
    }

    @Implementation
    protected void stop() throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path))) {
            byte[] ftyp = box("ftyp", bytes("isom", 512, "isommp41"));
            out.write(ftyp);
            // The mdat header is 8 bytes (size and type). The 24-byte ftyp puts the first sample
            // at file offset 32.
            long mdatStart = ftyp.length + 8;
            out.writeInt(8 + data.size());
            out.writeBytes("mdat");
            data.writeTo(out);
            ByteArrayOutputStream traks = new ByteArrayOutputStream();
            long duration = 0;
            for (int t = 0; t < formats.size(); t++) {
                traks.write(trak(t, mdatStart));
                List<long[]> track = samples.get(t);
                if (!track.isEmpty()) {
                    // The movie duration is in ms: the last sample's time, e.g. 2,500,000 µs gives
                    // 2500. It is the largest over the tracks.
                    duration = Math.max(duration, track.get(track.size() - 1)[2] / 1000);
                }
            }
            // mvhd uses a timescale of 1000 to match duration. Tracks are numbered t + 1, so the
            // next free track id is the track count + 1.
            out.write(box("moov", concat(box("mvhd", bytes(0, 0, 0, 1000, (int) duration, 0x10000, 0x0100 << 16,
                    0, 0, 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000, 0, 0, 0, 0, 0, 0, formats.size() + 1)),
                    traks.toByteArray())));
        }
    }

    @Implementation
    protected void release() {
    }

    private byte[] trak(int t, long mdatStart) throws IOException {
        MediaFormat format = formats.get(t);
        boolean video = format.getString(MediaFormat.KEY_MIME).startsWith("video/");
        int timescale = video ? 90000 : format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        List<long[]> track = samples.get(t);
        ByteArrayOutputStream stts = new ByteArrayOutputStream(), stsz = new ByteArrayOutputStream(),
                stco = new ByteArrayOutputStream(), stss = new ByteArrayOutputStream();
        long end = 0;
        int keys = 0;
        for (int i = 0; i < track.size(); i++) {
            long[] sample = track.get(i);
            // A sample lasts until the next one starts. The last sample is given 1024 samples for
            // audio or one second for video: at 44100 Hz that is 23219 µs, which becomes a delta
            // of 1023.
            long next = i + 1 < track.size() ? track.get(i + 1)[2] : sample[2] + (video ? 1_000_000 : 1024 * 1_000_000L / timescale);
            // Each stts entry covers a count of one sample.
            stts.write(bytes(1, (int) ((next - sample[2]) * timescale / 1_000_000)));
            stsz.write(bytes((int) sample[1]));
            // stsc declares one sample per chunk, so every sample is its own chunk at its absolute
            // file offset.
            stco.write(bytes((int) (mdatStart + sample[0])));
            if ((sample[3] & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                // stss numbers samples from 1.
                stss.write(bytes(i + 1));
                keys++;
            }
            // After the loop, end is the track's length in its own timescale.
            end = next * timescale / 1_000_000;
        }
        int n = track.size();
        // Video gets an avc1 entry with its width and height and a fixed avcC. Audio gets an mp4a
        // entry with its channel count, 16-bit samples and the rate in 16.16 fixed point.
        byte[] entry = video
                ? box("avc1", concat(new byte[6], bytes((short) 1), new byte[16], bytes((short) format.getInteger(MediaFormat.KEY_WIDTH),
                        (short) format.getInteger(MediaFormat.KEY_HEIGHT), 0x480000, 0x480000, 0, (short) 1), new byte[32],
                        bytes((short) 24, (short) -1), box("avcC", concat(new byte[]{1, 66, 0, 30, (byte) 0xff, (byte) 0xe0, 0}))))
                : box("mp4a", concat(new byte[6], bytes((short) 1), new byte[8], bytes((short) format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                        (short) 16, 0, timescale << 16), box("esds", concat(bytes(0), esds(format)))));
        // An stsz sample size of 0 means per-sample sizes follow. stss is written only for video.
        byte[] stbl = box("stbl", concat(box("stsd", concat(bytes(0, 1), entry)),
                box("stts", concat(bytes(0, n), stts.toByteArray())), box("stsz", concat(bytes(0, 0, n), stsz.toByteArray())),
                box("stsc", bytes(0, 1, 1, 1, 1)), box("stco", concat(bytes(0, n), stco.toByteArray())),
                video ? box("stss", concat(bytes(0, keys), stss.toByteArray())) : new byte[0]));
        byte[] minf = box("minf", concat(video ? box("vmhd", bytes(1, 0, 0)) : box("smhd", bytes(0, 0)),
                box("dinf", box("dref", concat(bytes(0, 1), box("url ", bytes(1))))), stbl));
        byte[] mdia = box("mdia", concat(box("mdhd", bytes(0, 0, 0, timescale, (int) end, 0x55c40000)),
                box("hdlr", concat(bytes(0, 0), (video ? "vide" : "soun").getBytes(), new byte[13])), minf));
        // Flags 3 mark the track enabled and in the movie. The duration is converted to the
        // movie's 1000 timescale. Audio gets volume 1.0, and video gets its size in 16.16.
        byte[] tkhd = box("tkhd", concat(bytes(3, 0, 0, t + 1, 0, (int) (end * 1000 / timescale), 0, 0, 0, video ? 0 : 0x01000000,
                0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000), video ? bytes(format.getInteger(MediaFormat.KEY_WIDTH) << 16,
                format.getInteger(MediaFormat.KEY_HEIGHT) << 16) : bytes(0, 0)));
        return box("trak", concat(tkhd, mdia));
    }

    /** The AAC decoder configuration: the codec's csd-0, or AAC-LC at the track's rate and channels. */
    private static byte[] esds(MediaFormat format) {
        byte[] config;
        if (format.containsKey("csd-0")) {
            ByteBuffer csd = format.getByteBuffer("csd-0");
            config = new byte[csd.remaining()];
            // Reading through a duplicate leaves the format's buffer position unchanged.
            csd.duplicate().get(config);
        } else {
            // Builds an AAC-LC config from the rate's index in this table. At 44100 Hz the index
            // is 4; with 2 channels the bytes are 0x12 and 0x10.
            int index = java.util.Arrays.asList(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
                    .indexOf(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            config = new byte[]{(byte) (2 << 3 | index >> 1), (byte) ((index & 1) << 7 | channels << 3)};
        }
        // The descriptors nest (tag 5 inside 4 inside 3, then tag 6) and each carries a one-byte
        // length.
        byte[] specific = concat(new byte[]{5, (byte) config.length}, config);
        byte[] decoder = concat(new byte[]{4, (byte) (13 + specific.length), 0x40, 0x15, 0, 0, 0}, bytes(0, 0), specific);
        // The ES descriptor length counts 3 bytes of id and flags, the decoder descriptor and the
        // 3-byte tag 6 descriptor.
        return concat(new byte[]{3, (byte) (3 + decoder.length + 3), 0, 1, 0}, decoder, new byte[]{6, 1, 2});
    }

    private static byte[] box(String type, byte[] body) {
        // A box's size counts its 8-byte header.
        return concat(bytes(8 + body.length), type.getBytes(), body);
    }

    /** ints as 32-bit, shorts as 16-bit, strings as ASCII, big-endian. */
    private static byte[] bytes(Object... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        try {
            for (Object value : values) {
                if (value instanceof Short) {
                    data.writeShort((Short) value);
                } else if (value instanceof String) {
                    data.writeBytes((String) value);
                } else {
                    // Any value that is neither a Short nor a String is cast to Integer, so a Long
                    // here throws ClassCastException.
                    data.writeInt((Integer) value);
                }
            }
        } catch (IOException e) {
            // Writes go to a ByteArrayOutputStream, so this wraps an exception that is not
            // expected.
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
