/*
 * Circular widget that wires all five buttons, applies the shared layout, and then drives an
 * amplitude meter while recording.
 */
package com.mivavan.soundrecorder.widget;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.hootapps.soundrecorder.R;

public class RecordWidget_31_circle extends RecordWidget {

	@Override
	public RemoteViews buildRemoteViews(Context context) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.record_widget_31_circle);
		remoteViews.setOnClickPendingIntent(R.id.record_btn,
				getRecordIntent(context));
		remoteViews.setOnClickPendingIntent(R.id.pause_btn,
				getPauseIntent(context));
		remoteViews.setOnClickPendingIntent(R.id.delete_btn,
				getDeleteIntent(context));
		remoteViews.setOnClickPendingIntent(R.id.save_btn,
				getSaveIntent(context));
		remoteViews.setOnClickPendingIntent(R.id.app_btn,
				getOpenAppIntent(context));

		RecordData data = updateBaseLayout(context, remoteViews);

		int level = 0;
		if (data.isApplying) {
			// Amplitude is scaled by 150, truncated to an int and capped at 100. For example, 0.5
			// gives 75 and 0.8 gives 120, which is capped to 100.
			level = Math.min(100, (int) (data.normalizeAmplitude * 150));
		}
		// A level of 0 hides the meter. This happens when not applying, and also for tiny
		// amplitudes such as 0.004, which truncates to 0.
		remoteViews.setViewVisibility(R.id.amply, level <= 0 ? View.INVISIBLE
				: View.VISIBLE);
		remoteViews.setInt(R.id.amply, "setProgress", level);
		return remoteViews;
	}

}
