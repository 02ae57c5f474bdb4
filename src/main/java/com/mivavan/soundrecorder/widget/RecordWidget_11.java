/*
 * Smallest widget, which draws its own state instead of calling updateBaseLayout. It wires only
 * record and save, and while recording the save button takes the place of pause.
 */
package com.mivavan.soundrecorder.widget;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.mivavan.soundrecorder.util.StringUtil;
import com.hootapps.soundrecorder.R;

public class RecordWidget_11 extends RecordWidget {

	@Override
	public RemoteViews buildRemoteViews(Context context) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.record_widget_11);
		remoteViews.setOnClickPendingIntent(R.id.record_btn,
				getRecordIntent(context));
		remoteViews.setOnClickPendingIntent(R.id.save_btn,
				getSaveIntent(context));

		// Tapping the timer also sends the save action.
		remoteViews.setOnClickPendingIntent(R.id.time_tv, getSaveIntent(context));

		RecordData data = RecordData.loadRecordData(context);
		remoteViews
				.setViewVisibility(R.id.record_btn, data.isApplying ? View.INVISIBLE
						: View.VISIBLE);
		// Save is shown only while applying, the reverse of record.
		remoteViews.setViewVisibility(R.id.save_btn, data.isApplying ? View.VISIBLE
				: View.INVISIBLE);
		remoteViews.setViewVisibility(R.id.time_tv, data.isIdle ? View.INVISIBLE
				: View.VISIBLE);
		// The idle text "00:00" differs from the base layout's "0:00", but it is only set while
		// the timer is hidden.
		remoteViews.setTextViewText(R.id.time_tv, data.isIdle ? "00:00"
				: StringUtil.secondToTimeString(context, data.recordedTime));
		return remoteViews;
	}

}
