/*
 * Sends recorded audio files to a connected node through the Wearable Data Layer and keeps each
 * file's row in the audio table until its upload succeeds. onHandleIntent either queues one
 * existing file and sends it, or resends every queued row. Both paths meet in transferFiles, which
 * blocks on a GoogleApiClient connection, puts one data item per file and deletes the row when the
 * put reports success. The blocking connect and await calls run on the IntentService worker
 * thread, not the main thread.
 */
package com.mivavan.soundrecorder.core.recorder;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import com.mivavan.soundrecorder.util.LogUtil;
import com.mivavan.soundrecorder.core.database.DbHelper;
import com.mivavan.soundrecorder.core.model.Audio;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class TransferService extends IntentService implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * A new client is built for each non-empty batch in transferFiles and disconnected when the
     * loop ends.
     */
    GoogleApiClient apiClient = null;

    public TransferService() {
        super(TransferService.class.getSimpleName());
    }

    private void transferPendingFiles() {
        // Every row in the audio table is resent, so files left behind by a failed put or a failed
        // connection are retried here.
        transferFiles(DbHelper.get().audioContract.getAll());
    }

    public static void startTransfer(Context context, String filePath) {
        Intent intent = new Intent(context, TransferService.class);
        intent.setAction("ACTION_TRANSFER_FILE");
        intent.putExtra("EXTRA_FILE_PATH", filePath);
        context.startService(intent);
    }

    private void transferFiles(ArrayList<Audio> files) {
        // A null or empty list returns before any client is built, so a pending transfer with
        // nothing queued opens no connection.
        if (files != null && files.size() != 0) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Wearable.API)
                    .build();

            // Waits at most 30 seconds. On failure the method returns, and every file in the batch
            // keeps its row for a later ACTION_TRANSFER_PENDING.
            ConnectionResult result = apiClient.blockingConnect(30, TimeUnit.SECONDS);
            if (!result.isSuccess()) {
                // failed to connect
                LogUtil.enter(result);
                return;
            }

            for (Audio f : files) {
                try {
                    File file = new File(f.getPath());
                    Asset asset = Asset.createFromFd(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
                    PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/transfer");
                    DataMap dataMap = dataMapRequest.getDataMap();
                    dataMap.putAsset("asset", asset);
                    // Only the file name, without its directory, is sent with the asset.
                    dataMap.putString("EXTRA_FILE_PATH", file.getName());
                    PutDataRequest request = dataMapRequest.asPutDataRequest();
                    LogUtil.d("transferring %s", file.getAbsolutePath());
                    // Blocks until the put returns. Only a file whose put succeeded leaves the
                    // transfer store; a failed one stays pending.
                    DataApi.DataItemResult putResult = Wearable.DataApi.putDataItem(apiClient, request).await();
                    LogUtil.d("transfered: %s", putResult.getStatus());

                    if (putResult.getStatus().isSuccess()) DbHelper.get().audioContract.delete(f.id);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            apiClient.disconnect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        LogUtil.enter();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.enter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.enter();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("ACTION_TRANSFER_PENDING".equals(action)) {
                transferPendingFiles();
            } else if ("ACTION_TRANSFER_FILE".equals(action)) {
                String filePath = intent.getStringExtra("EXTRA_FILE_PATH");
                File file = new File(filePath);
                if (file.exists()) {
                    Audio f = new Audio(this, file);
                    // queued in the transfer store until it is sent
                    f.id = DbHelper.get().audioContract.insert(f);
                    ArrayList<Audio> files = new ArrayList<>();
                    files.add(f);
                    transferFiles(files);
                }
            } else {
                LogUtil.debug("Unknown action");
            }
        }
    }

}
