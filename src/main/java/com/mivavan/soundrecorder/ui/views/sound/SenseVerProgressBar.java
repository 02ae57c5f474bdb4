/*
 * Drives a standard ProgressBar from a sound level and keeps it square by using the smaller
 * measured side for both dimensions.
 */
package com.mivavan.soundrecorder.ui.views.sound;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SenseVerProgressBar extends ProgressBar implements Soundable {

	public SenseVerProgressBar(Context context) {
		super(context);
	}

	public SenseVerProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SenseVerProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int lim = Math.min(getMeasuredWidth(), getMeasuredHeight());
		setMeasuredDimension(lim, lim);
	}

	@Override
	public void setSound(float sound) {
		// Scales the level to the bar's maximum and truncates, so with a maximum of 100 a sound of
		// 0.255 sets progress 25.
		int progress = (int) (sound * getMax());
		setProgress(progress);
	}
}
