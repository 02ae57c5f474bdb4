package com.mivavan.soundrecorder.host;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Collection;

/**
 * A phone's AAC and AMR encoders on the host: like a phone's, they gather the input and put out one
 * frame per 1024 (AAC), 160 (AMR-NB) or 320 (AMR-WB) samples of each channel, whatever the
 * size of the buffers queued. The frames hold their samples unchanged (Robolectric's pass-through
 * codec). Other codecs are Robolectric's own.
 */
@Implements(MediaCodec.class)
public class HostMediaCodec extends ShadowMediaCodec {
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final ArrayDeque<Integer> held = new ArrayDeque<>();
    private boolean endOfStream;
    private long bytesOut;

    private int frameBytes() {
        MediaFormat format = getInputFormat();
        String mime = format == null ? "" : format.getString(MediaFormat.KEY_MIME);
        int samples = MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime) ? 1024
                : MediaFormat.MIMETYPE_AUDIO_AMR_NB.equals(mime) ? 160
                : MediaFormat.MIMETYPE_AUDIO_AMR_WB.equals(mime) ? 320 : 0;
        return samples == 0 ? 0 : samples * 2 * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    @Implementation
    @Override
    protected synchronized void native_queueInputBuffer(int index, int offset, int size, long timeUs, int flags) {
        if (frameBytes() == 0) {
            super.native_queueInputBuffer(index, offset, size, timeUs, flags);
            return;
        }
        ByteBuffer in = getBuffer(true, index);
        byte[] bytes = new byte[size];
        in.position(offset);
        in.get(bytes);
        pending.write(bytes, 0, size);
        held.add(index);
        endOfStream |= (flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        encode();
    }

    @Implementation
    @Override
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        synchronized (this) {
            if (frameBytes() > 0) {
                encode();
            }
        }
        return super.native_dequeueOutputBuffer(info, timeoutUs);
    }

    /** Puts out each whole frame gathered, and at the end of the stream the rest and the end. */
    private void encode() {
        Collection<?> free = ReflectionHelpers.getField(this, "inputBuffersPendingDequeue");
        MediaFormat format = getInputFormat();
        int frame = frameBytes();
        byte[] all = pending.toByteArray();
        int pos = 0;
        while (all.length - pos >= frame || endOfStream) {
            // two free buffers stay for the app's next input
            int index = !held.isEmpty() ? held.poll() : free.size() > 2 ? native_dequeueInputBuffer(0) : -1;
            if (index < 0) {
                break;
            }
            int size = Math.min(frame, all.length - pos);
            ByteBuffer in = getBuffer(true, index);
            in.clear();
            in.put(all, pos, size);
            pos += size;
            boolean last = endOfStream && size == 0;
            long timeUs = bytesOut / 2 / format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) * 1_000_000L
                    / format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            bytesOut += size;
            super.native_queueInputBuffer(index, 0, size, timeUs, last ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            if (last) {
                endOfStream = false;
            }
        }
        pending.reset();
        pending.write(all, pos, all.length - pos);
    }
}
