/*
 * Encodes raw audio to AAC-LC with MediaCodec and hands each encoded buffer to the shared
 * MuxerWrapper as the audio track. When the codec reports its output format, the track is
 * registered with the muxer. From then on each encoded buffer gets a fresh presentation time, is
 * written, bumps the frame counter and notifies the frame and byte-count listeners. getDuration
 * derives elapsed time from that frame counter. setMuxer must be called before encoding starts,
 * since both callbacks read the muxer without a null check.
 */
package com.mivavan.soundrecorder.core.encoder.mp4;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import com.mivavan.soundrecorder.core.encoder.OutputFormat;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class Mp4AudioEncoder extends BaseMp4Encoder {

    public Mp4AudioEncoder(int sampleRate, int channelCount, int maxBufferSize, int bitRate) throws EncoderException {
        // The constructor takes bitRate last, but build receives it third, ahead of maxBufferSize.
        build(sampleRate, channelCount, bitRate, maxBufferSize);
    }

    @Override
    protected MediaCodec buildCodec() throws EncoderException {
        MediaFormat mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, mSampleRate, mChannelCount);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, mProfile);
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, mSampleRate);
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, mChannelCount);
        try {
            mCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            mCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            throw new EncoderException(e);
        }
        return mCodec;
    }

    @Override
    public int getDefaultBitRate() {
        return 0;
    }

    @Override
    public int getDefaultSampleRate() {
        return 0;
    }

    /**
     * Ignores outputBufferSize and computes seconds from encoded frames: mFrame × 1024 samples ÷
     * mSampleRate, in float and then rounded. For example, 430 frames at 44100 Hz give 440320 /
     * 44100 ≈ 9.98, returned as 10.
     */
    @Override
    public long getDuration(long outputBufferSize) {
        // Each AAC frame holds 1024 samples
        return Math.round(1.0f * mFrame * 1024 / mSampleRate);
    }

    @Override
    public int[] getSupportedBitRates() {
        return new int[0];
    }

    @Override
    public int[] getSupportedChannel() {
        return new int[0];
    }

    public OutputFormat getSupportedFormat() {
        return OutputFormat.MP4;
    }

    @Override
    public int[] getSupportedSampleRates() {
        return new int[0];
    }

    /**
     * AAC Low Complexity profile read by buildCodec; as a field initializer it is already set when
     * the constructor body calls build.
     */
    int mProfile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;

    @Override
    protected void onDataEncoded(ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo) {
        super.onDataEncoded(outputBuffer, bufferInfo);
        MuxerWrapper muxerWrapper = mWeakMuxer.get();
        // The codec's timestamp is replaced with getPTSUs before writing; writeSampleData drops
        // the sample if the muxer has not started yet.
        bufferInfo.presentationTimeUs = getPTSUs();
        muxerWrapper.writeSampleData(true, this.outputBuffer,
                bufferInfo);

        // mFrame counts every buffer handed to the muxer, including any dropped before it starts,
        // and drives both getDuration and the frame listener.
        ++mFrame;
        if (onAudioFrameChanged != null) {
            onAudioFrameChanged.onChanged(mFrame);
        }

        onWrite(bufferInfo.size);
    }

    @Override
    protected void onOutputFormatChanged() {
        super.onOutputFormatChanged();
        MuxerWrapper muxerWrapper = mWeakMuxer.get();
        // The muxer starts only once the video track has also been registered.
        muxerWrapper.addAudioTrack(this);
    }

    private OnAudioFrameChanged onAudioFrameChanged;

    public void setOnAudioFrameChanged(OnAudioFrameChanged onAudioFrameChanged) {
        this.onAudioFrameChanged = onAudioFrameChanged;
    }

    public interface OnAudioFrameChanged {
        void onChanged(long frame);
    }
}
