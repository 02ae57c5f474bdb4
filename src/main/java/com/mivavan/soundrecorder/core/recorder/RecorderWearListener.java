/*
 * Receives data items from a paired wearable and turns them either into recorder commands or into
 * saved recordings. Items at "/mobile" carry an action, which handleAction checks against
 * PhoneRecorder's current state before passing it to PhoneRecordService. Items at "/transfer"
 * carry an asset, which is copied into the record folder, added to AudioManager, inserted into the
 * database and queued for Drive upload. onRecordStateChanged reduces the recorder's state to a
 * single action and sends it to PhoneRecordService as a foreground-service intent. It skips the
 * send when that action equals PhoneRecordService.lastWearAction.
 */
package com.mivavan.soundrecorder.core.recorder;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.mivavan.soundrecorder.Constant;
import com.mivavan.soundrecorder.cloud.googleDrive.GoogleDriveService;
import com.mivavan.soundrecorder.core.database.PhoneDbHelper;
import com.mivavan.soundrecorder.core.model.Audio;
import com.mivavan.soundrecorder.core.model.AudioManager;
import com.mivavan.soundrecorder.util.FileUtil;
import com.mivavan.soundrecorder.util.LogUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class RecorderWearListener extends WearableListenerService implements Constant, Constant.Wear {

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, so a name such as "../x"
     * that leaves the folder gives false. Appending the separator keeps a sibling such as
     * "/rec2/a" from matching the base "/rec". Any IOException while resolving a path counts as
     * outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns 0 or -1, then closes the output before the
     * input. Any exception is printed, the part written is removed and false is returned.
     */
    private boolean copyInputStreamToFile(InputStream in, File file) {
        try {
            OutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            while((len=in.read(buf))>0) {
                out.write(buf, 0, len);
            }
            out.close();
            in.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
            return false;
        }
    }

    /**
     * Drops actions that do not fit the recorder's current state and passes the rest to
     * PhoneRecordService.start. APPLY is ignored while already applying. SAVE and DISCARD need the
     * recorder to be applying or paused. PAUSE needs it to be applying. A null or unknown action
     * is dropped.
     */
    private void handleAction(String action){
        LogUtil.e("handleAction %s", action);
        if (action == null) {
            return;
        }
        switch (action){
            case "ACTION_RECORD_APPLY":
                if(PhoneRecorder.getInstance(this).isApplying()){
                    return;
                }
                break;
            case "ACTION_RECORD_DISCARD":
            case "ACTION_RECORD_SAVE": {
                if (!PhoneRecorder.getInstance(this).isApplying() && !PhoneRecorder.getInstance(this).isPaused()) {
                    return;
                }
                break;
            }
            case "ACTION_RECORD_PAUSE":{
                if(!PhoneRecorder.getInstance(this).isApplying()){
                    return;
                }
                break;
            }
            case "ACTION_UPDATE_STATE":{
                //need clear caching stat in Recordr
                PhoneRecordService.lastWearAction = null;
                // Because lastWearAction was just cleared, the equality check in
                // onRecordStateChanged cannot match, so the current state is sent again.
                onRecordStateChanged(this);
                return;
            }
            case "ACTION_WEAR_SEND_FILELIST": {
                break;
            }
            default:
                return;
        }
        PhoneRecordService.start(this, action);
    }


    /**
     * An idle recorder maps to STOP_SERVICE. Otherwise demo maps to START, applying to APPLY and
     * paused to PAUSE, tested in that order. A non-idle recorder that matches none of these also
     * keeps STOP_SERVICE.
     */
    public static void onRecordStateChanged(Context context) {
        Recorder recorder = PhoneRecorder.getInstance(context);
        String action = "ACTION_RECORD_STOP_SERVICE";
        if (!recorder.isIdle()) {
            if (recorder.isDemo()) {
                action = "ACTION_RECORD_START";
            } else if (recorder.isApplying()) {
                action = "ACTION_RECORD_APPLY";
            } else if (recorder.isPaused()) {
                action = "ACTION_RECORD_PAUSE";
            }
        }

        // An action equal to PhoneRecordService.lastWearAction is not sent again; this method
        // never sets that field itself.
        if (action.equals(PhoneRecordService.lastWearAction)) {
            return;
        }

        // File name and time stay "" and 0 while the recorder is idle or in demo mode.
        String file = "";
        long time = 0;
        if (!recorder.isIdleOrDemo()){
            file = recorder.getOutputFileName();
            time = recorder.getRecordedTime();
        }

        Intent intent = new Intent(context, PhoneRecordService.class);
        // The intent action gets a "WEAR_" prefix, for example "WEAR_ACTION_RECORD_PAUSE", while
        // the extra holds the bare action.
        intent.setAction("WEAR_" + action);
        intent.putExtra("com.hootapps.recordr.RECORD_ACTION", action);
        intent.putExtra("com.hootapps.recordr.RECORD_FILE_NAME", file);
        intent.putExtra("com.hootapps.recordr.RECORD_TIME", time);
        ContextCompat.startForegroundService(context, intent);
    }

    public static void stop(Context context) {
        Intent stopIntent = new Intent(context, RecorderWearListener.class);
        context.stopService(stopIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.e("RecorderWearListener onCreate()");
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        
        LogUtil.debug(dataEventBuffer);
        
        // Only TYPE_CHANGED events are handled; deleted items are ignored.
        for (DataEvent event : dataEventBuffer) {
            LogUtil.debug(event);
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                DataItem dataItem = event.getDataItem();
                String path = dataItem.getUri().getPath();
                if ("/mobile".equals(path)) {
                    String action = "";
                    DataMap dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();
                    String type = dataMap.getString("com.hootapps.recordr.TYPE");
                    // Any other type skips the item through continue, so handleAction is never
                    // called with the empty default.
                    if ("com.hootapps.recordr.RECORD".equals(type)) {
                        action = dataMap.getString("com.hootapps.recordr.RECORD_ACTION");
                    } else if("com.hootapps.recordr.UPDATE_FILELIST".equals(type)){
                        action = "ACTION_WEAR_SEND_FILELIST";
                    } else {
                        continue;
                    }
                    handleAction(action);
                } else if ("/transfer".equals(path)) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                    String filePath = dataMapItem.getDataMap().getString("EXTRA_FILE_PATH");
                    Asset asset = dataMapItem.getDataMap().getAsset("asset");
                    if (asset == null) {
                        LogUtil.debug("Asset must be non-null");
                    }
                    GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
                    builder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            LogUtil.debug(connectionResult);
                        }
    
                    });
                    builder.addApi(Wearable.API);
                    GoogleApiClient client = builder.build();
                    // Waits up to 30 seconds for the connection. On failure the whole method
                    // returns, so any remaining events in the buffer are not processed.
                    ConnectionResult connectionResult = client.blockingConnect(30L, TimeUnit.SECONDS);
                    if (!connectionResult.isSuccess()) {
                        LogUtil.debug(connectionResult);
                        return;
                    }

                    // filePath comes from the wearable and is resolved relative to the record
                    // folder. The "." base below canonicalises to that folder itself.
                    File file = new File(FileUtil.getRecordFolder(this), filePath);
                    if (!isInsideFolder(new File(FileUtil.getRecordFolder(this), "."), file)) {
                        LogUtil.debug("invalid file path %s", filePath);
                        client.disconnect();
                        continue;
                    }
                    // await() blocks until the asset's descriptor is available; the service's data
                    // callbacks run on a background thread, not the main thread.
                    InputStream assetInputStream = Wearable.DataApi.getFdForAsset(
                            client, asset).await().getInputStream();
                    // After the copy, the file is added to AudioManager at index 0, inserted into
                    // the database, then queued for Drive upload. A copy that fails adds nothing.
                    if (!copyInputStreamToFile(assetInputStream, file)) {
                        client.disconnect();
                        continue;
                    }
                    Audio audio = new Audio(getApplicationContext(), file);
                    AudioManager.getInstance(this).add(audio, 0);
                    PhoneDbHelper.get().audioContract.insert(audio);
                    GoogleDriveService.uploadPending(this);
                    // The client is disconnected on every path after a successful connect,
                    // including both continue branches above.
                    client.disconnect();
                    LogUtil.debug("transfer successfully %s", file.getAbsolutePath());
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.e("RecorderWearListener onDestroy()");
    }
}
