/*
 * Writes an MP4 by driving an audio encoder and a video encoder that share one MuxerWrapper
 * fetched for the output path. Each block of samples goes to the audio encoder, and then a video
 * frame is generated. Both encoders report written bytes through onWrite, and the audio encoder
 * reports its frame count through onChanged, which hands it and the duration to the video encoder.
 * Start, pause, resume, stop and release are forwarded to both.
 */
package com.mivavan.soundrecorder.encoder;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.mivavan.soundrecorder.encoder.mp4.BaseMp4Encoder;
import com.mivavan.soundrecorder.encoder.mp4.Mp4AudioEncoder;
import com.mivavan.soundrecorder.encoder.mp4.Mp4VideoEncoder;
import com.mivavan.soundrecorder.encoder.mp4.MuxerWrapper;

import java.io.DataOutputStream;
import java.io.IOException;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class Mp4Encoder extends BaseEncoder implements BaseMp4Encoder.OnWriteData, Mp4AudioEncoder.OnAudioFrameChanged {
    private Mp4AudioEncoder mp4AudioEncoder;
    private Mp4VideoEncoder mp4VideoEncoder;
    private String mOutputPath;

    public Mp4Encoder(Context context, int sample_rate, int channel_count, int max_buffer_size, String outputPath)
            throws EncoderException {


        mOutputPath = outputPath;
        mp4AudioEncoder = new Mp4AudioEncoder(sample_rate, channel_count, max_buffer_size);
        mp4VideoEncoder = new Mp4VideoEncoder(context, sample_rate, channel_count, max_buffer_size);

        init(sample_rate, channel_count, 0, max_buffer_size);
        mp4AudioEncoder.setOnAudioFrameChanged(this);
        mp4AudioEncoder.setOnWriteData(this);
        mp4VideoEncoder.setOnWriteData(this);
    }

    /**
     * Fetches the muxer for mOutputPath, keeps it as mCodec and gives the same instance to both
     * encoders. It dereferences both fields, so they must already be set.
     */
    @Override
    protected MuxerWrapper buildCodec() throws EncoderException {
        MuxerWrapper muxerWrapper = MuxerWrapper.getInstance(mOutputPath);
        mCodec = muxerWrapper;
        mp4AudioEncoder.setMuxer(muxerWrapper);
        mp4VideoEncoder.setMuxer(muxerWrapper);
        return muxerWrapper;
    }

    @Override
    public void encodeData(DataOutputStream dos, short[] data) throws IOException {


        mp4AudioEncoder.encodeData(dos, data);
        mp4VideoEncoder.generateFrame();

        mRunningProcess--;

    }

    /**
     * Bytes written by either encoder are reported together with the audio encoder's frame count.
     */
    @Override
    public void onWrite(int size) {
        onDataWritten(size, getFrame());
    }

    @Override
    public BaseEncoder pause() {
        mp4AudioEncoder.pause();
        mp4VideoEncoder.pause();
        return super.pause();
    }

    @Override
    public BaseEncoder resume() {
        mp4AudioEncoder.resume();
        mp4VideoEncoder.resume();
        return super.resume();
    }

    /**
     * Duration comes from the audio encoder alone.
     */
    @Override
    public long getDuration(long length) {
        return mp4AudioEncoder.getDuration(length);
    }

    @Override
    public BaseEncoder release() {
        mp4AudioEncoder.release();
        mp4VideoEncoder.release();
        return this;
    }

    @Override
    public void setFrame(long frame) {
        super.setFrame(frame);
        if (mp4AudioEncoder != null) {
            mp4AudioEncoder.setFrame(frame);
        }
        if (mp4VideoEncoder != null) {
            mp4VideoEncoder.setFrame(frame);
        }
    }

    /**
     * Prefers the audio encoder's count, which onChanged mirrors. The base count is used only
     * while that encoder is null.
     */
    @Override
    public long getFrame() {
        if (mp4AudioEncoder != null)
            return mp4AudioEncoder.getFrame();
        return super.getFrame();
    }

    /**
     * Both encoders are stopped before the base stop request runs.
     */
    @Override
    protected void sendStopRequest() {
        mp4AudioEncoder.stop();
        mp4VideoEncoder.stop();
        super.sendStopRequest();
    }

    /**
     * Audio frame callback: mirrors the frame into mFrame and the video encoder, then passes the
     * audio duration, computed with length 0, as the recorded time.
     */
    @Override
    public void onChanged(long frame) {
        mFrame = frame;
        mp4VideoEncoder.setFrame(frame);
        mp4VideoEncoder.setRecordedTime(getDuration(0L));
    }

    @Override
    public BaseEncoder startEncode() throws IOException {
        mp4AudioEncoder.start();
        mp4VideoEncoder.start();
        return this;
    }
}
