/*
 * Draws a scrolling amplitude strip. setSound stores each sample and its gradient colour in the
 * next slot of a fixed ring buffer, and onDraw paints every slot as a bar centred on midY.
 * onSizeChanged must run first, because it sets the slot count and the vertical geometry; until
 * then setSound drops samples. The slot due to be written next is painted full height in the run
 * colour as a position marker. reset clears both buffers and returns that marker to the left edge.
 */
package com.mivavan.soundrecorder.ui.views.amplywave;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import com.mivavan.soundrecorder.R;
import com.mivavan.soundrecorder.ui.views.sound.AmplyView;

public class ForegroundAmplyWave extends AmplyView {
	// colorNo = no color when sound not reach color
	// mWidth = width of sound line
	private int width, height, midY, size, innerHeight, mRunX = 0,
			mRunColor, mWidth;
	private int[] mAmplyData = null, mColorData = null;

	public ForegroundAmplyWave(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ForegroundAmplyWave(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public ForegroundAmplyWave(Context context) {
		super(context);
		init(context, null);
	}

	private void drawWave(Canvas canvas, int[] amplyData,
			int[] colorData) {
		int padLeft = getPaddingLeft();
		int padTop = getPaddingTop();
		int padBottom = height - getPaddingBottom();
		if (amplyData == null || colorData == null) {
			return;
		}
		int len = colorData.length;
		for (int i = 0; i < len; i++) {
			int k = padLeft + mWidth * i;
			if (i == mRunX) {
				mPaint.setColor(mRunColor);
				canvas.drawRect(k, padTop, k + mWidth, padBottom, mPaint);
			} else {
				mPaint.setColor(colorData[i]);
				// Half the stored height goes on each side of midY, so a 100 px sample spans from
				// midY-50 to midY+50.
				int lenDraw = amplyData[i] / 2;
				canvas.drawRect(k, midY - lenDraw, k + mWidth, midY + lenDraw,
						mPaint);
			}
		}
	}

	@Override
	protected void init(Context context, AttributeSet attrs) {
		super.init(context, attrs);
		// Load attributes
		if (attrs != null) {
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
					R.styleable.Amply, 0, 0);
			try {
				mRunColor = a.getColor(R.styleable.Amply_amplyColorRun, Color.WHITE);
			} finally {
				a.recycle();
			}
		}

		mProgress = 1;
		// Bar width in pixels, used as the write step in setSound and as the divisor for the slot
		// count.
		mWidth = 1;

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawWave(canvas, mAmplyData, mColorData);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		innerHeight = height - getPaddingBottom() - getPaddingTop();
		midY = getPaddingTop() + innerHeight / 2;
		size = (width - getPaddingRight() - getPaddingLeft()) / mWidth;
	}

	public void reset() {
		mAmplyData = null;
		mColorData = null;
		mRunX = 0;
		invalidate();
	}

	@Override
	public void setSound(float sound) {
		if (size == 0) {
			return;
		}
		if (mAmplyData == null) {
			// Buffers are sized once, at the first kept sample; 300 px of inner width gives 300
			// slots.
			mAmplyData = new int[size];
		}
		if (mColorData == null) {
			mColorData = new int[size];
		}
		// With 200 px of inner height, a sound of 0.5 stores a 100 px bar.
		mAmplyData[mRunX] = (int) (innerHeight * sound);
		mColorData[mRunX] = mColorUtil.getColor(sound);

		mRunX = mRunX + mWidth;
		if (mRunX >= mAmplyData.length) {
			mRunX = 0;
		}
		invalidate();
	}
}
