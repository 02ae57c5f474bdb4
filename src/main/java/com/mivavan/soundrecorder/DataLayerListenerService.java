package com.mivavan.soundrecorder;

import android.content.Intent;

import com.mivavan.soundrecorder.util.Logger;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;

public class DataLayerListenerService extends WearableListenerService {

    private void broadcastDataMap(DataMap dataMap) {
        // The intent action is the TYPE string carried in the data map, and every map entry goes
        // along as an extra.
        Intent i = new Intent(dataMap.getString("com.hootapps.recordr.TYPE"));
        i.putExtras(dataMap.toBundle());
        android.support.v4.b.c.a(this.getApplicationContext()).a(i);
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Logger.debug("onDatachanged");
        for (DataEvent dataEvent : dataEvents) {
            // Only changed items are forwarded; other event types are skipped without logging.
            if (dataEvent.getType() == DataEvent.TYPE_CHANGED) {
                DataItem item = dataEvent.getDataItem();
                Logger.debug("  %s %s", dataEvent.getType(), item.getUri());
                // Only items under the path "/wear" are broadcast; any other path is only logged.
                if (item.getUri().getPath().compareTo("/wear") == 0) {
                    broadcastDataMap(DataMapItem.fromDataItem(item).getDataMap());
                } else {
                    Logger.trace(new Object[]{"Unhandle data"});
                }
            }
        }
    }
}
