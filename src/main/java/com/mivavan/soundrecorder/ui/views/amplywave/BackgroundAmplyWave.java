/*
 * Draws the live recording amplitude as vertical bars, read from PhoneSoundWave's graph data and
 * colour arrays. Once the visible width is full, the newest sample sits at the right edge.
 * onSizeChanged sets the bounds, the baseline and the bar width, and marks the view ready; only
 * after that do data callbacks invalidate and onDraw paint. A Drawer chosen from the theme's wave
 * style paints each bar and decides how many bars should fit. It reads this view's bounds and bar
 * width, so its init is rerun whenever the bar width changes. The view is PhoneSoundWave's
 * callback only while it is attached.
 */
package com.mivavan.soundrecorder.ui.views.amplywave;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.mivavan.soundrecorder.core.recorder.PhoneRecorder;
import com.mivavan.soundrecorder.core.recorder.PhoneSoundWave;
import com.mivavan.soundrecorder.core.recorder.Recorder;
import com.mivavan.soundrecorder.ui.views.sound.Color3;
import com.mivavan.soundrecorder.util.FabricHelper;
import com.mivavan.soundrecorder.util.LogUtil;
import com.mivavan.soundrecorder.util.ThemeUtil;
import com.hootapps.soundrecorder.R;

public class BackgroundAmplyWave extends View implements PhoneSoundWave.Callback {
    /**
     * Left and right drawing bounds inside the padding; the drawers' sample-size math also reads
     * them.
     */
    private int mX0;
    private int mX1;
    /**
     * Baseline y of the wave, set in onSizeChanged.
     */
    private int mCy;
    private Drawer mDrawer;
    /**
     * The bar count the current mSampleWidth was derived from; onDraw compares it with the
     * drawer's count to notice changes.
     */
    private int mGraphSampleSize = 0;
    /**
     * Pixel width of one bar and the stroke width of the drawers' paints; a value of zero makes
     * drawRunningWave draw nothing.
     */
    private int mSampleWidth;
    /**
     * Set by the first onSizeChanged; until then nothing is invalidated or drawn, because mCy and
     * the bounds are not known yet.
     */
    private boolean mReady = false;

    /**
     * Lower limit for the bar width, one dp in pixels.
     */
    private int mMinSampleWidth;
    private Recorder recorder;

    public BackgroundAmplyWave(Context context) {
        super(context);
        init(context);
    }

    public BackgroundAmplyWave(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BackgroundAmplyWave(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BackgroundAmplyWave(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * BLOCK gets the block drawer; every other case, including the path after the switch, gets
     * DefaultDrawer.
     */
    private Drawer getDrawer(WaveStyle waveStyle) {
        switch (waveStyle) {
            case DEFAULT:
                return new DefaultDrawer();
            case BLOCK:
                return new BlockDrawer();
        }

        return new DefaultDrawer();
    }

    /**
     * An unknown wave style id gets the default style. Any other setup failure is only printed,
     * which leaves the fields after it unset.
     */
    private void init(Context context) {
        try {
            recorder = PhoneRecorder.getInstance(context);
            PhoneSoundWave.get(context).setGraphColorUtil(new Color3(context));
            // A theme without this attribute yields 0, which is the DEFAULT id.
            WaveStyle waveStyle = WaveStyle.fromId(ThemeUtil.getInt(context, R.attr.recordWaveStyle, 0));
            mDrawer = getDrawer(waveStyle);
            mMinSampleWidth = context.getResources().getDimensionPixelSize(R.dimen.one_dp);
            // The initial bar width of three dp is replaced in onSizeChanged once the size is
            // known.
            mSampleWidth = 3 * context.getResources().getDimensionPixelSize(R.dimen.one_dp);
            // The drawer's paints are first built with that initial width.
            mDrawer.init(context);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws one bar. An out-of-range index is reported through FabricHelper with both array
     * lengths and the index, and only that bar is skipped, so the rest of the frame still draws.
     */
    private void safetyDrawRunningWave(Canvas canvas, int index, int[] graphData, int[] graphColor, int x0,
                                       int cy) {
        if (mDrawer != null) {
            try {
                mDrawer.draw(canvas, graphData[index], graphColor[index], x0, cy);
            } catch (ArrayIndexOutOfBoundsException e) {
                String msg = String.format("ArrayIndexOutOfBoundsException at 1, data length %s, colors length %s, i %s",
                        graphData.length, graphColor.length, index);
                FabricHelper.report(this, "drawRunningWave", new ArrayIndexOutOfBoundsException(msg));
            }
        }
    }

    /**
     * Treats the arrays as a ring written up to runX and fits (endX - startX) / mSampleWidth bars.
     * Take a 600 px span with 3 px bars (200 slots) and 300 entries. With isRunWave false and runX
     * 50, entries 0 to 49 are drawn from the left. With isRunWave true and runX 50, entries 150 to
     * 299 fill the first 150 slots and entries 0 to 49 fill the last 50. With runX 250, entries 50
     * to 249 fill all 200 slots.
     */
    public void drawRunningWave(Canvas canvas, PhoneSoundWave phoneSoundWave, int startX, int endX, int cy) {
        if (mSampleWidth == 0) {
            return;
        }

        int[] graphData = phoneSoundWave.getGraphData();
        int[] graphColor = phoneSoundWave.getGraphColor();
        int runX = phoneSoundWave.getRunX();
        if (graphData == null || graphColor == null) {
            return;
        }

        // Using the shorter array's length keeps the tail indices inside both arrays at the top
        // end.
        int bufferSize = Math.min(graphData.length, graphColor.length);
        int maxDrawSample = (endX - startX) / mSampleWidth;
        // Drawing in two parts is needed once the wave reports it is running, or once runX alone
        // reaches the number of visible slots.
        boolean needDrawTwoHalf = phoneSoundWave.isRunWave() || runX >= maxDrawSample;
        if (!needDrawTwoHalf) { // Draw from the start of the buffer
            for (int i = 0; i < runX; i++) {
                safetyDrawRunningWave(canvas, i, graphData, graphColor, startX + i * mSampleWidth, cy);
            }
        } else {
            if (runX < maxDrawSample) { // Draw the tail of the buffer, then its head
                int k = 0;
                for (int i = bufferSize - maxDrawSample + runX; i < bufferSize; i++, k++) {
                    safetyDrawRunningWave(canvas, i, graphData, graphColor, startX + k * mSampleWidth, cy);
                }
                // Right-aligns the head part, so the newest entry, at runX - 1, lands in the last
                // slot just before endX.
                startX = endX - runX * mSampleWidth;
                for (int i = 0; i < runX; i++) {
                    safetyDrawRunningWave(canvas, i, graphData, graphColor, startX + i * mSampleWidth, cy);
                }
            } else { // Draw only the latest samples that fit
                int k = 0;
                for (int i = runX - maxDrawSample; i < runX; i++, k++) {
                    safetyDrawRunningWave(canvas, i, graphData, graphColor, startX + k * mSampleWidth, cy);
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers for amplitude updates only while attached; onDetachedFromWindow clears the
        // callback with null.
        PhoneSoundWave.get(getContext()).setCallback(this);
    }

    @Override
    public void onDataUpdated(float amplitude, int graphHeight, int runX, boolean colorized) {
        if (mReady) {
            postInvalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        PhoneSoundWave.get(getContext()).setCallback(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Here the right bound comes from the canvas width instead of the width passed to
        // onSizeChanged.
        mX0 = getPaddingLeft();
        mX1 = canvas.getWidth() - getPaddingRight();

        // BlockDrawer's count depends on recorder settings and on the width, so it can change
        // between frames. When it differs, the bar width is recomputed, never below one dp, and
        // the drawer's paints are rebuilt.
        int sampleSize = mDrawer.getSampleSize(getContext());
        if (mGraphSampleSize != sampleSize) {
            mSampleWidth = Math.max((mX1 - mX0) / sampleSize, mMinSampleWidth);
            LogUtil.debug(mSampleWidth, mX1 - mX0, mGraphSampleSize, sampleSize);
            mGraphSampleSize = sampleSize;
            mDrawer.init(getContext());
        }


        // Draws only when the recorder exposes a sound wave and the size is known; an index error
        // during the whole pass is dropped for that frame.
        PhoneSoundWave phoneSoundWave = (PhoneSoundWave) recorder.getSoundWave();
        if (phoneSoundWave != null && mReady) {
            try {
                drawRunningWave(canvas, phoneSoundWave, mX0, mX1, mCy);
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mX0 = getPaddingLeft();
        mX1 = w - getPaddingRight();
        // PhoneSoundWave receives the inner height. For example, a 300 px view with 30 px padding
        // at top and bottom gives 240, and a baseline at 30 + 160 = 190.
        int innerHeight = h - getPaddingTop() - getPaddingBottom();
        // Baseline of the wave at two thirds of the inner height
        mCy = getPaddingTop() + (innerHeight * 2 / 3);

        Context context = getContext();

        PhoneSoundWave.get(context).setWaveGraphInnerHeight(innerHeight);

        int sampleSize = mDrawer.getSampleSize(context);
        int width = mX1 - mX0;

        mGraphSampleSize = sampleSize;
        // A count of zero falls back to one dp, which avoids dividing by zero. For example,
        // DefaultDrawer on a 600 px span gives 300 bars, and 600 / 300 = 2 px, raised to one dp if
        // that is larger.
        if (mGraphSampleSize == 0) {
            mSampleWidth = mMinSampleWidth;
        } else {
            mSampleWidth = Math.max(width / mGraphSampleSize, mMinSampleWidth);
        }

        // The paints are rebuilt with the new width before mReady lets drawing start.
        mDrawer.init(context);

        mReady = true;
    }

    /**
     * The ids match integer values of the recordWaveStyle theme attribute read in init.
     */
    public enum WaveStyle {
        DEFAULT(0),
        BLOCK(1);

        WaveStyle(int value) {
            this.value = value;
        }

        /**
         * An id with no style gives DEFAULT.
         */
        static WaveStyle fromId(int value) {
            for (WaveStyle type : WaveStyle.values()) {
                if (type.value == value) {
                    return type;
                }
            }

            return DEFAULT;
        }

        private final int value;
    }

    /**
     * Per-bar painting strategy. getSampleSize gives how many bars should span the width, and init
     * rebuilds the paints from the outer mSampleWidth.
     */
    interface Drawer {
        void draw(Canvas canvas, int sample, int color, int startX, int cy);

        int getSampleSize(Context context);

        void init(Context context);
    }

    class BlockDrawer implements Drawer {

        private Paint mWhitePaint;
        private Paint mColorPaint;
        private DisplayMetrics metrics;

        @Override
        public void draw(Canvas canvas, int sample, int color, int startX, int cy) {
            // The bar rises twice the sample above the baseline and extends one sample below it.
            // The lower part's colour has its alpha byte ANDed with 0x88, so an opaque colour
            // drops to alpha 0x88 while its RGB stays the same.
            mColorPaint.setColor(color);
            canvas.drawLine(startX, cy - sample - sample, startX, cy, mColorPaint);
            mColorPaint.setColor(color & 0x88FFFFFF);
            canvas.drawLine(startX, cy, startX, cy + sample, mColorPaint);
        }

        @Override
        public int getSampleSize(Context context) {
            // Bars per second is sampleRate * segmentSize / samplePerBuffer, and the count is six
            // times that per inch of width, plus one so it never rounds to zero. For example,
            // 44100 * 4 / 4410 = 40 per second, and a 960 px span at 480 dpi is 2 inches, giving 6
            // * 40 * 2 + 1 = 481 bars.
            float grapsPerSec = (float) recorder.getSampleRate() * recorder.getSegmentSize() / recorder.getSamplePerBuffer();
            return (int) (6 * grapsPerSec * (mX1 - mX0) / metrics.densityDpi) + 1;
        }

        @Override
        public void init(Context context) {
            // The metrics are read here because getSampleSize divides by densityDpi, so init must
            // run before the first count is asked for.
            metrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

            mColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mColorPaint.setStyle(Paint.Style.FILL);
            // The stroke width equals the outer bar width, so init must run again after
            // mSampleWidth changes.
            mColorPaint.setStrokeWidth(mSampleWidth);

            mWhitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mWhitePaint.setStyle(Paint.Style.FILL);
            mWhitePaint.setStrokeWidth(mSampleWidth / 3);
            mWhitePaint.setColor(Color.WHITE);
        }
    }

    class DefaultDrawer implements Drawer {

        private Paint mPaint;

        @Override
        public void draw(Canvas canvas, int sample, int color, int startX, int cy) {
            mPaint.setColor(color);
            // The upper stroke stops one pixel above the baseline and the lower stroke starts on
            // it. Otherwise the proportions and the alpha mask are the same as in the block style.
            canvas.drawLine(startX, cy - sample - sample, startX, cy - 1, mPaint);
            mPaint.setColor(color & 0x88FFFFFF);
            canvas.drawLine(startX, cy, startX, cy + sample, mPaint);
        }

        @Override
        public int getSampleSize(Context context) {
            // Half the span in pixels, so bars aim for about two pixels each before the one-dp
            // lower limit applies.
            return (mX1 - mX0) / 2;
        }

        @Override
        public void init(Context context) {

            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setStyle(Paint.Style.FILL);
            // Round caps extend each stroke by half its width at both ends.
            mPaint.setStrokeWidth(mSampleWidth);
            mPaint.setDither(true);                    // set the dither to true
            mPaint.setStrokeJoin(Paint.Join.ROUND);    // set the join to round
            mPaint.setStrokeCap(Paint.Cap.ROUND);      // set the paint cap to round too
            mPaint.setPathEffect(new CornerPathEffect(mSampleWidth / 2));   // set the path effect when they join.
        }
    }
}
