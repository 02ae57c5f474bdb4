/*
 * Rec-style widget that wires the same five actions as the circle layout and shows a recording
 * level meter on top of the shared button state.
 */
package com.mivavan.soundrecorder.widget;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.hootapps.soundrecorder.R;

public class RecordWidget_31_rec extends RecordWidget {

	@Override
	public RemoteViews buildRemoteViews(Context context) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.record_widget_31_rec);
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
			// The level is the amplitude times 150, capped at 100. An amplitude of 0.3 gives 45,
			// while anything from about 0.67 upward pins the meter at full.
			level = Math.min(100, (int) (data.normalizeAmplitude * 150));
		}
		// The meter is hidden whenever the computed level is 0 or less. That covers every
		// non-applying state, because level stays 0 there.
		remoteViews.setViewVisibility(R.id.amply, level <= 0 ? View.INVISIBLE
				: View.VISIBLE);
		remoteViews.setInt(R.id.amply, "setProgress", level);
		return remoteViews;
	}

}
