/*
 * Narrows GridViewPager's touch interception to mostly horizontal drags, so vertical scrolling
 * reaches the pages' own content.
 */
package com.mivavan.soundrecorder;

import android.content.Context;
import android.support.wearable.view.GridViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class RecordrGridPager extends GridViewPager {
    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // For distances of 10 and 4 this returns true; for 3 and 8 it returns false.
            return Math.abs(distanceX) > Math.abs(distanceY);
        }
    }

    private final GestureDetector gestureDetector;

    public RecordrGridPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Because && short-circuits, the detector sees an event only after the superclass has
        // chosen to intercept it.
        return super.onInterceptTouchEvent(ev) && gestureDetector.onTouchEvent(ev);
    }
}
