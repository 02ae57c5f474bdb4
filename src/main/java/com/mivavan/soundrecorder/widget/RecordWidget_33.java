/*
 * Three-by-three widget that reuses the shared layout but keeps the timer always shown and the
 * meter always present.
 */
package com.mivavan.soundrecorder.widget;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.hootapps.soundrecorder.R;

public class RecordWidget_33 extends RecordWidget {

	@Override
	public RemoteViews buildRemoteViews(Context context) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.record_widget_33);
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
		
		// Overrides the base rule that hides the timer when idle, so the idle text "0:00" stays
		// visible.
		remoteViews.setViewVisibility(R.id.time_tv, View.VISIBLE);
		// No visibility change is made for the meter. It simply drops to 0 outside applying, and
		// while applying it is the amplitude times 150, capped at 100.
		remoteViews.setInt(R.id.amply, "setProgress", data.isApplying ? Math.min(100, (int) (data.normalizeAmplitude * 150)) : 0);
		return remoteViews;
	}

}
