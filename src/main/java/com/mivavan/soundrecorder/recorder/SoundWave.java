/*
 * Keeps one process-wide wave model. Each setSound call writes a bar height and color into a
 * circular on-screen buffer. While the recorder is applying, it also writes the raw sample into a
 * second buffer sized to one capture image. When that buffer fills, a copy is queued in
 * mPendingData and rendered to a temporary PNG, up to ten frames. createSoundWaveImage later
 * stitches those PNGs side by side into the audio's wave image and deletes them. State is written
 * by SaveStateTask and read back once by get(), and each new bar is announced through the callback
 * and an OnData event.
 */
package com.mivavan.soundrecorder.recorder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;

import com.mivavan.soundrecorder.model.Audio;
import com.mivavan.soundrecorder.settings.Settings;
import com.mivavan.soundrecorder.ui.views.sound.Color3;
import com.mivavan.soundrecorder.util.BitmapUtil;
import com.mivavan.soundrecorder.util.EventBusUtil;
import com.mivavan.soundrecorder.util.FileUtil;
import com.mivavan.soundrecorder.util.LogUtil;
import com.mivavan.soundrecorder.util.ScreenUtil;
import com.mivavan.soundrecorder.util.ThemeUtil;
import com.hootapps.soundrecorder.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Provide sound wave data with proper height that match the measured view
 */
public class SoundWave {
    Context mContext;

    /**
     * Bar heights for the live graph, one per column of the inner width; mGraphColor holds the
     * matching colors at the same indexes.
     */
    int[] mGraphData = null;
    int[] mGraphColor = null;
    /**
     * Next column of mGraphData to write; it advances by mLineWidth and wraps to 0.
     */
    int mRunX = 0;

    /**
     * Position in sampleBatchData and the batch size; with a size of 1 each sample becomes a bar
     * directly.
     */
    int currentBatchDataIndex = 0;
    int numberOfBatchSample = 1;

    float[] sampleBatchData = null;
    /**
     * Queue of copied full frames (float[]) waiting to be rendered. mTempCapture holds the temp
     * PNG paths as strings in capture order, which sets their left-to-right order in the stitched
     * image.
     */
    ArrayList mPendingData = new ArrayList<>();
    ArrayList mTempCapture = new ArrayList<>();

    // Color points for sound color
    private Color3 mRealColor3;

    private int mWidth;
    private int mSize;

    private int mPaddingLeft;
    private int mPaddingRight;
    private int mInnerWidth;

    /**
     * Pixel height of every capture bitmap; createRealData scales sample values by it.
     */
    private int mRealHeight;

    /**
     * Frames queued for capture since the last reset, capped at 10 in setSound.
     */
    int mFrameNumber;

    Callback callback;

    private int mLineWidth;

    /**
     * Set once mRunX has wrapped, meaning the live graph has been filled at least once.
     */
    boolean runWave;

    private Paint mPaint;

    private Recorder mRecorder;

    private static SoundWave instance;

    /**
     * Raw signed samples for the current capture frame, written only while the recorder is
     * applying; mRealRunX is the next index.
     */
    float[] mRealAmplyData = null;
    int mRealRunX;

    /**
     * A third of the graph's inner height; live bar heights are this value times the sample
     * magnitude.
     */
    int mGraphInnerHeightOneThird = 0;

    private Color3 mColorUtil;

    private SoundWave(Context context) {
        mContext = context;
        final Resources res = context.getResources();

        mRealColor3 = new Color3();
        mRealColor3.colorMin = ThemeUtil.getColor(context, R.attr.soundColorLow);
        mRealColor3.colorCenter = ThemeUtil.getColor(context, R.attr.soundColorCenter);
        mRealColor3.colorMax = ThemeUtil.getColor(context, R.attr.soundColorHigh);

        mRealHeight = res.getDimensionPixelSize(R.dimen.sound_wave_capture_height);

        mRecorder = Recorder.getInstance(context);
        mColorUtil = new Color3();
    }

    /**
     * Renders one frame into a bitmap mSize wide and mRealHeight tall and writes it to output. A
     * write failure is only logged.
     */
    final void createCapture(int[] dataFromUI, int[] graphColorFromUI, File output) {
        Bitmap capture = Bitmap.createBitmap(mSize, mRealHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(capture);

        drawWave(canvas, dataFromUI, graphColorFromUI);

        try {
            BitmapUtil.saveToFile(capture, output);
            LogUtil.i("Create capture file success");
        } catch (IOException e) {
            LogUtil.e("Error capture this view");
        }
    }

    /**
     * Returns a two-entry list, with heights at index 0 and colors at index 1, which callers cast
     * back to int[]. Example: with mRealHeight 120, a sample of 0.5 gives a 60 px bar.
     */
    private List createRealData(float[] floatArray) {
        List data = new ArrayList<>();
        int[] realGraphData = new int[floatArray.length];
        int[] realGraphColor = new int[floatArray.length];

        for (int i = 0; i < floatArray.length; i++) {
            realGraphData[i] = (int) (floatArray[i] * mRealHeight);
            realGraphColor[i] = mRealColor3.getColor(realGraphData[i]);
        }
        data.add(realGraphData);
        data.add(realGraphColor);

        return data;
    }

    /**
     * Takes the oldest pending frame, renders it to a timestamped Capture_temp_ file, then hands
     * the same data to SaveCaptureTask, which records the path. That task calls back here when it
     * finishes, until the queue is empty. Synchronized on the instance, so concurrent callers take
     * pending frames one at a time.
     */
    final synchronized void createTempCapture() {
        if (!mPendingData.isEmpty()) {
            LogUtil.i("create temp capture");
            float[] fas = (float[]) mPendingData.remove(0);
            File f = new File(FileUtil.getGraphFolder(mContext), "Capture_temp_"
                    + System.currentTimeMillis() + ".png");
            List data = createRealData(fas);
            createCapture((int[]) data.get(0), (int[]) data.get(1), f);
            new SaveCaptureTask(this, data, f).execute();
        }
    }

    /**
     * Builds the single instance on the first call. reset sizes the arrays from the screen before
     * restoreSavedState runs, so restored values land in arrays that already exist. Later calls
     * ignore the context passed.
     */
    public synchronized static SoundWave get(Context context) {
        if (instance == null) {
            instance = new SoundWave(context);
            instance.reset(context);
            instance.restoreSavedState();
        }

        return instance;
    }

    /**
     * The dot-prefixed name does not start with Capture_temp_, so ClearTempCaptureTask leaves this
     * file alone.
     */
    final File getSavedFile() {
        return new File(FileUtil.getGraphFolder(mContext), ".savedSoundWave");
    }

    /**
     * Reads the fields in exactly the order SaveStateTask writes them, so a change to either side
     * must be matched on the other. The file is deleted after reading, even after an IOException,
     * so a saved state is applied at most once.
     */
    private void restoreSavedState() {
        LogUtil.i("SoundWave restoreSavedState");
        File state = getSavedFile();
        if (state.exists()) {
            try {
                FileInputStream fis = new FileInputStream(state);
                DataInputStream dis = new DataInputStream(fis);

                mRunX = dis.readInt();
                mRealRunX = dis.readInt();
                mFrameNumber = dis.readInt();
                runWave = dis.readBoolean();
                mGraphInnerHeightOneThird = dis.readInt();
                FileUtil.readArrayInt(dis, mGraphData);
                FileUtil.readArrayInt(dis, mGraphColor);
                FileUtil.readArrayFloat(dis, mRealAmplyData);
                tempCaptureFromString(dis.readUTF());

                dis.close();
                fis.close();
            } catch (IOException e) {
                LogUtil.e("Error %s", e.getMessage());
            }
            state.delete();
        }
    }

    /**
     * Splits the list made by tempCaptureToString. Empty entries are skipped, and paths whose
     * files no longer exist are dropped. Example: "/x/a.png;/x/b.png;" yields two paths if both
     * files exist.
     */
    private void tempCaptureFromString(String s) {
        if (mTempCapture == null) {
           mTempCapture = new ArrayList();
        }
        String[] paths = s.split(";");
        if (paths.length > 0) {
            for (String p : paths) {
                if (!TextUtils.isEmpty(p)) {
                    File f = new File(p);
                    if (f.exists()) {
                        mTempCapture.add(f.getAbsolutePath());
                    }
                }
            }
        }
        LogUtil.e("Temp capture from string %s, size %s", s, mTempCapture.size());
    }

    /**
     * Each path is followed by ';', including the last one.
     */
    final String tempCaptureToString() {
        String s = "";
        if (!mTempCapture.isEmpty()) {
            Iterator iterator = mTempCapture.iterator();
            while (iterator.hasNext()) {
                s += iterator.next() + ";";
            }
        }
        LogUtil.e("temp capture from string %s", s);
        return s;
    }

    /**
     * Deletion matches by name prefix, so it also removes Capture_temp_ files not listed in
     * mTempCapture.
     */
    public void clearTempCapture() {
        LogUtil.e("clearTempCapture");
        new ClearTempCaptureTask(this).execute();
    }

    /**
     * Without temp captures, the current partial frame is rendered on its own. Otherwise each temp
     * PNG is drawn at x = mSize * i; for example, three captures with mSize 1000 give a 3000 px
     * wide image. A capture that fails to decode leaves a blank slot. Temp data is cleared whether
     * or not the graph setting is on.
     */
    public void createSoundWaveImage(Audio audio) {
        File output = new File(FileUtil.getGraphFolder(mContext), audio.getSoundWaveFileName());
        if (Settings.enableSoundGraph(mContext)) {
            if (mTempCapture.isEmpty()) {
                List data = createRealData(mRealAmplyData);
                createCapture((int[]) data.get(0), (int[]) data.get(1), output);
            } else {
                int width = mSize * mTempCapture.size();
                int height = mRealHeight;
                try {
                    Bitmap capture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(capture);
                    for (int i = 0; i < mTempCapture.size(); i++) {
                        Bitmap b = BitmapFactory.decodeFile((String) mTempCapture.get(i));
                        if (b != null) {
                            c.drawBitmap(b, mSize * i, 0, mPaint);
                        }
                    }
                    BitmapUtil.saveToFile(capture, output);
                } catch (IOException e) {
                    LogUtil.e("Error createSoundWaveImage %s", e.getMessage());
                } catch (OutOfMemoryError e) {
                    LogUtil.e("Out of memory %s", e.getMessage());
                }
            }
        }
        clearTempCapture();
        resetRealData();
    }

    /**
     * Draws one bar per color entry, mLineWidth wide and centered vertically. With mRealHeight 120
     * and a bar of 60, top is 30 and bottom is 90. The loop runs over the color array's length, so
     * the height array must be at least as long.
     */
    public void drawWave(Canvas canv, int[] realGraphData, int[] realGraphColor) {
        if (realGraphData == null || realGraphColor == null) {
            return;
        }

        for (int i = 0; i < realGraphColor.length; i++) {
            final int left = mLineWidth * i;
            final int soundTrackHeight = realGraphData[i];
            final int top = (mRealHeight - soundTrackHeight) / 2;
            final int right = left + mLineWidth;
            final int bottom = top + soundTrackHeight;

            mPaint.setColor(realGraphColor[i]);

            canv.drawRect(left, top, right, bottom, mPaint);
        }
    }

    public int[] getGraphColor() {
        return mGraphColor;
    }

    public int[] getGraphData() {
        return mGraphData;
    }

    public int getRunX() {
        return mRunX;
    }

    /**
     * mSize divides by mLineWidth, so reset sets mLineWidth to 1 before calling this. Example: a
     * 1080 px screen with 40 px padding on each side gives an inner width of 1000 and mSize 1000.
     */
    public void getValuesFromSettings(Context context) {
        mWidth = ScreenUtil.getScreenSize(context)[0];

        final Resources res = context.getResources();
        mPaddingLeft = res.getDimensionPixelSize(R.dimen.sound_wave_padding_left);
        mPaddingRight = res.getDimensionPixelSize(R.dimen.sound_wave_padding_right);
        mInnerWidth = mWidth - (mPaddingLeft + mPaddingRight);
        mSize = mInnerWidth / mLineWidth;
    }

    public boolean isRunWave() {
        return runWave;
    }

    /**
     * Reallocates the live arrays at the current mSize. setSound calls this itself when mGraphData
     * is null.
     */
    public void reset(Context context) {
        mContext = context;
        mRunX = 0;
        mLineWidth = 1;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);

        getValuesFromSettings(mContext);

        mGraphData = new int[mSize];
        mGraphColor = new int[mSize];
        mFrameNumber = 0;
        runWave = false;

        resetRealData();
    }

    /**
     * Deletes the listed temp files on the calling thread, then empties both queues and starts a
     * fresh frame buffer of mSize.
     */
    public void resetRealData() {

        Iterator iterator = mTempCapture.iterator();
        while (iterator.hasNext()) {
            String path = (String) iterator.next();
            File f = new File(path);
            f.delete();
        }
        mPendingData.clear();
        mTempCapture.clear();

        mRealAmplyData = new float[mSize];
        mRealRunX = 0;
    }

    /**
     * The write happens on a background AsyncTask, so the file may not exist yet when this
     * returns.
     */
    public void saveStateAndRelease() {
        LogUtil.i("SoundWave saveStateAndRelease");
        new SaveStateTask(this).execute();
    }

    public void setBatchSampleData(int batchSize) {
        if (batchSize > 0 && batchSize != numberOfBatchSample) {
            numberOfBatchSample = batchSize;
            // A partial batch of the old size is dropped, so the next sample starts the new one.
            currentBatchDataIndex = 0;
            // sampleBatchData is only needed for averaging; with a size of 1 setSound never
            // touches it.
            if (numberOfBatchSample > 1) {
                sampleBatchData = new float[numberOfBatchSample];
            }
        }
    }

    public void setCallback(Callback cb) {
        callback = cb;
    }

    public void setGraphColorUtil(Color3 util) {
        mColorUtil = util;
    }

    /**
     * Only the sample's magnitude is drawn, while the signed value goes into mRealAmplyData.
     */
    public void setSound(float data, boolean isStable) {

        if (mGraphData == null) {
            reset(mContext);
        }

        float absData = Math.abs(data);
        float visibleData = absData;

        if (numberOfBatchSample == 1) {
            // The minimum height of 1 keeps silence visible as a thin line.
            mGraphData[mRunX] = Math.max(1, (int) (mGraphInnerHeightOneThird * absData));
            mGraphColor[mRunX] = isStable ? mColorUtil.getColor(absData) : mColorUtil.colorDemo;
        } else {
            sampleBatchData[currentBatchDataIndex] = absData;
            currentBatchDataIndex++;
            // Returning here also skips the callback, the event and real-data capture for every
            // sample that does not complete a batch.
            if (currentBatchDataIndex < numberOfBatchSample) {
                return;
            } else {
                currentBatchDataIndex = 0;
            }

            // Example: a batch of 4 with 0.2, 0.4, 0.6 and 0.8 averages to 0.5, which becomes a 50
            // px bar when the third-height is 100.
            float calculatedData = 0;
            for (float f : sampleBatchData) {
                calculatedData += f;
            }
            calculatedData = calculatedData / numberOfBatchSample;

            visibleData = calculatedData;

            mGraphData[mRunX] = Math.max(1, (int) (mGraphInnerHeightOneThird * calculatedData));
            mGraphColor[mRunX] = isStable ? mColorUtil.getColor(calculatedData) : mColorUtil.colorDemo;
        }
        if (callback != null) {
            callback.onDataUpdated(visibleData, mGraphData[mRunX], mRunX, isStable);
        }
        mRunX+=mLineWidth;

        // Wrapping overwrites the oldest bars first.
        if (mRunX >= mGraphData.length) {
            mRunX = 0;
            runWave = true;
        }

        // mRealRunX advances independently of mRunX, since the capture buffer and the live buffer
        // are filled separately.
        if (mRecorder.isApplying()) {
            mRealAmplyData[mRealRunX] = data;
            mRealRunX+=mLineWidth;
            if (mRealRunX >= mRealAmplyData.length) {
                // at most 10 full frames are queued as pending data and captured to temp images
                if (mFrameNumber < 10) {
                    // A copy is queued because the next samples overwrite mRealAmplyData while the
                    // frame is being rendered.
                    mPendingData.add(Arrays.copyOf(mRealAmplyData, mRealAmplyData.length));
                    createTempCapture();
                    mFrameNumber++;
                }
                mRealRunX = 0;
            }
        }

        //send notify
        EventBusUtil.post(new OnData(), mContext);
    }

    /**
     * Stores a third of newHeight and rescales the existing bars by the ratio of new to old. For
     * example, going from 150 to 300 px changes the third from 50 to 100 and a 30 px bar to 60.
     */
    public void setWaveGraphInnerHeight(int newHeight) {
        newHeight = newHeight / 3;
        if (newHeight != mGraphInnerHeightOneThird) {
            int size;

            float scaleFactor = (float) newHeight/mGraphInnerHeightOneThird;
            if (mGraphData != null) {
                size = mGraphData.length;
                for (int i = 0; i < size; i++) {
                    mGraphData[i] = (int) (scaleFactor * mGraphData[i]);
                }
            }
        }

        mGraphInnerHeightOneThird = newHeight;
    }

    /**
     * Receives each produced bar: the drawn magnitude (the batch average when batching), its
     * height, the column it was written to, and the stable flag.
     */
    public interface Callback {
        void onDataUpdated(float visibleGraphData, int level, int lastDataIndex, boolean isStable);
    }

    /**
     * Posted for every new sample so listeners can redraw the wave themselves.
     */
    public static class OnData {
    }
}
