/*
 * Base home-screen widget provider for the recorder. Subclasses supply buildRemoteViews, and a
 * custom update broadcast makes every placed instance of the concrete subclass redraw. Each redraw
 * reads a RecordData snapshot, either from stored preferences or from the live recorder.
 * updateBaseLayout then applies the button and timer state that the layouts share. Button taps
 * become PendingIntents aimed at PhoneRecordService, each carrying an action string.
 */
package com.mivavan.soundrecorder.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.mivavan.soundrecorder.Constant;
import com.mivavan.soundrecorder.Settings;
import com.mivavan.soundrecorder.core.recorder.PhoneRecordService;
import com.mivavan.soundrecorder.core.recorder.PhoneRecorder;
import com.mivavan.soundrecorder.core.recorder.Recorder;
import com.mivavan.soundrecorder.ui.MainActivity;
import com.mivavan.soundrecorder.util.LogUtil;
import com.mivavan.soundrecorder.util.PrefUtils;
import com.mivavan.soundrecorder.util.StringUtil;
import com.hootapps.soundrecorder.R;

public abstract class RecordWidget extends AppWidgetProvider implements
        Constant {

    /**
     * Snapshot of recorder state that a widget needs for one render.
     */
    protected static class RecordData {
        public long recordedTime;
        public boolean isIdle, isApplying;
        public float normalizeAmplitude;

        private RecordData() {
        }

        /**
         * If the status preference is set, status and time come from preferences and amplitude is
         * forced to 0, which hides the level meter. Otherwise all three values come from the
         * recorder. A stored string that is not a Status constant name makes valueOf throw an
         * IllegalArgumentException.
         */
        public static RecordData loadRecordData(Context context) {
            RecordData data = new RecordData();
            Recorder.Status status;

            Recorder recorder = PhoneRecorder.getInstance(context);
            // A stored status takes precedence over the live recorder state
            if (!PrefUtils.isSet(context, R.string.pref_record_status)) {
                status = recorder.getStatus();
                data.recordedTime = recorder.getRecordedTime();
                data.normalizeAmplitude = recorder.getNormalizeAmplitude();

            } else {
                status = Recorder.Status.valueOf((PrefUtils.getString(context,
                        R.string.pref_record_status, recorder
                                .getStatus().name())));
                data.recordedTime = PrefUtils.getLong(context,
                        R.string.pref_record_time, 0L);
                data.normalizeAmplitude = 0;
            }
            // Any status other than idle or applying leaves both flags false.
            data.isIdle = status == Recorder.Status.STATUS_IDLE;
            data.isApplying = status == Recorder.Status.STATUS_APPLYING;

            return data;
        }
    }

    public abstract RemoteViews buildRemoteViews(Context applicationContext);

    protected PendingIntent getDeleteIntent(Context context) {
        Intent i = PhoneRecordService.getIntent(context,
                "ACTION_RECORD_DISCARD");
        // Request codes 1 to 5 are distinct across the five intents, so each button gets its own
        // PendingIntent.
        return PendingIntent.getService(context, 3, i, 0);
    }

    protected PendingIntent getOpenAppIntent(Context context) {
        Intent i = new Intent(context, MainActivity.class);
        return PendingIntent.getActivity(context, 5, i, 0);
    }

    protected PendingIntent getPauseIntent(Context context) {
        Intent i = PhoneRecordService.getIntent(context,
                "ACTION_RECORD_PAUSE");
        return PendingIntent.getService(context, 2, i, 0);
    }

    protected PendingIntent getRecordIntent(Context context) {
        Intent i = PhoneRecordService.getIntent(context,
                "ACTION_RECORD_APPLY");
        return PendingIntent.getService(context, 1, i, 0);
    }

    protected PendingIntent getSaveIntent(Context context) {
        Intent i = PhoneRecordService.getIntent(context,
                "ACTION_RECORD_SAVE");
        return PendingIntent.getService(context, 4, i, 0);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        LogUtil.i("onDeleted %s", getClass().getSimpleName());
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        LogUtil.i("onEnabled %s", getClass().getSimpleName());
        // Keyed by the base class's simple name, under which PhoneRecorder reads it.
        Settings.Widget.setWidgetEnable(context, RecordWidget.class.getSimpleName(), true);
        // Increments the count each time a subclass's first instance is placed, because every
        // widget class gets its own onEnabled.
        Settings.Widget.increaseWidgetCount(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The null check is needed because broadcasts can arrive without an action. Anything other
        // than the update action goes to the normal provider dispatch.
        if (action != null
                && action.equals("ACTION_RECORD_UPDATE_WIDGET")) {
            AppWidgetManager wm = AppWidgetManager.getInstance(context);
            // Uses the runtime class, so an update broadcast redraws only instances of the
            // subclass that received it.
            ComponentName widget = new ComponentName(context, getClass());
            int[] ids = wm.getAppWidgetIds(widget);
            onUpdate(context, wm, ids);
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        // Builds fresh views for each id. An empty array updates nothing.
        for (int widgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(widgetId,
                    buildRemoteViews(context));
        }
    }

    protected RecordData updateBaseLayout(Context context,
            RemoteViews remoteViews) {
        RecordData data = RecordData.loadRecordData(context);
        // Delete and save only make sense while a recording exists, so they are disabled when
        // idle.
        remoteViews.setBoolean(R.id.delete_btn, "setEnabled", !data.isIdle);
        remoteViews.setBoolean(R.id.save_btn, "setEnabled", !data.isIdle);

        // Record and pause swap places, so exactly one of them is visible at a time.
        remoteViews.setViewVisibility(R.id.record_btn, data.isApplying ? View.INVISIBLE
                : View.VISIBLE);
        remoteViews.setViewVisibility(R.id.pause_btn, data.isApplying ? View.VISIBLE
                : View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.time_tv, data.isIdle ? View.INVISIBLE
                : View.VISIBLE);
        // The text is set even when the timer is hidden, so it reads correctly when it next
        // becomes visible.
        remoteViews.setTextViewText(R.id.time_tv, data.isIdle ? "0:00"
                : StringUtil.secondToTimeString(context, data.recordedTime));
        return data;
    }

}
