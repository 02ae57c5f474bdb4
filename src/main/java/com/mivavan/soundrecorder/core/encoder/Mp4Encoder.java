/*
 * Records to MP4 by fanning each call out to an audio and a video sub-encoder that share one
 * MuxerWrapper for the output path. init creates both sub-encoders before build, since buildCodec
 * hands the muxer to them, and then registers itself for their frame and write callbacks. Audio
 * frame changes flow back through onChanged into the video encoder, and byte counts through
 * onWrite into onDataWritten; pause, resume, stop and release are passed on to both.
 */
package com.mivavan.soundrecorder.core.encoder;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.os.Build;

import com.mivavan.soundrecorder.core.encoder.mp4.BaseMp4Encoder;
import com.mivavan.soundrecorder.core.encoder.mp4.Mp4AudioEncoder;
import com.mivavan.soundrecorder.core.encoder.mp4.Mp4VideoEncoder;
import com.mivavan.soundrecorder.core.encoder.mp4.MuxerWrapper;

import java.io.DataOutputStream;
import java.io.IOException;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class Mp4Encoder extends BaseEncoder<MuxerWrapper>
        implements BaseMp4Encoder.OnWriteData, Mp4AudioEncoder.OnAudioFrameChanged {
    /**
     * Sample rates offered for MP4; the default 44100 is among them.
     */
    private static final int[] MP4_RATES = {
            48000,
            44100,
            22050,
            16000,
            11025,
            8000
    };
    private static final int[] MP4_BIT_RATES = {
            320000,
            128000,
            96000,
            64000,
    };
    private static final int[] MP4_CHANNEL = {
            AudioFormat.CHANNEL_IN_STEREO,
            AudioFormat.CHANNEL_IN_MONO,
    };
    private Mp4AudioEncoder mp4AudioEncoder;
    private Mp4VideoEncoder mp4VideoEncoder;
    private String mOutputPath;

    /**
     * Needs mOutputPath and both sub-encoders, so it can only run after init has set them.
     */
    @Override
    protected MuxerWrapper buildCodec() throws EncoderException {
        mCodec = MuxerWrapper.getInstance(mOutputPath);
        mp4AudioEncoder.setMuxer(mCodec);
        mp4VideoEncoder.setMuxer(mCodec);
        return mCodec;
    }

    /**
     * Audio gets the PCM and the video encoder is asked for a frame on each chunk; the inherited
     * mRunningProcess counter then drops by one.
     */
    @Override
    public void encodeData(DataOutputStream dos, short[] data) throws IOException {
        mp4AudioEncoder.encodeData(dos, data);
        mp4VideoEncoder.generateFrame();
        mRunningProcess--;
    }

    @Override
    public int getDefaultBitRate() {
        return 64000;
    }

    @Override
    public int getDefaultSampleRate() {
        return 44100;
    }

    @Override
    public long getDuration(long outputBufferSize) {
        return mp4AudioEncoder.getDuration(outputBufferSize);
    }

    /**
     * Before init there is no audio encoder, so the inherited frame count is used.
     */
    @Override
    public long getFrame() {
        if (mp4AudioEncoder != null)
            return mp4AudioEncoder.getFrame();
        else
            return super.getFrame();
    }

    @Override
    public int[] getSupportedBitRates() {
        return MP4_BIT_RATES;
    }

    @Override
    public int[] getSupportedChannel() {
        return MP4_CHANNEL;
    }

    @Override
    public int[] getSupportedSampleRates() {
        return MP4_RATES;
    }

    @Override
    public void init(Context context, int sampleRate, int channelCount, int bufferSize, int bitRate, String outputPath) throws EncoderException {
        mOutputPath = outputPath;
        mp4AudioEncoder = new Mp4AudioEncoder(sampleRate, channelCount, bufferSize, bitRate);
        mp4VideoEncoder = new Mp4VideoEncoder(context, sampleRate, channelCount, bufferSize);
        build(sampleRate, channelCount, bitRate, bufferSize);
        mp4AudioEncoder.setOnAudioFrameChanged(this);
        mp4AudioEncoder.setOnWriteData(this);
        mp4VideoEncoder.setOnWriteData(this);
    }

    /**
     * Called by the audio encoder; getDuration(0) takes the recorded time from the audio side and
     * hands it to the video encoder.
     */
    @Override
    public void onChanged(long frame) {
        mFrame = frame;
        mp4VideoEncoder.setFrame(frame);
        mp4VideoEncoder.setRecordedTime(getDuration(0));
    }

    @Override
    public void onWrite(int writtenBytes) {
        onDataWritten(writtenBytes, getFrame());
    }

    @Override
    public BaseEncoder pause() {
        mp4AudioEncoder.pause();
        mp4VideoEncoder.pause();
        return super.pause();
    }

    /**
     * Only the sub-encoders are released; the shared muxer is not touched here.
     */
    @Override
    public BaseEncoder release() {
        mp4AudioEncoder.release();
        mp4VideoEncoder.release();
        return this;
    }

    @Override
    public BaseEncoder resume() {
        mp4AudioEncoder.resume();
        mp4VideoEncoder.resume();
        return super.resume();
    }

    /**
     * Both sub-encoders are stopped before the base stop request is sent.
     */
    @Override
    protected void sendStopRequest() {
        mp4AudioEncoder.stop();
        mp4VideoEncoder.stop();
        super.sendStopRequest();
    }

    /**
     * Null checks let this run before init has created the sub-encoders.
     */
    @Override
    public void setFrame(long frame) {
        super.setFrame(frame);
        if (mp4AudioEncoder != null)
            mp4AudioEncoder.setFrame(frame);
        if (mp4VideoEncoder != null)
            mp4VideoEncoder.setFrame(frame);
    }

    /**
     * Starts audio then video; the base class is not called.
     */
    @Override
    public BaseEncoder startEncode() throws IOException {
        mp4AudioEncoder.start();
        mp4VideoEncoder.start();
        return this;
    }
}
