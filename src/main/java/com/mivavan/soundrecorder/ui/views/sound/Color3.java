/*
 * Maps a level to a colour along a two-part linear gradient: min to centre over 0 to 0.25, and
 * centre to max over 0.25 to 1. Alpha, red, green and blue are each interpolated on their own.
 */
package com.mivavan.soundrecorder.ui.views.sound;

import android.content.Context;
import android.graphics.Color;

import com.mivavan.soundrecorder.util.ThemeUtil;
import com.hootapps.soundrecorder.R;

public class Color3 {
	public int colorCenter;
	public int colorMax;
	public int colorMin;
	public int colorDemo;

	public Color3() {
	}

	public Color3(Context context) {
		colorMin = ThemeUtil.getColor(context, R.attr.soundColorLow);
		colorCenter = ThemeUtil.getColor(context, R.attr.soundColorCenter);
		colorMax = ThemeUtil.getColor(context, R.attr.soundColorHigh);
		colorDemo = ThemeUtil.getColor(context, R.attr.soundColorDemo);
	}

	private int color(float fraction, int low, int high) {
		// The cast truncates the blended channel value toward zero.
		return (int) (low + fraction * (high - low));
	}

	private int getColor(float fraction, int low, int high) {
		return Color.argb(color(fraction, Color.alpha(low), Color.alpha(high)), color(fraction,
				Color.red(low), Color.red(high)), color(fraction, Color.green(low),
				Color.green(high)), color(fraction, Color.blue(low), Color.blue(high)));
	}

	public int getColor(float level) {
		float progress = 0;
		int min, max;
		// A level of exactly 0.25 takes the lower branch and returns colorCenter; a level of 0.625
		// gives progress 0.5, halfway between centre and max.
		if (level > 0.25f) {
			progress = (level - 0.25f) / 0.75f;
			min = this.colorCenter;
			max = this.colorMax;
		} else {
			min = this.colorMin;
			max = this.colorCenter;
			progress = level / 0.25f;
		}
		return getColor(progress, min, max);
	}
}
