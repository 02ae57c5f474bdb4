/*
 * Delivers app events and keeps services, notifications and home-screen widgets in step with them.
 * post first hands the event to EventBus subscribers. A recording-pause event that nobody is
 * listening for instead makes the record service save its state and release. Then, whether or not
 * delivery happened, post refreshes the widgets and asks the playback or record service to update
 * its notification, depending on the event type and on whether the app is in the foreground.
 */
package com.mivavan.soundrecorder.util;

import android.content.Context;
import android.content.Intent;

import com.mivavan.soundrecorder.Constant;
import com.mivavan.soundrecorder.Foreground;
import com.mivavan.soundrecorder.Settings;
import com.mivavan.soundrecorder.core.playback.PhonePlaybackService;
import com.mivavan.soundrecorder.core.playback.Playback;
import com.mivavan.soundrecorder.core.playback.PlaybackService;
import com.mivavan.soundrecorder.core.recorder.PhoneRecordService;
import com.mivavan.soundrecorder.core.recorder.PhoneRecorder;
import com.mivavan.soundrecorder.core.recorder.RecordService;
import com.mivavan.soundrecorder.core.recorder.Recorder;
import com.mivavan.soundrecorder.widget.RecordWidget_11;
import com.mivavan.soundrecorder.widget.RecordWidget_31_circle;
import com.mivavan.soundrecorder.widget.RecordWidget_31_rec;
import com.mivavan.soundrecorder.widget.RecordWidget_33;

import org.greenrobot.eventbus.EventBus;

public class PhoneEventBusUtil extends EventBusUtil implements Constant {

	/**
	 * Every widget provider that updateWidget broadcasts to; a new widget class has to be listed
	 * here to receive updates.
	 */
	final static Class[] widgets = new Class[]{RecordWidget_11.class,
			RecordWidget_31_circle.class, RecordWidget_31_rec.class,
			RecordWidget_33.class};

	@Override
	public void post(Object bus, Context context) {
		// Only events whose class has a subscriber are posted; the pause fallback runs just when
		// no subscriber exists.
		if (EventBus.getDefault().hasSubscriberForEvent(bus.getClass())) {
			EventBus.getDefault().post(bus);
		} else if (bus instanceof RecordService.Bus) {
			if (((RecordService.Bus) bus).action
					.equals("ACTION_RECORD_PAUSE")) {
				PhoneRecordService.start(context,
						"ACTION_SAVE_STATE_AND_RELEASE");
			}
		}

		// Calibration runs skip widget updates entirely, as do devices with no widget placed.
		if (!PhoneRecorder.getInstance(context).isCalibrateMode()) {
			// update widget
			if (Settings.Widget.getWidgetCount(context) > 0) {
				// In the foreground only save and discard refresh the widgets. In the background
				// every record, timer and sound event does, so the widgets follow live state while
				// the app is not shown.
				if (Foreground.get().isForeground()) {
					if (bus instanceof RecordService.Bus) {
						if ("ACTION_RECORD_SAVE"
								.equals(((RecordService.Bus) bus).action)
								|| "ACTION_RECORD_DISCARD"
										.equals(((RecordService.Bus) bus).action)) {
							updateWidget(context);
						}
					}
				} else {
					if (bus instanceof RecordService.Bus
							|| bus instanceof Recorder.Timer
							|| bus instanceof Recorder.Sound) {
						updateWidget(context);
					}
				}

			}
		}

		if (bus instanceof PlaybackService.Bus) {
			// The notification is refreshed for every playback event while playback is not idle; a
			// completion event also starts the service with the complete action.
			if (!Playback.getInstance(context).isIdle())
				PhonePlaybackService.start(context,
						"ACTION_PLAYBACK_UPDATE_NOTIFICATION", null);

			if ("ACTION_PLAYBACK_COMPLETE"
					.equals(((PlaybackService.Bus) bus).action)) {
				PhonePlaybackService.start(context,
						"ACTION_PLAYBACK_COMPLETE", null);
			}
		} else if (bus instanceof Recorder.Timer) {
			// Each timer event refreshes the recording notification.
			PhoneRecordService.start(context,
					"ACTION_RECORD_UPDATE_NOTIFICATION");
		}
	}

	private static void updateWidget(Context context) {
		for (Class claz : widgets) {
			// An explicit intent per widget class delivers the update action straight to each
			// provider.
			Intent i = new Intent(context, claz);
			i.setAction("ACTION_RECORD_UPDATE_WIDGET");
			context.sendBroadcast(i);
		}
	}
}
