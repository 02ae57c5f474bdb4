/*
 * Counts down by posting one finish runnable totalTimeMs ahead; startTime is -1 when idle, set by
 * start() and cleared by reset() or finish, and onDraw keeps redrawing the ring only while it is 0
 * or more.
 */
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the Android Wear support library's DelayedConfirmationView
 * (com.google.android.support:wearable, which no registry serves): start() runs a countdown of
 * the total time, drawn as a ring that fills, and then tells the listener onTimerFinished; reset()
 * stops it. A touch on the view tells the listener onTimerSelected.
 */
public class DelayedConfirmationView extends CircledImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long totalTimeMs;
    private long startTime = -1;
    private DelayedConfirmationListener listener;
    private final Runnable finish = new Runnable() {
        @Override
        public void run() {
            startTime = -1;
            invalidate();
            if (listener != null) {
                listener.onTimerFinished(DelayedConfirmationView.this);
            }
        }
    };

    public DelayedConfirmationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setTotalTimeMs(long totalTimeMs) {
        this.totalTimeMs = totalTimeMs;
    }

    public void setListener(DelayedConfirmationListener listener) {
        this.listener = listener;
    }

    public void start() {
        startTime = SystemClock.uptimeMillis();
        removeCallbacks(finish);
        postDelayed(finish, totalTimeMs);
        invalidate();
    }

    public void reset() {
        startTime = -1;
        removeCallbacks(finish);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && listener != null) {
            listener.onTimerSelected(this);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (startTime >= 0 && totalTimeMs > 0) {
            float done = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) totalTimeMs);
            float inset = paint.getStrokeWidth() / 2;
            canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset, -90, 360 * done, false, paint);
            postInvalidateOnAnimation();
        }
    }

    public interface DelayedConfirmationListener {
        void onTimerFinished(View view);

        void onTimerSelected(View view);
    }
}
