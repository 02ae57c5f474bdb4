package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Google Play services' DataApi (play-services-wearable): an in-process data layer.
 * Phone and watch run in one process here, so a process-wide store of data items is the layer
 * between them. putDataItem stores the item by path (assets read in) and, when its data changed,
 * hands a TYPE_CHANGED DataEvent to every DataListener added with addListener (on the main thread)
 * and to every service of the app that declares the action
 * com.google.android.gms.wearable.DATA_CHANGED for the item's wear:// URI (a
 * WearableListenerService, started with startService).
 */
public class DataApi {
    private static final Map<String, DataItem> items = new HashMap<>();
    private static final List<DataListener> listeners = new CopyOnWriteArrayList<>();
    private static final Map<String, List<DataEvent>> pending = new HashMap<>();

    DataApi() {
    }

    public PendingResult<Status> addListener(GoogleApiClient client, DataListener listener) {
        listeners.add(listener);
        return new PendingResult<>(new Status(0));
    }

    public PendingResult<Status> removeListener(GoogleApiClient client, DataListener listener) {
        listeners.remove(listener);
        return new PendingResult<>(new Status(0));
    }

    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        DataItem item = new DataItem(request.uri, request.dataMap);
        try {
            for (Object value : item.dataMap.values()) {
                if (value instanceof Asset) {
                    ((Asset) value).load();
                }
            }
        } catch (IOException e) {
            return new PendingResult<>(new DataItemResult(new Status(8), null));
        }
        DataItem old;
        synchronized (items) {
            old = items.put(item.getUri().getPath(), item);
        }
        // as in the real data layer, an item put again with the same data is no change
        if (old == null || !old.dataMap.equals(item.dataMap)) {
            deliver(client.getContext(), new DataEvent(DataEvent.TYPE_CHANGED, item));
        }
        return new PendingResult<>(new DataItemResult(new Status(0), item));
    }

    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
        return new PendingResult<>(new GetFdForAssetResult(asset.data));
    }

    private static void deliver(Context context, final DataEvent event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (DataListener listener : listeners) {
                    listener.onDataChanged(new DataEventBuffer(Collections.singletonList(event)));
                }
            }
        });
        Intent intent = new Intent("com.google.android.gms.wearable.DATA_CHANGED", event.getDataItem().getUri())
                .setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
            synchronized (pending) {
                List<DataEvent> events = pending.get(info.serviceInfo.name);
                if (events == null) {
                    pending.put(info.serviceInfo.name, events = new ArrayList<>());
                }
                events.add(event);
            }
            context.startService(new Intent(intent).setClassName(context, info.serviceInfo.name));
        }
    }

    /** The events waiting for the listener service of that class name, taken off the queue. */
    static List<DataEvent> takePending(String serviceName) {
        synchronized (pending) {
            List<DataEvent> events = pending.remove(serviceName);
            return events == null ? new ArrayList<DataEvent>() : events;
        }
    }

    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public static class DataItemResult implements Result {
        private final Status status;
        private final DataItem dataItem;

        DataItemResult(Status status, DataItem dataItem) {
            this.status = status;
            this.dataItem = dataItem;
        }

        public DataItem getDataItem() {
            return dataItem;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    public static class GetFdForAssetResult implements Result {
        private final byte[] data;

        GetFdForAssetResult(byte[] data) {
            this.data = data;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(data);
        }

        @Override
        public Status getStatus() {
            return new Status(0);
        }
    }
}
