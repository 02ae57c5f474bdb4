/*
 * Fills the whole view with one colour picked from a Color3 gradient by the latest sound level,
 * and redraws on each setSound. The noiseShape attribute controls both drawing and measuring.
 * Shape 0 is a rectangle at the given size, 1 is a square, and 3 is an oval inside a square, so a
 * circle. Shape 2 and any other value draw an oval at the given size.
 */
package com.mivavan.soundrecorder.ui.views.sound;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.mivavan.soundrecorder.R;

public class NoiseColorView extends View implements Soundable {
	private Paint paint;
	private RectF rect;
	private Color3 colorUtil;

	private float sound;
	private int lowColor, centerColor, highColor, shape;

	public NoiseColorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public NoiseColorView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public NoiseColorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs);
	}

	protected void init(Context context, AttributeSet attrs) {
		// Load attributes
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.NoiseColor, 0, 0);
		try {
			// The defaults are blue, yellow and red when these attributes are absent.
			lowColor = a.getColor(R.styleable.NoiseColor_noiseColorLow, Color.BLUE);
			centerColor = a.getColor(R.styleable.NoiseColor_noiseColorCenter, Color.YELLOW);
			highColor = a.getColor(R.styleable.NoiseColor_noiseColorHigh, Color.RED);
			a.getInt(R.styleable.NoiseColor_noiseMin, 0);
			a.getInt(R.styleable.NoiseColor_noiseMax, 100);
			shape = a.getInt(R.styleable.NoiseColor_noiseShape, 0);
		} finally {
			a.recycle();
		}

		colorUtil = new Color3();
		colorUtil.colorMin = lowColor;
		colorUtil.colorCenter = centerColor;
		colorUtil.colorMax = highColor;

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		rect = new RectF();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// For example, a sound of 0.1 gives progress 0.4 in the low-to-centre segment.
		paint.setColor(colorUtil.getColor(sound));
		// The bounds are reset from the canvas size on every draw, so size changes need no extra
		// handling.
		rect.set(0, 0, canvas.getWidth(), canvas.getHeight());
		if (shape == 0 || shape == 1) {
			canvas.drawRect(rect, paint);
		} else {
			canvas.drawOval(rect, paint);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wSpec = MeasureSpec.getSize(widthMeasureSpec);
		int hSpec = MeasureSpec.getSize(heightMeasureSpec);
		// Square shapes take the smaller of the two spec sizes; the mode part of each spec is
		// ignored.
		if (shape == 1 || shape == 3) {
			if (wSpec > hSpec)
				wSpec = hSpec;

			setMeasuredDimension(wSpec, wSpec);
		} else {
			setMeasuredDimension(wSpec, hSpec);
		}
	}

	@Override
	public void setSound(float sound) {
		this.sound = sound;
		invalidate();
	}

}
