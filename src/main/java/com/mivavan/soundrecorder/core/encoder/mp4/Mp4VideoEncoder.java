/*
 * Produces the video track of an MP4 recording by encoding a generated still image as H.264
 * frames: the app icon, the app name and the current date and time. Callers update setRecordedTime
 * and call generateFrame, which counts a pending frame only when the time has changed. The run
 * loop draws that bitmap, converts it from ARGB to semi-planar YUV and queues it, or else queues
 * pending data, then drains output. Encoded buffers get fresh presentation times and go to the
 * shared muxer as the video track, and registering that track blocks until the muxer has started.
 */
package com.mivavan.soundrecorder.core.encoder.mp4;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.LruCache;

import com.mivavan.soundrecorder.core.R;
import com.mivavan.soundrecorder.core.encoder.BaseEncoder;
import com.mivavan.soundrecorder.core.encoder.OutputFormat;
import com.mivavan.soundrecorder.util.BitmapUtil;
import com.mivavan.soundrecorder.util.LogUtil;
import com.mivavan.soundrecorder.util.ScreenUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.Date;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class Mp4VideoEncoder extends BaseMp4Encoder {
    /**
     * Guards requestGenerateFrame and the recorded-time comparison; it is separate from the mLock
     * the run loop holds.
     */
    final Object lock = new Object();
    /**
     * Placeholder frame size; buildCodec replaces both values with the screen's longer and shorter
     * sides.
     */
    private int mWidth = 280;
    private int mHeight = 320;

    public Mp4VideoEncoder(Context context, int sampleRate, int channelCount, int maxBufferSize) throws EncoderException {
        mContext = context;
        // Video bit rate is fixed at 2,000,000 bits per second; sampleRate here sets the frame
        // rate in buildCodec.
        build(sampleRate, channelCount, 2 * 1000 * 1000, maxBufferSize);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Bitmaps leaving the cache, whether evicted, removed or replaced, are recycled, so a
        // bitmap obtained from it must not be drawn after it leaves.
        mBitmapCache = new LruCache<String, Bitmap>(10) {
            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                if (oldValue != null) {
                    try {
                        if (!oldValue.isRecycled())
                            oldValue.recycle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    private Context mContext;
    private Paint mPaint;

    /**
     * Draws a new frame on every call; only the icon, requested at a third of the frame height, is
     * cached, and it is reloaded when absent or recycled. With a 1080-pixel height and an icon 360
     * tall, top is 540 - 180 = 360, so the icon is centred, the app name baseline sits at y 90 and
     * the date at y 270.
     */
    private Bitmap generateBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Bitmap appIcon = mBitmapCache.get(VIDEO_APP_ICON_CACHE);
        if (appIcon == null || appIcon.isRecycled()) {
            appIcon = BitmapUtil.fromResource(mContext.getResources(),
                    com.hootapps.soundrecorder.R.drawable.mp4_cover, mHeight / 3, mHeight / 3);
            mBitmapCache.put(VIDEO_APP_ICON_CACHE, appIcon);
        }
        mPaint.setTextAlign(Paint.Align.CENTER);

        int top = canvas.getHeight() / 2 - appIcon.getHeight() / 2;
        canvas.drawBitmap(appIcon, mWidth / 2 - appIcon.getWidth() / 2, top, mPaint);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(72);
        canvas.drawText(mContext.getString(R.string.app_name), mWidth / 2, top / 4, mPaint);
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        mPaint.setTextSize(56);
        canvas.drawText(df.format(new Date()), mWidth / 2, top * 3 / 4, mPaint);
        mPaint.setTextSize(56);
        return bitmap;
    }

    @Override
    protected MediaCodec buildCodec() throws EncoderException {
        //Build default frame size
        int[] screenSize = ScreenUtil.getScreenSize(mContext);
        // Frames are always landscape: for example, a 1080×1920 screen gives a 1920×1080 frame.
        mWidth = Math.max(screenSize[0], screenSize[1]);
        mHeight = Math.min(screenSize[0], screenSize[1]);
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mWidth, mHeight);
        // Semi-planar 4:2:0 matches the layout that encodeYUV420SP writes.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        // One video frame per 1024 audio samples, the AAC frame size; integer division gives 43
        // fps at 44100 Hz.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mSampleRate / 1024);
        // Requests a key frame every 10 seconds.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
        try {
            mCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            throw new EncoderException(e);
        }
        try {
            mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            throw new EncoderException(e);
        }
        return mCodec;
    }


    /**
     * Counts a pending frame only when the recorded time differs from the last one counted.
     * Starting from -1, a first call at time 0 counts one, and further calls count none until
     * setRecordedTime changes the value.
     */
    public void generateFrame() {
        synchronized (lock) {
            if (mRecordedTime != mLastRecordTime) {
                mLastRecordTime = mRecordedTime;
                requestGenerateFrame++;
            }
        }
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
     * Upscales only when the bitmap is smaller than the target; a larger bitmap is read from its
     * top-left corner at the target size. The output holds width × height luma bytes plus half as
     * many chroma bytes: 1920×1080 gives 2,073,600 + 1,036,800 = 3,110,400. The bitmap read from
     * is recycled, so callers must not reuse it.
     */
    byte[] getNV21(int inputWidth, int inputHeight, Bitmap scaled) {
        if (inputWidth > scaled.getWidth() || inputHeight > scaled.getHeight()) {
            scaled = Bitmap.createScaledBitmap(scaled, inputWidth, inputHeight, false);
        }
        int[] argb = new int[inputWidth * inputHeight];
        scaled.getPixels(argb, 0, inputWidth, 0, 0, inputWidth, inputHeight);
        byte[] yuv = new byte[inputWidth * inputHeight * 3 / 2];
        encodeYUV420SP(yuv, argb, inputWidth, inputHeight);
        scaled.recycle();
        return yuv;
    }

    /**
     * Converts with integer BT.601 coefficients to video-range YUV, ignoring alpha. A white pixel
     * gives Y = ((220 × 255 + 128) >> 8) + 16 = 235 and U = V = 128. Luma fills the first width ×
     * height bytes, and chroma follows as interleaved U, V pairs.
     */
    void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width, int height) {
        final int frameSize = width * height;
        int yIndex = 0;
        int uvIndex = frameSize;
        int R, G, B, Y, U, V;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                R = (argb[index] & 0xff0000) >> 16;
                G = (argb[index] & 0xff00) >> 8;
                B = (argb[index] & 0xff) >> 0;

                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
                if (Y < 0)
                    Y = 0;
                else if (Y > 255)
                    Y = 255;
                yuv420sp[yIndex++] = (byte) Y;

                // One chroma pair per 2×2 block, taken from even rows at even positions; index
                // counts across the whole frame, so this picks even columns when the width is
                // even.
                if (j % 2 == 0 && index % 2 == 0) {
                    if (U < 0)
                        U = 0;
                    else if (U > 255)
                        U = 255;
                    yuv420sp[uvIndex++] = (byte) U;

                    if (V < 0)
                        V = 0;
                    else if (V > 255)
                        V = 255;
                    yuv420sp[uvIndex++] = (byte) V;
                }
                index++;
            }
        }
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

    private LruCache<String, Bitmap> mBitmapCache;
    private static final String VIDEO_APP_ICON_CACHE = "VIDEO_APP_ICON_CACHE";
    private long mRecordedTime = 0;
    private long mLastRecordTime = -1;

    @Override
    protected void onDataEncoded(ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo) {
        super.onDataEncoded(outputBuffer, bufferInfo);
        MuxerWrapper muxerWrapper = mWeakMuxer.get();
        // Stamps the buffer with getPTSUs and writes it as the video track, then reports its size
        // to the byte-count listener.
        bufferInfo.presentationTimeUs = getPTSUs();
        muxerWrapper.writeSampleData(false, outputBuffer,
                bufferInfo);
        onWrite(bufferInfo.size);
    }

    @Override
    protected void onOutputFormatChanged() {
        super.onOutputFormatChanged();
        MuxerWrapper muxerWrapper = mWeakMuxer.get();
        muxerWrapper.addVideoTrack(this);
        // Blocks the encoding thread until the audio track is also registered and the muxer
        // starts. start's notifyAll ends the 100 ms wait early, and an interrupt is only logged,
        // so the loop keeps waiting.
        while (!muxerWrapper.isStarted()) {
            synchronized (muxerWrapper) {
                try {
                    muxerWrapper.wait(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public BaseEncoder release() {
        // Removing the icon triggers entryRemoved, which recycles it. The cache is then dropped,
        // so generateBitmap must not run after release.
        super.release();
        if (mBitmapCache != null) {
            mBitmapCache.remove(VIDEO_APP_ICON_CACHE);
            mBitmapCache = null;
        }
        return this;
    }

    private int requestGenerateFrame = 0;

    @Override
    public void run() {
        while (isRunning()) {
            // Frame generation and dequeuing share mLock. Each pass queues at most one pending
            // frame, or once none is pending the end of stream that sendStopRequest queued, then
            // drains output.
            synchronized (mLock) {
                try {
                    // A requested frame is queued before any pending data, and its count is
                    // decremented whatever enQueueData returns. Pending data leaves the list only
                    // when enQueueData returns null; otherwise the same head is retried on the
                    // next pass.
                    if (requestGenerateFrame > 0 && mCodec != null) {
                        Bitmap bitmap = generateBitmap();
                        byte[] bitsYUV = getNV21(mWidth, mHeight, bitmap);
                        enQueueData(bitsYUV);
                        synchronized (lock) {
                            --requestGenerateFrame;
                        }
                    } else if (!pendingData.isEmpty() && mCodec != null && enQueueData(pendingData.get(0)) == null) {
                        pendingData.remove(0);
                    }
                    deQueueData();
                } catch (IllegalStateException e) {
                    LogUtil.e("IllegalStateException %s", e.getMessage());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    LogUtil.e("NullPointerException %s", e.getMessage());
                }

            }
        }
    }

    /**
     * generateFrame counts a new frame only after this value changes.
     */
    public void setRecordedTime(long mRecordedTime) {
        this.mRecordedTime = mRecordedTime;
    }
}
