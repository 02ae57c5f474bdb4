/*
 * Receives data-layer changes and rebroadcasts the items on the /wear path inside the app as local
 * broadcasts. Each such item's map becomes an Intent whose action is its TYPE string and whose
 * extras are all of its entries.
 */
package com.mivavan.soundrecorder;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mivavan.soundrecorder.util.LogUtil;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;

public class DataLayerListenerService extends WearableListenerService {

    private void broadcastDataMap(DataMap dataMap) {
        Intent i = new Intent(dataMap.getString("com.hootapps.recordr.TYPE"));
        i.putExtras(dataMap.toBundle());
        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(i);
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        LogUtil.d("onDatachanged");
        for (DataEvent dataEvent : dataEvents) {
            // Only changed items are handled, and deletion events are skipped.
            if (dataEvent.getType() == DataEvent.TYPE_CHANGED) {
                DataItem item = dataEvent.getDataItem();
                LogUtil.d("  %s %s", dataEvent.getType(), item.getUri());
                // compareTo returning 0 means the path equals /wear exactly, so subpaths such as
                // /wear/x fall to the else branch.
                if (item.getUri().getPath().compareTo("/wear") == 0) {
                    broadcastDataMap(DataMapItem.fromDataItem(item).getDataMap());
                } else {
                    LogUtil.enter("Unhandle data");
                }
            }
        }
    }
}
