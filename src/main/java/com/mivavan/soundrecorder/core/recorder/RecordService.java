/*
 * Runs a started Android service that moves a recorder through start, apply, pause, resume, save,
 * discard and calibrate actions. onStartCommand receives each command intent on the main thread
 * and handles notification and watch-state work there. It then passes the action string to a
 * ServiceHandler on a background HandlerThread, where the recorder changes happen one at a time
 * and each outcome is posted as a Bus event. Entering the applying state takes a partial wake lock
 * and starts battery listening, and leaving it releases both. Subclasses supply the recorder, the
 * handler, the notification and the low-battery save.
 */
package com.mivavan.soundrecorder.core.recorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;

import com.mivavan.soundrecorder.Constant;
import com.mivavan.soundrecorder.Settings;
import com.mivavan.soundrecorder.core.encoder.BaseEncoder;
import com.mivavan.soundrecorder.core.encoder.EncoderFactory;
import com.mivavan.soundrecorder.util.EventBusUtil;
import com.mivavan.soundrecorder.util.FileUtil;
import com.mivavan.soundrecorder.util.LogUtil;

public abstract class RecordService extends Service implements Constant{

    /**
     * Event object posted on the event bus; action carries the same action strings the service
     * handles, plus ACTION_STOPPING.
     */
    public static class Bus {
        public String action;

        public Bus(String action) {
            this.action = action;
        }
    }
	
	/**
	 * Registration flags that keep each receiver from being registered or unregistered twice; the
	 * register paths read and write them under lock.
	 */
	boolean isRegisteredBatteryChanged = false;
    boolean isRegisterBatteryLevel = false;

    /**
     * Static, so one wake lock is shared by every instance of this service.
     */
    private static PowerManager.WakeLock wakeLock = null;

	/**
	 * Looper of the background HandlerThread; it is set before createServiceHandler runs, so a
	 * subclass can build its handler on it.
	 */
	Looper mServiceLooper;
	private ServiceHandler mServiceHandler;

	
	BroadcastReceiver batteryChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Treats CHARGING and FULL as plugged in; a missing status gives -1 and counts as
			// unplugged.
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			boolean isConnectedCharger = (status == BatteryManager.BATTERY_STATUS_CHARGING||status == BatteryManager.BATTERY_STATUS_FULL);

			if (!isConnectedCharger) {
				// A missing level defaults to 100, so a broadcast without it never triggers the
				// save.
				int levelBatteries = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
				LogUtil.e("Battery level changed %s", levelBatteries);
				// Example: unplugged at level 2 while applying saves the record; at level 3, or
				// when only in demo mode, nothing happens.
				if (levelBatteries <= 2 && getRecorder(context).isApplying()) {

                    LogUtil.i("Save record on low battery");
                    // Listening stops before the save, so later battery broadcasts cannot start a
                    // second save.
                    stopBatteryListener();
                    Settings.Battery.setShowLowBatteryAutoSaveNotify(getBaseContext(), true);
                    saveOnLowBattery();
				}
			}

		}
	};

	/**
	 * Cheaper first stage of battery listening: it only hears the system low and okay broadcasts.
	 */
	BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
			if (Intent.ACTION_BATTERY_LOW.equals(action)) {

				// On low battery it switches to hearing every level change so the 2 percent
				// threshold can be caught.
				registerBatteryChanged();
				unRegisterBatteryLevel();

			} else if (Intent.ACTION_BATTERY_OKAY.equals(action)) {

				// On okay only the per-change receiver is dropped; the low/okay receiver was
				// already removed when low arrived.
				unRegisterBatteryChanged();

			}

		}
	};

	// timing to update apply notification
	protected long notificationTime = 0;
    /**
     * Guards the registration flags and the battery listener setup.
     */
    private final Object lock = new Object();

    protected abstract ServiceHandler createServiceHandler();

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service; binding is not supported.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        // Background priority keeps the thread that runs recorder commands off the UI thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = createServiceHandler();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    /**
     * Wake lock is helps background part can still work when
     * device go sleeping.
     */
    private void acquireWakeLock(){

        // Any failure is only printed, so recording goes on without a wake lock.
        try {

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

            // wake lock
            if (wakeLock == null) {

                // A partial wake lock keeps the CPU running while the screen is off; acquire()
                // without a timeout holds it until releaseWakeLock.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Recordr");
                wakeLock.acquire();

            } else if (!wakeLock.isHeld()){
                // Reuses the existing lock when it was created earlier but is not held now.
                wakeLock.acquire();
            }

            LogUtil.i("acquireWakeLock");

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent does nothing; START_NOT_STICKY below means the system does not restart the
        // service after a kill.
        if (intent != null) {

            // Any non-null command puts the service in the foreground with notification id 100,
            // when it has one (the watch's has none). cancelNotification() cancels that same id.
            if (buildNotification() != null) startForeground(100, buildNotification());

            String action = intent.getAction();
            LogUtil.i("RecordService:onStartCommand %s", action);

            // Actions from the watch side are handled here on the main thread and never reach the
            // handler.
            if (action != null && action.startsWith("WEAR_")) {

                // Example: "WEAR_ACTION_RECORD_STOP_SERVICE" becomes "ACTION_RECORD_STOP_SERVICE",
                // is pushed as state and then stops the service directly.
                action = action.replace("WEAR_", "");

                pushRecordState(action,
                        intent.getStringExtra("com.hootapps.recordr.RECORD_FILE_NAME"),
                        intent.getLongExtra("com.hootapps.recordr.RECORD_TIME", 0));

                // stop service action
                if ("ACTION_RECORD_STOP_SERVICE".equals(action)) {
                    stopService(true);
                }

            } else {

                // Notification refreshes are handled here and are the only phone action not passed
                // to the handler.
                if ("ACTION_RECORD_UPDATE_NOTIFICATION".equals(action)) {

                    checkForUpdatingNotification();

                } else if ("ACTION_UPDATE_STATE".equals(action)){

                    // Pushes the state right away; the action is also passed to the handler below,
                    // which only logs it as unknown.
                    pushRecordState(action,
                            intent.getStringExtra("com.hootapps.recordr.RECORD_FILE_NAME"),
                            intent.getLongExtra("com.hootapps.recordr.RECORD_TIME", 0));

                } else if ("ACTION_RECORD_APPLY".equals(action)) {

                    //update time for notification.
                    notificationTime = System.currentTimeMillis();

                    // show notification
                    if (buildNotification() != null) {
                        // Going foreground on apply is done here and does not wait for the handler
                        // thread.
                        startForeground(100, buildNotification());
                        LogUtil.d("Start foreground");
                    }

                }

                // Message what stays 0, so stopService's hasMessages(0) check sees these queued
                // commands; the extras ride along as data.
                if (!"ACTION_RECORD_UPDATE_NOTIFICATION".equals(action)){
                    Message msg = mServiceHandler.obtainMessage();
                    msg.obj = action;
                    msg.setData(intent.getExtras());
                    mServiceHandler.sendMessage(msg);
                } else if ("ACTION_WEAR_SEND_FILELIST".equals(action)) {
                    sendWearFilelist();
                }
            }
		}
		
		return START_NOT_STICKY;
	}

    protected abstract void pushRecordState(String action, String file, long time);

    /**
     * Refreshes only while the recorder is neither idle, in demo mode, nor calibrating.
     */
    protected void checkForUpdatingNotification(){
        // notify if needed
        if (!getRecorder(getBaseContext()).isIdleOrDemo() && !getRecorder(getApplicationContext()).isCalibrateMode()) {
            updateNotification();
        }
    }

    private void sendWearFilelist() {

    }

	
	/**
	 * Removes the notification with id 100 both as the foreground notification and through
	 * NotificationManager.
	 */
	void cancelNotification(){
        LogUtil.d("cancelNotification");

        stopForeground(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(100);

	}

    /**
     * protected class for implement abstract methods
     */
    protected abstract class ServiceHandler extends Handler{

        /**
         * Context passed to getRecorder and used for settings and events from the handler thread.
         */
        protected Context mContext;

        public ServiceHandler(Looper looper, Context context) {
            super(looper);
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {

        	// msg.obj is always the action string placed there by onStartCommand.
        	String action = (String)msg.obj;
            LogUtil.i("handleMessage %s", action);

            // ---------------------------------------------------------------------------------------
            if ("ACTION_RECORD_START".equals(action)) {

                // START asks for a demo (non-applying) session; APPLY below asks for a real
                // recording.
                startRecord(false);

            } else if ("ACTION_RECORD_APPLY".equals(action)) {

                startRecord(true);

            } else if ("ACTION_RECORD_PAUSE".equals(action)) {

                pauseRecord();

            } else if ("ACTION_RECORD_SAVE".equals(action)) {

                stopRecord(true);

            } else if ("ACTION_RECORD_DISCARD".equals(action)) {

                stopRecord(false);

            } else if ("ACTION_RECORD_START_CALIBRATE".equals(action)) {

                startCalibrate();

            } else if ("ACTION_RECORD_STOP_CALIBRATE".equals(action)) {

                stopCalibrate();

            } else if ("ACTION_RECORD_STOP_SERVICE".equals(action)) {

                stopService(true);

            } else if ("ACTION_SAVE_STATE_AND_RELEASE".equals(action)) {

                // check whether it can restore or not
                BaseEncoder encoder = getRecorder(mContext).getEncoder();
                // Decided by the encoder class name; with no encoder or one that cannot be
                // restored, nothing is saved and the service keeps running.
                if (encoder != null && EncoderFactory.isRestoreAbleEncoder(encoder.getClass().getName())) {

                    LogUtil.e("Save state and release");
                    getRecorder(mContext).getSoundWave().saveStateAndRelease();
                    getRecorder(mContext).saveState();
                    getRecorder(mContext).release();

                    // false keeps the notification and refreshes it for demo mode instead of
                    // leaving the foreground state entirely.
                    stopService(false);
                } else {
                    LogUtil.e("Called save state and release on encoder that cannot be restored-> dun save and release");
                }

            } else if ("ACTION_RECORD_TOGGLE".equals(action)) {

                // A toggle saves an active or paused recording; from any other state it starts in
                // apply mode.
                if (getRecorder(mContext).isApplying() || getRecorder(mContext).isPaused()) {
                    stopRecord(true);
                } else {
                    startRecord(true);
                }

            } else {
                LogUtil.e("Unknown action %s", action);
            }

        }

        protected void stopCalibrate() {

            // ACTION_STOPPING goes out first so listeners know a stop is under way before the
            // recorder is torn down.
            postEvent(new Bus("ACTION_STOPPING"));

            if (getRecorder(mContext) != null && !getRecorder(mContext).isIdle()) {

                // Calibration output is always stopped with save set to true and then released.
                getRecorder(mContext).stop(true);
                getRecorder(mContext).release();
            }

            postEvent(new Bus("ACTION_RECORD_STOP_CALIBRATE"));
            stopService(true);

        }

        protected void startCalibrate() {
            // Calibration may only start from idle, so it never interrupts a recording.
            if (getRecorder(mContext).isIdle()) {

                RecordService.this.cancelNotification();
                // reset(true) prepares the recorder for calibration, unlike reset(false) used by
                // the recording paths.
                getRecorder(mContext).reset(true);

                // start(false) runs it without applying; the event is posted only when start
                // succeeds.
                if (getRecorder(mContext).start(false)) {
                    postEvent(new Bus("ACTION_RECORD_START_CALIBRATE"));
                }

            } else {
                LogUtil.e("Must stop record before starting calibrate");
            }

        }

        protected void stopRecord(boolean save) {

            LogUtil.i("Stop recording");

            // STOPPING and the final SAVE or DISCARD event are posted even when the recorder was
            // already idle.
            postEvent(new Bus("ACTION_STOPPING"));

            if (getRecorder(mContext) != null && !getRecorder(mContext).isIdle()) {

                // save is true for ACTION_RECORD_SAVE and false for ACTION_RECORD_DISCARD.
                getRecorder(mContext).stop(save);
            }

            // Clears the screen lock setting whichever way the recording ended.
            Settings.setScreenLock(mContext,false);

            postEvent(save ? new Bus("ACTION_RECORD_SAVE") : new Bus("ACTION_RECORD_DISCARD"));

            // stop service
            stopService(true);
            RecordService.this.cancelNotification();

        }

        /**
         * Picks one case from the recorder state: idle starts a session, demo with isApply applies
         * it, applying without isApply goes back to demo, and paused resumes whatever isApply is.
         */
        protected void startRecord(boolean isApply) {

            // create file
            if (getRecorder(mContext).isIdle()) {

                // Saved values come from ACTION_SAVE_STATE_AND_RELEASE; when present, the session
                // resumes instead of creating a new file.
                boolean isStartFromSaveState = getRecorder(mContext).hasSavedValues();

                // create file
                if (!isStartFromSaveState) {
                    LogUtil.i("Start new record session, apply %s", isApply);
                    // A new session gets a fresh file from FileUtil before reset and start.
                    String filePath = FileUtil.generateRecordFile(getApplicationContext()).getAbsolutePath();
                    Recorder recorder = getRecorder(mContext);
                    recorder.reset(false);
                    recorder.toFile(filePath);

                } else {
                    LogUtil.i("Start new record session from saved sate, apply %s", isApply);
                    Recorder recorder = getRecorder(mContext);
                    recorder.reset(false);
                    recorder.restoreValues();
                }

                // The status saved with the values is restored only after start succeeds, so start
                // does not overwrite it.
                if (getRecorder(mContext).start(isApply)) {

                    if (isStartFromSaveState) {
                        getRecorder(mContext).restoreStatus();
                    }

                    if (isApply) {
                        getRecorder(mContext).setStatus(Recorder.Status.STATUS_APPLYING);
                        changeToApplyState(true);
                    }

                    postEvent(new Bus(isApply ? "ACTION_RECORD_APPLY" : "ACTION_RECORD_START"));

                } else {
                    // A failed start posts no event and removes any notification shown for it.
                    cancelNotification();
                }

                // Saved values are cleared whether start succeeded or not, so a restore is tried
                // only once.
                getRecorder(mContext).clearSavedValues();

            } else if (getRecorder(mContext).isDemo() && isApply) {

                LogUtil.i("Apply record");

                // With the same config the running demo session simply becomes the recording, and
                // its time is reset.
                if (getRecorder(mContext).isSameConfig()) {
                    // update time
                    getRecorder(mContext).resetTime();
                    getRecorder(mContext).setStatus(Recorder.Status.STATUS_APPLYING);

                } else {

                    // stop current, reset & start
                    String lastOutputFile = getRecorder(mContext).getOutputFile();
                    // With a changed config the session is released and restarted in apply mode on
                    // the same output file.
                    getRecorder(mContext).release();

                    Recorder recorder = getRecorder(mContext);
                    recorder.reset(false);
                    recorder.toFile(lastOutputFile);
                    recorder.start(true);

                }

                // The apply event and the wake lock follow in both branches.
                postEvent(new Bus("ACTION_RECORD_APPLY"));
                changeToApplyState(true);

            } else if (getRecorder(mContext).isApplying() && !isApply) {

                LogUtil.i("UnApply record");

                // Going back to demo keeps the session running and releases the wake lock and
                // battery listeners.
                getRecorder(mContext).setStatus(Recorder.Status.STATUS_DEMO);

                postEvent(new Bus("ACTION_RECORD_START"));
                changeToApplyState(false);

            } else if (getRecorder(mContext).isPaused()) {

                LogUtil.i("Resume record");

                // Resume posts ACTION_RECORD_START rather than APPLY and takes the wake lock
                // again.
                getRecorder(mContext).resume();

                postEvent(new Bus("ACTION_RECORD_START"));
                changeToApplyState(true);

            }
        }

        protected void pauseRecord() {

            // Only an applying recording can pause; pausing in demo or idle does nothing.
            if (getRecorder(mContext)!=null && getRecorder(mContext).isApplying()) {

                LogUtil.i("Pause recording");

                getRecorder(mContext).pause();

                postEvent(new Bus("ACTION_RECORD_PAUSE"));
                // The notification is cancelled before updateNotification posts the refreshed one,
                // so the refresh is not removed afterwards.
                RecordService.this.cancelNotification();
                updateNotification();
                // While paused, the wake lock and battery listening are not needed.
                changeToApplyState(false);
            }
        }

        protected void postEvent(Object event) {
            // Events go through EventBusUtil together with the base context.
            EventBusUtil.get().post(event, getBaseContext());
        }
    }


    /**
     * Keeps the wake lock and battery listening paired: both run only while applying.
     */
    private void changeToApplyState(boolean isApplyState) {
		if (isApplyState) {
            acquireWakeLock();
			startBatteryListener();

		} else {
            releaseWakeLock();
			stopBatteryListener();
		}

	}

    /**
	 * Stop service
	 */
	protected void stopService(boolean isStopForeground) {

        LogUtil.d("stopService");
        // true removes the notification; false keeps it shown after leaving the foreground.
        stopForeground(isStopForeground);

		// A command queued behind this one (a new screen's start) keeps the service, so it does
		// not run on this thread beside the commands of a new instance.
		if (!mServiceHandler.hasMessages(0)) {
			stopSelf();
		}

        // for demo mode
        if (!isStopForeground) {
            // A kept notification is refreshed for the demo state.
            updateNotification();
        }

        // for apply mode
        changeToApplyState(false);

	}


	/**
	 * The recorder is looked up on each call rather than cached here.
	 */
	protected abstract Recorder getRecorder(Context context);

    /**
     * May return null, and then the service does not go foreground.
     */
    protected abstract Notification buildNotification();

    protected abstract void updateNotification();

    /**
     * Called by the battery receiver once the level drops to 2 or below while applying.
     */
    protected abstract void saveOnLowBattery();

    /* ------------------------------------------------------------------------------------ */
    /* ------------------------------------------------------------------------------------ */
    /* ------------------------------------------------------------------------------------ */
    /* ---------------------              WAKE LOCK                -------------------------- */
    /* ------------------------------------------------------------------------------------ */
    /* ------------------------------------------------------------------------------------ */
    /* ------------------------------------------------------------------------------------ */

    private void releaseWakeLock(){

        try {
            // release wake lock if needed
            if (wakeLock != null && wakeLock.isHeld()) {

                LogUtil.i("releaseWakeLock");
                wakeLock.release();
                // Set to null after release, so the next acquire creates a new lock.
                wakeLock = null;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
	}

	/* ------------------------------------------------------------------------------------ */
	/* ------------------------------------------------------------------------------------ */
	/* ------------------------------------------------------------------------------------ */
	/* ---------------------            BATTERY LEVEL              -------------------------- */
	/* ------------------------------------------------------------------------------------ */
	/* ------------------------------------------------------------------------------------ */
	/* ------------------------------------------------------------------------------------ */

	private void startBatteryListener() {

		// Reads the sticky ACTION_BATTERY_CHANGED intent by registering a null receiver, which
		// only returns the current value.
		synchronized (lock) {
			LogUtil.i("startBatteryListener");

			// get battery level
			IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

			// register
			Intent batteryStatus = getBaseContext().registerReceiver(null, iFilter);
			// No sticky intent leaves 100 and picks the low/okay receiver; an intent without a
			// level gives -1, which is below 15.
			int currentBatteryLevel = 100;
			if (batteryStatus != null) {
				currentBatteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			}

			// if less than < 15 -> register battery changed
			if (currentBatteryLevel < 15) {
				// Example: level 10 hears every change at once; level 40 waits for the system low
				// broadcast first.
				registerBatteryChanged();

			} else {
				registerBatteryLevel();

			}
		}
	}

    /**
     * Drops both stages, whichever one is registered.
     */
    private void stopBatteryListener(){
    	unRegisterBatteryChanged();
        unRegisterBatteryLevel();
    }

	private void registerBatteryChanged() {

		// Registration happens once per flag cycle, however often low broadcasts or apply calls
		// arrive.
		synchronized (lock) {
			if (!isRegisteredBatteryChanged) {
				LogUtil.i("registerBatteryChanged");
				IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
				try {
					getBaseContext().registerReceiver(batteryChangedReceiver, iFilter);
				} catch (Throwable t) {
				}
				// The flag is set even when registerReceiver threw.
				isRegisteredBatteryChanged = true;
			}
		}
	}

	private void unRegisterBatteryChanged() {

		synchronized (lock) {
			if (isRegisteredBatteryChanged) {
                LogUtil.i("unregisterBatteryChanged");
				try {
					// unregisterReceiver throws IllegalArgumentException for a receiver that is
					// not registered; it is ignored and the flag is still cleared.
					getBaseContext().unregisterReceiver(batteryChangedReceiver);
				} catch (IllegalArgumentException e) {
					// receiver was not registered
				}
				isRegisteredBatteryChanged = false;
			}
		}
	}


	private void registerBatteryLevel() {
		synchronized (lock) {
			if (!isRegisterBatteryLevel) {
				// One receiver listens for both the low and okay broadcasts.
				IntentFilter batteryLevelFilter = new IntentFilter();
				batteryLevelFilter.addAction(Intent.ACTION_BATTERY_LOW);
				batteryLevelFilter.addAction(Intent.ACTION_BATTERY_OKAY);
				try {
					getBaseContext().registerReceiver(batteryLevelReceiver, batteryLevelFilter);
				} catch (Throwable t) {
				}

				isRegisterBatteryLevel = true;
			}
		}
	}

	/**
	 * Unlike the other three register and unregister methods, this one does not take lock.
	 */
	private void unRegisterBatteryLevel() {
		try {
			if (isRegisterBatteryLevel) {
                LogUtil.i("unregisterBatteryLevel");
				try {
					getBaseContext().unregisterReceiver(batteryLevelReceiver);
				} catch (IllegalArgumentException e) {
					// receiver was not registered
				}
				isRegisterBatteryLevel = false;
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}





}
