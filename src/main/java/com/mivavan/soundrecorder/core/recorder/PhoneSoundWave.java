/*
 * Keeps one shared model of the live recording waveform. setSound feeds each amplitude into a
 * circular preview buffer of bar heights and colors, which views read through the getters and the
 * callback. While the recorder is applying, setSound also writes the amplitude into a raw frame
 * buffer. Up to ten filled frames are each rendered to a temporary PNG strip on a background task,
 * and createSoundWaveImage joins those strips side by side into the audio's graph file, then
 * discards them. reset sizes every buffer from the screen width, and saveStateAndRelease with
 * restoreSavedState carry the state across instances through a hidden file.
 */
package com.mivavan.soundrecorder.core.recorder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.mivavan.soundrecorder.Settings;
import com.mivavan.soundrecorder.core.model.Audio;
import com.mivavan.soundrecorder.ui.views.sound.Color3;
import com.mivavan.soundrecorder.util.BitmapUtil;
import com.mivavan.soundrecorder.util.EventBusUtil;
import com.mivavan.soundrecorder.util.FabricHelper;
import com.mivavan.soundrecorder.util.FileUtil;
import com.mivavan.soundrecorder.util.LogUtil;
import com.mivavan.soundrecorder.util.ScreenUtil;
import com.mivavan.soundrecorder.util.ThemeUtil;
import com.hootapps.soundrecorder.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhoneSoundWave extends SoundWave {

    /**
     * Optional listener; setSound calls it once per drawn bar, which is once per batch when
     * batching is on, and never when it is null.
     */
    Callback callback;

    public interface Callback {
        /**
         * Gets the plotted value, the bar height just stored, the bar's index in the preview
         * buffer, and whether the value came from real data rather than the demo color.
         */
        void onDataUpdated(float amplitude, int graphHeight, int runX, boolean colorized);
    }

    private Context mContext;

    /**
     * real graph information
     */
    private Color3 mRealColor3;
    /**
     * Pixel height of the rendered capture strips; it stays 0 if the dimension resource is
     * missing.
     */
    private int mRealHeight;

    /**
     * preview graph information
     */
    private int mRunX = 0;
    /**
     * Set to 1 by reset; it is the step for both write indexes and the divisor that turns inner
     * width into the buffer size.
     */
    private int mLineWidth;
    private Paint mPaint;
    private int mWidth;
    private int mPaddingLeft;
    private int mPaddingRight;
    private int mInnerWidth;
    /**
     * Number of bars across the inner screen width, so it is both the preview buffer length and
     * the raw frame length.
     */
    private int mSize;
    private int mGraphData[] = null;
    private int mGraphColor[] = null;
    /**
     * Becomes true once the preview index has wrapped, meaning every slot of the preview buffer
     * holds a sample.
     */
    private boolean runWave;
    private Color3 mColorUtil;

    /**
     * real capture parts
     */
    private Recorder mRecorder;
    /**
     * Raw signed samples of the frame being filled; resetRealData replaces it with a new zeroed
     * array, and that change of identity is what background tasks compare against.
     */
    private float[] mRealAmplyData = null;
    /**
     * Copies of full frames waiting to be rendered, oldest first; createTempCapture removes from
     * the front.
     */
    private ArrayList<float[]> mPendingData = new ArrayList<>();
    /**
     * Paths of rendered strips in frame order; their position decides where each strip lands in
     * the final image.
     */
    private ArrayList<String> mTempCapture = new ArrayList<>();
    /**
     * Counts queued frames so that at most ten strips are made; in this class only reset and
     * restoreSavedState set it back.
     */
    private int mFrameNumber;
    private int mRealRunX;
    /**
     * Preview bar scale: a sample of 1.0 becomes a bar of this many pixels.
     */
    private int mGraphInnerHeightOneThird = 0;
    private final Object lock = new Object();
    /*
     *  batch sample
     */
    int numberOfBatchSample = 1;
    /**
     * Accumulates samples for averaging; it is allocated only when the batch size is above 1.
     */
    float[] sampleBatchData = null;
    int currentBatchDataIndex = 0;

    private static PhoneSoundWave instance;

    /**
     * Builds the instance at most once under the class monitor, calling reset before
     * restoreSavedState so the buffers exist and saved values then override the defaults. Later
     * calls ignore the context passed in.
     */
    public static PhoneSoundWave get(Context context) {
        synchronized (PhoneSoundWave.class) {
            if (instance == null) {
                instance = new PhoneSoundWave(context);
                instance.reset(context);
                instance.restoreSavedState();
            }
            return instance;
        }
    }

    /**
     * Loads the strip colors from theme attributes and the strip height from resources; a missing
     * dimension is reported and leaves the height at 0.
     */
    private PhoneSoundWave(Context context) {
        mContext = context;
        Resources resources = mContext.getResources();

        mRealColor3 = new Color3();
        mRealColor3.colorMin = ThemeUtil.getColor(context, R.attr.soundColorLow);
        mRealColor3.colorCenter = ThemeUtil.getColor(context, R.attr.soundColorCenter);
        mRealColor3.colorMax = ThemeUtil.getColor(context, R.attr.soundColorHigh);

        try {
            mRealHeight = resources.getDimensionPixelSize(R.dimen.sound_wave_capture_height);
        } catch (Resources.NotFoundException e) {
            FabricHelper.report(this, "PhoneSoundWave", e);
        }

        mRecorder = PhoneRecorder.getInstance(mContext);
        mColorUtil = new Color3();
    }

    private File getSavedFile() {
        return new File(FileUtil.getGraphFolder(mContext), ".savedSoundWave");
    }

    /**
     * Reads the fields in exactly the order saveStateAndRelease writes them, so the two methods
     * must change together. The file is deleted even after a read error, so a bad file is used at
     * most once, and fields read before the error keep their new values.
     */
    private void restoreSavedState() {
        LogUtil.i("PhoneSoundWave restoreSavedState");
        File savedFile = getSavedFile();
        if (savedFile.exists()) {
            try {
                FileInputStream fileInputStream = new FileInputStream(savedFile);
                DataInputStream in = new DataInputStream(fileInputStream);
                mRunX = in.readInt();
                mRealRunX = in.readInt();
                mFrameNumber = in.readInt();
                runWave = in.readBoolean();
                mGraphInnerHeightOneThird = in.readInt();

                FileUtil.readArrayInt(in, mGraphData);
                FileUtil.readArrayInt(in, mGraphColor);
                FileUtil.readArrayFloat(in, mRealAmplyData);

                // Only paths whose files still exist are re-added, so strips deleted in the
                // meantime are dropped.
                tempCaptureFromString(in.readUTF());

                in.close();
                fileInputStream.close();

            } catch (IOException e) {
                LogUtil.e("Error %s", e.getMessage());
            }

            savedFile.delete();
        }
    }

    private void tempCaptureFromString(String tempCaptureString) {
        if (mTempCapture == null) {
            mTempCapture = new ArrayList<>();
        }

        // Entries are ';'-terminated; for example "a.png;b.png;" splits to two entries, and the
        // empty-entry check skips any blanks.
        String[] splits = tempCaptureString.split(";");
        if (splits.length > 0) {
            for (String split : splits) {
                if (TextUtils.isEmpty(split)) {
                    continue;
                }

                File file = new File(split);
                if (file.exists()) {
                    mTempCapture.add(file.getAbsolutePath());
                }
            }
        }

        LogUtil.e("Temp capture from string %s, size %s", tempCaptureString, mTempCapture.size());

    }

    /**
     * Produces the ';'-terminated form that tempCaptureFromString parses, e.g. paths a and b give
     * "a;b;".
     */
    private String tempCaptureToString() {
        String str = "";
        if (!mTempCapture.isEmpty()) {
            for (String file : mTempCapture) {
                str += file + ";";
            }
        }

        LogUtil.e("temp capture from string %s", str);

        return str;
    }

    /**
     * Draws one frame into a bitmap of mSize by mRealHeight pixels and writes it to the target
     * file; a write failure is only logged.
     */
    private void createCapture(int[] realData, int[] realColor, File targetFile) {
        Bitmap bitmap = Bitmap.createBitmap(mSize, mRealHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        drawWave(canvas, realData, realColor);

        try {
            BitmapUtil.saveToFile(bitmap, targetFile);
            LogUtil.i("Create capture file success");
        } catch (IOException e) {
            LogUtil.e("Error capture this view");
        }
    }

    /**
     * @param data recording data
     * @return a list data = List(realData, realColor)
     */
    private List<int[]> createRealData(float[] data) {
        List<int[]> result = new ArrayList<>();
        int[] realData = new int[data.length];
        int[] realColor = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            realData[i] = (int) (data[i] * mRealHeight);
            realColor[i] = mRealColor3.getColor(realData[i]);
        }

        result.add(realData);
        result.add(realColor);

        return result;
    }

    /**
     * Renders one pending frame per call; after the background write, onPostExecute calls it again
     * while frames remain, so the queue drains one strip at a time.
     */
    private void createTempCapture() {

        synchronized (this) {
            if (mPendingData.isEmpty()) {
                return;
            }

            LogUtil.i("create temp capture");

            final float[] frame = mPendingData.remove(0);
            // The Capture_temp_ prefix is what clearTempCapture matches, and the millisecond
            // timestamp keeps names distinct between frames.
            final File targetFile = new File(FileUtil.getGraphFolder(mContext), "Capture_temp_" + System.currentTimeMillis() + ".png");
            final List<int[]> data = createRealData(frame);
            createCapture(data.get(0), data.get(1), targetFile);
            // resetRealData replaces the buffer, so it tells the recording this frame belongs to
            final float[] recording = mRealAmplyData;

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    createCapture(data.get(0), data.get(1), targetFile);
                    // Under the lock that resetRealData clears the list with; a frame of a
                    // recording already saved or reset is not added to the next one.
                    synchronized (lock) {
                        if (recording == mRealAmplyData) {
                            mTempCapture.add(targetFile.getAbsolutePath());
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    if (!mPendingData.isEmpty()) {
                        createTempCapture();
                    }
                }
            }.execute();
        }

    }

    /**
     * Deletes every Capture_temp_ file in the graph folder on a background task, including strips
     * that mTempCapture no longer tracks; a null listing, for example when the folder is missing,
     * deletes nothing.
     */
    public static void clearTempCapture(final Context context) {
        LogUtil.e("clearTempCapture");
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                FileFilter filter = new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        if (file.getName().startsWith("Capture_temp_")) {
                            return true;
                        }
                        return false;
                    }
                };
                File[] array = FileUtil.getGraphFolder(context).listFiles(filter);

                if (array != null && array.length > 0) {
                    for (File f : array) {
                        f.delete();
                    }
                }
                return null;
            }
        }.execute();
    }

    @Override
    public void saveStateAndRelease() {
        LogUtil.i("PhoneSoundWave saveStateAndRelease");

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                File savedFile = getSavedFile();
                if (savedFile.exists()) {
                    savedFile.delete();
                }

                try {
                    savedFile.createNewFile();

                    FileOutputStream fileOutputStream = new FileOutputStream(savedFile);

                    DataOutputStream out = new DataOutputStream(fileOutputStream);

                    out.writeInt(mRunX);
                    out.writeInt(mRealRunX);
                    out.writeInt(mFrameNumber);
                    out.writeBoolean(runWave);
                    out.writeInt(mGraphInnerHeightOneThird);

                    FileUtil.writeArrayInt(out, mGraphData);
                    FileUtil.writeArrayInt(out, mGraphColor);
                    FileUtil.writeArrayFloat(out, mRealAmplyData);

                    out.writeUTF(tempCaptureToString());

                    out.close();
                    fileOutputStream.close();

                } catch (IOException e) {
                    LogUtil.e("Error %s", e.getMessage());
                }

                return null;
            }
        }.execute();

    }

    @Override
    public void createSoundWaveImage(Audio audio) {
        final File targetFile = new File(FileUtil.getGraphFolder(mContext), audio.getSoundWaveFileName());
        if (Settings.enableSoundGraph(mContext)) {
            if (mTempCapture.isEmpty()) {
                List<int[]> data = createRealData(mRealAmplyData);
                createCapture(data.get(0), data.get(1), targetFile);
            } else {
                // For example, three strips of 1000 bars give a 3000-pixel-wide image; a strip
                // that fails to decode leaves its slot blank.
                int width = mSize * mTempCapture.size();
                int height = mRealHeight;
                try {
                    Bitmap finalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(finalBitmap);

                    String tempCapturePath;

                    Bitmap temBitmap;

                    for (int i = 0; i < mTempCapture.size(); i++) {
                        tempCapturePath = mTempCapture.get(i);

                        temBitmap = BitmapFactory.decodeFile(tempCapturePath);

                        if (temBitmap != null) {
                            // each temp capture is mSize pixels wide
                            canvas.drawBitmap(temBitmap, i * mSize, 0, mPaint);
                        }
                    }

                    BitmapUtil.saveToFile(finalBitmap, targetFile);
                } catch (IOException e) {
                    LogUtil.e("Error createSoundWaveImage %s", e.getMessage());
                } catch (OutOfMemoryError e) {
                    LogUtil.e("Out of memory %s", e.getMessage());
                }
            }
        }

        clearTempCapture(mContext);
        resetRealData();
    }

    /**
     * Draws each bar vertically centred: with a 120-pixel strip and a 60-pixel bar, the bar spans
     * 30 to 90. Bar i starts at the left padding plus i line widths.
     */
    public void drawWave(Canvas canvas, int[] realData, int[] realColors) {

        if (realData == null || realColors == null) {
            return;
        }

        for (int i = 0; i < realColors.length; i++) {
            int startX = mPaddingLeft + i * mLineWidth;
            int barHeight = realData[i];
            int top = (mRealHeight - barHeight) / 2;
            mPaint.setColor(realColors[i]);
            canvas.drawRect(startX, top, startX + mLineWidth, top + barHeight, mPaint);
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
     * mLineWidth must already be nonzero because it divides the inner width. For example, a
     * 1080-pixel screen with padding of 40 and 40 gives 1000 bars. If the padding resources are
     * missing, the previous padding values are kept.
     */
    public void getValuesFromSettings(Context context) {
        mWidth = ScreenUtil.getScreenSize(context)[0];

        Resources r = context.getResources();
        try {
            mPaddingLeft = r.getDimensionPixelSize(R.dimen.sound_wave_padding_left);
            mPaddingRight = r.getDimensionPixelSize(R.dimen.sound_wave_padding_right);

        } catch (Resources.NotFoundException e) {
            FabricHelper.report(this, "getValuesFromSettings", e);
        }
        mInnerWidth = mWidth - (mPaddingLeft + mPaddingRight);
        mSize = mInnerWidth / mLineWidth;
    }

    public boolean isRunWave() {
        return runWave;
    }

    /**
     * The order matters: the line width is set before sizing, the arrays are sized from mSize, and
     * resetRealData allocates the raw frame from mSize too.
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

    @Override
    public void resetRealData() {
        // Holds the lock that background strip tasks check, so a strip finishing after this point
        // is not added to the cleared list.
        synchronized (lock) {
            for (String path : mTempCapture) {
                File file = new File(path);
                file.delete();
            }
            mPendingData.clear();
            mTempCapture.clear();

            mRealAmplyData = new float[mSize];

            mRealRunX = 0;
        }
    }

    @Override
    public void setBatchSampleData(int numberOfBatchSample) {
        if (numberOfBatchSample > 0 && numberOfBatchSample != this.numberOfBatchSample) {
            this.numberOfBatchSample = numberOfBatchSample;
            if (this.numberOfBatchSample > 1) {
                sampleBatchData = new float[this.numberOfBatchSample];
            }
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setGraphColorUtil(Color3 graphColorUtil) {
        mColorUtil = graphColorUtil;
    }

    @Override
    public void setSound(float sound, boolean isRealData) {
        // The bodies of both branches store the bar at mRunX. The height is at least 1 pixel, e.g.
        // 0.004 with a scale of 100 truncates to 0 and is raised to 1, while 0.35 gives 35.
        if (mGraphData == null) {
            reset(mContext);
        }
        try {
            float absSound = Math.abs(sound);

            float value;
            if (numberOfBatchSample == 1) {
                value = absSound;
                mGraphData[mRunX] = Math.max(1, (int) (mGraphInnerHeightOneThird * value));
                mGraphColor[mRunX] = isRealData ? mColorUtil.getColor(value) : mColorUtil.colorDemo;
            } else {
                // The bounds check stops a stale index from writing past a newly shortened array;
                // in that case the call averages at once.
                if (currentBatchDataIndex >= 0 && currentBatchDataIndex < sampleBatchData.length) {
                    sampleBatchData[currentBatchDataIndex] = absSound;
                    currentBatchDataIndex++;
                }
                if (currentBatchDataIndex < numberOfBatchSample) {
                    // Returning here also skips the callback and the event post, so listeners hear
                    // from this method only once per completed batch. For example, with a batch of
                    // 4 and samples 0.2, 0.4, 0.6 and 0.8, the first three return and the fourth
                    // plots 0.5.
                    return;
                }

                currentBatchDataIndex = 0;

                float sum = 0;
                for (float item : sampleBatchData) {
                    sum += item;
                }
                sum = sum / numberOfBatchSample;
                value = sum;

                mGraphData[mRunX] = Math.max(1, (int) (mGraphInnerHeightOneThird * value));
                mGraphColor[mRunX] = isRealData ? mColorUtil.getColor(value) : mColorUtil.colorDemo;
            }

            if (callback != null) {
                callback.onDataUpdated(value, mGraphData[mRunX], mRunX, isRealData);
            }


            // Wrapping to 0 makes the preview a ring buffer: new bars overwrite the oldest once
            // runWave is true.
            mRunX += mLineWidth;
            if (mRunX >= mGraphData.length) {
                mRunX = 0;
                runWave = true;
            }

            if (mRecorder.isApplying()) {
                // update capture
                mRealAmplyData[mRealRunX] = sound;
                mRealRunX += mLineWidth;

                if (mRealRunX >= mRealAmplyData.length) {
                    // A copy is queued because the same array is refilled from index 0 right away.
                    // After ten frames, later frames only overwrite the buffer and are never
                    // rendered as strips.
                    if (mFrameNumber < 10) {
                        mPendingData.add(Arrays.copyOf(mRealAmplyData, mRealAmplyData.length));
                        createTempCapture();
                        mFrameNumber++;
                    }
                    mRealRunX = 0;
                }
            }

        } catch (Throwable e) {
        }

        EventBusUtil.get().post(new OnData(), mContext);
    }

    /**
     * Rescales the stored bars by the ratio of the new third to the old one, e.g. a height of 300
     * gives 100; if the old third was 50, a 20-pixel bar becomes 40.
     */
    public void setWaveGraphInnerHeight(int graphInnerHeight) {
        int oneThird = graphInnerHeight / 3;
        if (oneThird != mGraphInnerHeightOneThird) {
            float scale = (float) oneThird / (float) mGraphInnerHeightOneThird;
            if (mGraphData != null) {
                int length = mGraphData.length;
                for (int i = 0; i < length; i++) {
                    mGraphData[i] = (int) (mGraphData[i] * scale);
                }
            }
        }
        mGraphInnerHeightOneThird = oneThird;
    }


}
