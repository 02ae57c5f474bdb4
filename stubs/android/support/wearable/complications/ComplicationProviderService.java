package android.support.wearable.complications;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the Android Wear support library's ComplicationProviderService
 * (com.google.android.support:wearable, which no registry serves). The watch's complication
 * system starts the provider with ACTION_COMPLICATION_UPDATE_REQUEST and the complication ids
 * (EXTRA_IDS): with EXTRA_ACTIVATED (the type a watch face shows, see ComplicationData) each id is
 * activated, with EXTRA_DEACTIVATED deactivated, else updated; an update hands the provider a
 * ComplicationManager that shows the data on the watch face.
 */
public abstract class ComplicationProviderService extends Service {
    public static final String ACTION_COMPLICATION_UPDATE_REQUEST =
            "android.support.wearable.complications.ACTION_COMPLICATION_UPDATE_REQUEST";
    public static final String EXTRA_IDS = "ids";
    public static final String EXTRA_ACTIVATED = "activated";
    static final String EXTRA_DEACTIVATED = "deactivated";

    public abstract void onComplicationUpdate(int complicationId, int type, ComplicationManager manager);

    public void onComplicationActivated(int complicationId, int type, ComplicationManager manager) {
    }

    public void onComplicationDeactivated(int complicationId) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_COMPLICATION_UPDATE_REQUEST.equals(intent.getAction())) {
            ComplicationManager manager = new ComplicationManager();
            for (int id : intent.getIntArrayExtra(EXTRA_IDS)) {
                if (intent.getBooleanExtra(EXTRA_DEACTIVATED, false)) {
                    onComplicationDeactivated(id);
                    ComplicationManager.shown.remove(id);
                    continue;
                }
                int type = intent.getIntExtra(EXTRA_ACTIVATED, 0);
                if (type != 0) {
                    onComplicationActivated(id, type, manager);
                    ComplicationManager.types.put(id, type);
                }
                onComplicationUpdate(id, ComplicationManager.types.getOrDefault(id, ComplicationData.TYPE_ICON), manager);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
