/*
 * Draws a circular level meter of twenty arc segments, ten climbing each side from the bottom to
 * the top. Segments are lit from the bottom in gradient colours up to the level set by setSound,
 * and the rest use the base no-sound colour. The view is forced square, and the arc bounds are
 * taken from the first drawn canvas and then kept.
 */
package com.mivavan.soundrecorder.ui.views.sound;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;

import com.hootapps.soundrecorder.R;

public class AmplyCircle extends AmplyView {

	private Arc[] mLeftArcs, mRightArcs;
	private RectF mOval;
	private int mStrokeWidth;

	static class Arc {
		public int start;

		/**
		 * Angles are drawArc degrees, clockwise from three o'clock. The left set starts at 90 and
		 * steps by 18 up to 252, and the right set runs from 72 down to -90. Each arc sweeps 15
		 * degrees, which leaves 3 degree gaps.
		 */
		public Arc(int type, int i) {
			if (type < 0)
				start = 90 + i * 18;
			else
				start = 90 - (i + 1) * 18;
		}
	}

	public AmplyCircle(Context context) {
		super(context);
	}

	public AmplyCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AmplyCircle(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public AmplyCircle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void init(Context context, AttributeSet attrs) {
		super.init(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		mStrokeWidth = getResources().getDimensionPixelSize(
				R.dimen.five_dp);
		mPaint.setStrokeWidth(mStrokeWidth);
		mLeftArcs = new Arc[10];
		for (int i = 0; i < mLeftArcs.length; i++) {
			mLeftArcs[i] = new Arc(-1, i);
		}
		mRightArcs = new Arc[10];
		for (int i = 0; i < mRightArcs.length; i++) {
			mRightArcs[i] = new Arc(1, i);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		// Insetting by the stroke width keeps the whole stroke inside the canvas.
		if (mOval == null)
			mOval = new RectF(mStrokeWidth, mStrokeWidth, w - mStrokeWidth, h - mStrokeWidth);
		for (int i = 0; i < 10; i++) {
			// Pair i is tested at level i/10, so at a progress of 0.35 pairs 0 to 3 are lit and
			// pairs 4 to 9 get colorNo.
			int color = super.getColor(i * 1f / 10f);
			mPaint.setColor(color);
			canvas.drawArc(mOval, mLeftArcs[i].start, 15, false, mPaint);
			canvas.drawArc(mOval, mRightArcs[i].start, 15, false, mPaint);
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wSpec = MeasureSpec.getSize(widthMeasureSpec);
		int hSpec = MeasureSpec.getSize(heightMeasureSpec);
		if (wSpec > hSpec) {
			wSpec = hSpec;
		}
		setMeasuredDimension(wSpec, wSpec);
	}

	@Override
	public void setSound(float sound) {
		mProgress = sound;
		invalidate();
	}

}
