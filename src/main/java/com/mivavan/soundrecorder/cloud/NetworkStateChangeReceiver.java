/*
 * Starts the stored Drive upload and rename work through GoogleDriveService when a broadcast
 * arrives and NetworkUtil reports a network; otherwise the broadcast is ignored.
 */
package com.mivavan.soundrecorder.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivavan.soundrecorder.cloud.googleDrive.GoogleDriveService;
import com.mivavan.soundrecorder.util.NetworkUtil;

public class NetworkStateChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (NetworkUtil.isNetworkAvailable(context)) {
            //execute pending upload and rename requests
            GoogleDriveService.invokePendingRequest(context);
        }
    }
}
