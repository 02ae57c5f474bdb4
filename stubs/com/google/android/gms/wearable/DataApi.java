package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Google Play services' DataApi (play-services-wearable): the data layer of a paired
 * phone and watch, kept in a folder: the one the Java system property stubs.google.wearable.dir
 * names, else "stubs-google-wearable" under java.io.tmpdir. The phone's app and the watch's app
 * given the same folder, side by side or one after the other, are a pair. A device is a node,
 * "watch" when its configuration's UI mode is a watch's, else "phone"; each item is a file in its
 * node's subfolder (its path URL-encoded) holding the number of its put, its strings, longs and
 * assets.
 * putDataItem stores the item (assets read in) and, when its data changed, hands a TYPE_CHANGED
 * DataEvent for wear://NODE/PATH to every DataListener added with addListener (on the main thread)
 * and to every service of the app that declares the action
 * com.google.android.gms.wearable.DATA_CHANGED for that URI (a WearableListenerService, started
 * with startService). Once the app has used the data layer, the items that the other node puts
 * reach it in the same way, in the order they were put: a thread looks in the folder ten times a
 * second, and each node keeps in NODE.seen how far it has been told, so that the items put while
 * it was not running reach it when it next uses the data layer.
 */
public class DataApi {
    private static final List<DataListener> listeners = new CopyOnWriteArrayList<>();
    private static final Map<String, List<DataEvent>> pending = new HashMap<>();
    /** The app told of the other node's items: the last that used the data layer. */
    private static volatile Context app;
    private static Thread sync;

    DataApi() {
    }

    public PendingResult<Status> addListener(GoogleApiClient client, DataListener listener) {
        join(client);
        listeners.add(listener);
        return new PendingResult<>(new Status(0));
    }

    public PendingResult<Status> removeListener(GoogleApiClient client, DataListener listener) {
        listeners.remove(listener);
        return new PendingResult<>(new Status(0));
    }

    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        join(client);
        String node = node(client.getContext());
        DataItem item = new DataItem(uri(node, request.path), request.dataMap);
        boolean changed;
        try {
            for (Object value : item.dataMap.values()) {
                if (value instanceof Asset) {
                    ((Asset) value).load();
                }
            }
            synchronized (DataApi.class) {
                File file = new File(new File(dir(), node), URLEncoder.encode(request.path, "UTF-8"));
                // as in the real data layer, an item put again with the same data is no change
                changed = !file.exists() || !read(file, true).item.dataMap.equals(item.dataMap);
                if (changed) {
                    write(file, item.dataMap);
                }
            }
        } catch (IOException e) {
            return new PendingResult<>(new DataItemResult(new Status(8), null));
        }
        if (changed) {
            deliver(client.getContext(), new DataEvent(DataEvent.TYPE_CHANGED, item));
        }
        return new PendingResult<>(new DataItemResult(new Status(0), item));
    }

    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
        return new PendingResult<>(new GetFdForAssetResult(asset.data));
    }

    private static File dir() {
        String dir = System.getProperty("stubs.google.wearable.dir",
                new File(System.getProperty("java.io.tmpdir"), "stubs-google-wearable").getPath());
        return new File(dir).getAbsoluteFile();
    }

    private static String node(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_WATCH ? "watch" : "phone";
    }

    private static Uri uri(String node, String path) {
        return new Uri.Builder().scheme("wear").authority(node).path(path).build();
    }

    /** An item's file: the number of its put (one more than its node's last), then its data. */
    private static void write(File file, DataMap dataMap) throws IOException {
        File folder = file.getParentFile();
        folder.mkdirs();
        long number = 0;
        for (File other : items(folder)) {
            number = Math.max(number, read(other, false).number);
        }
        File part = File.createTempFile("put", ".part", folder);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(part))) {
            out.writeLong(number + 1);
            out.writeObject(dataMap.stored());
        }
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static File[] items(File folder) {
        File[] items = folder.listFiles((dir, name) -> name.startsWith("%2F"));
        return items == null ? new File[0] : items;
    }

    /** The item in that file, with its data or only the number of its put. */
    @SuppressWarnings("unchecked")
    private static Stored read(File file, boolean data) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            long number = in.readLong();
            DataItem item = null;
            if (data) {
                item = new DataItem(uri(file.getParentFile().getName(), URLDecoder.decode(file.getName(), "UTF-8")),
                        DataMap.fromStored((Map<String, Object>) in.readObject()));
            }
            return new Stored(number, item);
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    /** Once the app uses the data layer, the other node's items reach it. */
    private static synchronized void join(GoogleApiClient client) {
        if (client == null) {
            return;
        }
        app = client.getContext().getApplicationContext();
        if (sync == null) {
            sync = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            Thread.sleep(100);
                            try {
                                tell(app);
                            } catch (IOException e) {
                                // an item half seen: looked at again next time
                            }
                        }
                    } catch (InterruptedException e) {
                        // the process ends
                    }
                }
            }, "Wearable data layer");
            sync.setDaemon(true);
            sync.start();
        }
    }

    /** Hands the app the items that the other nodes put since it was last told, in their order. */
    private static void tell(final Context context) throws IOException {
        String me = node(context);
        File seenFile = new File(dir(), me + ".seen");
        Properties seen = new Properties();
        if (seenFile.exists()) {
            try (InputStream in = new FileInputStream(seenFile)) {
                seen.load(in);
            }
        }
        File[] nodes = dir().listFiles(File::isDirectory);
        boolean told = false;
        for (File node : nodes == null ? new File[0] : nodes) {
            if (node.getName().equals(me)) {
                continue;
            }
            long last = Long.parseLong(seen.getProperty(node.getName(), "0"));
            TreeMap<Long, DataItem> news = new TreeMap<>();
            for (File file : items(node)) {
                if (read(file, false).number > last) {
                    Stored item = read(file, true);
                    news.put(item.number, item.item);
                }
            }
            for (final DataItem item : news.values()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(context, new DataEvent(DataEvent.TYPE_CHANGED, item));
                    }
                });
            }
            if (!news.isEmpty()) {
                seen.setProperty(node.getName(), String.valueOf(news.lastKey()));
                told = true;
            }
        }
        if (told) {
            try (FileOutputStream out = new FileOutputStream(seenFile)) {
                seen.store(out, null);
            }
        }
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

    private static class Stored {
        final long number;
        final DataItem item;

        Stored(long number, DataItem item) {
            this.number = number;
            this.item = item;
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
