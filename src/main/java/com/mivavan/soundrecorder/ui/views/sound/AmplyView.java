/*
 * Base for the level views. It reads the four Amply colours from attributes and feeds low, centre
 * and high into a Color3 gradient. Subclasses get a fill paint and getColor, which colours a
 * position by whether it lies below the current mProgress.
 */
package com.mivavan.soundrecorder.ui.views.sound;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.mivavan.soundrecorder.R;

public abstract class AmplyView extends View implements Soundable {
	protected float mProgress;
	protected int colorNo, colorLow, colorCenter, colorHigh;
	protected Paint mPaint;
	protected Color3 mColorUtil;

	public AmplyView(Context context) {
		super(context);
		init(context, null);
	}

	public AmplyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public AmplyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public AmplyView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		init(context, attrs);
	}

	/**
	 * The comparison is strict: with mProgress 0.3, a level of 0.3 gets colorNo and a level of 0.2
	 * gets a gradient colour.
	 */
	protected int getColor(float level) {
		if (level < mProgress)
			return mColorUtil.getColor(level);
		return colorNo;
	}

	/**
	 * Every constructor calls this, so an override runs inside the View constructor before the
	 * subclass's own field initializers, and any such initializer overwrites what the override
	 * set.
	 */
	protected void init(Context context, AttributeSet attrs) {
		// Load attributes
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.Amply, 0, 0);
		try {
			colorNo = a.getColor(R.styleable.Amply_amplyColorNo, Color.WHITE);
			colorLow = a.getColor(R.styleable.Amply_amplyColorLow, Color.WHITE);
			colorCenter = a.getColor(R.styleable.Amply_amplyColorCenter, Color.WHITE);
			colorHigh = a.getColor(R.styleable.Amply_amplyColorHigh, Color.WHITE);
		} finally {
			a.recycle();
		}

		mColorUtil = new Color3();
		mColorUtil.colorMin = this.colorLow;
		mColorUtil.colorCenter = this.colorCenter;
		mColorUtil.colorMax = this.colorHigh;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL);
	}
}
