/*
 * An image view whose height is always set to its measured width, so it lays out as a square, and
 * whose drawing runs while holding the view's own monitor.
 */
package com.mivavan.soundrecorder.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ThemeImageView extends AppCompatImageView {

    public ThemeImageView(Context context) {
        super(context);
    }

    public ThemeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (this) {
            super.onDraw(canvas);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keep the view square
        int width = getMeasuredWidth();
        // The offered height spec is ignored; for example, a view measured 120 px wide ends up 120
        // by 120.
        setMeasuredDimension(width, width);
    }
}
