package com.mivavan.soundrecorder.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.media.audiofx.AudioEffect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * What a phone gives the app, on the Robolectric host: a microphone fed from a WAV file, the audio
 * encoders a phone reports, its recording effects, free storage, the store's billing service, and a system that runs the
 * services and opens the screens the app starts.
 * Google's sign-in screen answers the app, and the network can be taken away and given back.
 */
public class Device {
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static final ArrayDeque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private static final ArrayDeque<ShadowActivity.IntentForResult> requests = new ArrayDeque<>();
    private static int startId;
    /** The last screen of another app that the app opened for a result through an IntentSender. */
    private static ShadowActivity.IntentSenderRequest sent;
    /** What the app opened in other apps (a browser, a share target, the store). */
    public static final List<Intent> opened = new ArrayList<>();

    /** Closes the screens and stops the services that are still open, as a process end would. */
    public static void shutdown() {
        while (!activities.isEmpty()) {
            ActivityController<? extends Activity> screen = activities.pop();
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException alreadyClosed) {
                // a screen the test closed itself
            }
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        requests.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Boots the phone side; wav may be null for a silent microphone. */
    public static void boot(File wav) throws IOException {
        opened.clear();
        microphone(wav);
        codecs();
        // the audio effects a phone offers for recording
        ShadowAudioEffect.reset();
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_NS.toString(),
                "c06c8400-8e06-11e0-9cb6-0002a5d5c51b", AudioEffect.EFFECT_PRE_PROCESSING, "Noise Suppression", "AOSP"));
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AEC.toString(),
                "bb392ec0-8d4d-11e0-a896-0002a5d5c51b", AudioEffect.EFFECT_PRE_PROCESSING, "Acoustic Echo Canceler", "AOSP"));
        media();
        // 16 GB free on the phone's storage
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4_194_304, 4_000_000, 4_000_000);
        Application app = RuntimeEnvironment.getApplication();
        InAppBillingService.setOwnedForTest();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()),
                Robolectric.buildService(InAppBillingService.class, bind).create().get().onBind(bind));
        // no Google account is signed in to the app yet
        Auth.GoogleSignInApi.signOut(null);
    }

    /** Writes a WAV file of a 440 Hz tone, 16-bit mono, to the app's cache, for the microphone to play. */
    public static File tone(int rate, int seconds, int amplitude) throws IOException {
        ByteBuffer data = ByteBuffer.allocate(44 + 2 * rate * seconds).order(ByteOrder.LITTLE_ENDIAN);
        data.put("RIFF".getBytes()).putInt(36 + 2 * rate * seconds).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * rate * seconds);
        for (int i = 0; i < rate * seconds; i++) {
            data.putShort((short) Math.round(amplitude * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tone.wav");
        Files.write(wav.toPath(), data.array());
        return wav;
    }

    /**
     * Sets the battery's level (percent, unplugged) as Android's battery service reports it: the
     * sticky ACTION_BATTERY_CHANGED, and ACTION_BATTERY_LOW on falling to 15 % or below,
     * ACTION_BATTERY_OKAY on rising again to 20 % or above.
     */
    public static void battery(int level) {
        Application app = RuntimeEnvironment.getApplication();
        Intent last = app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int before = last == null ? 100 : last.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        if (level <= 15 && before > 15) {
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        } else if (level >= 20 && before < 20) {
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        }
    }

    /** Sets the free storage that the phone reports, in bytes (whole blocks of 4096). */
    public static void storage(long bytes) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4_194_304, (int) (bytes / 4096), (int) (bytes / 4096));
    }

    /**
     * Taps the app's notification whose title is the given text, as in the phone's shade: sends its
     * content intent, and clears it when it cancels itself on a tap.
     */
    public static void tapNotification(String title) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            Notification notification = shown.getNotification();
            if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                try {
                    notification.contentIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
                if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    manager.cancel(shown.getTag(), shown.getId());
                }
                run();
                return;
            }
        }
        throw new IllegalArgumentException("No notification " + title);
    }

    /**
     * The microphone plays the WAV file's 16-bit PCM once, then silence, in real time, at the
     * rate and channels the app asks for; each AudioRecord hears it from its first read on.
     */
    public static void microphone(File wav) throws IOException {
        final short[] pcm;
        final int rate;
        final int channels;
        if (wav == null) {
            pcm = new short[0];
            rate = 44100;
            channels = 1;
        } else {
            ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            int r = 44100;
            int c = 1;
            short[] data = new short[0];
            for (int pos = 12; pos + 8 <= in.limit(); ) {
                String id = new String(in.array(), pos, 4, "US-ASCII");
                int size = in.getInt(pos + 4);
                if (id.equals("fmt ")) {
                    c = in.getShort(pos + 10);
                    r = in.getInt(pos + 12);
                } else if (id.equals("data")) {
                    data = new short[Math.min(size, in.limit() - pos - 8) / 2];
                    ((ByteBuffer) in.position(pos + 8)).asShortBuffer().get(data);
                }
                pos += 8 + size + (size & 1);
            }
            pcm = data;
            rate = r;
            channels = c;
        }
        final Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = new WeakHashMap<>();
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public synchronized ShadowAudioRecord.AudioRecordSource get(final AudioRecord record) {
                return sources.computeIfAbsent(record, key -> new ShadowAudioRecord.AudioRecordSource() {
                    final long start = System.nanoTime();
                    long frames;

                    @Override
                    public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                        int outChannels = record.getChannelCount();
                        int count = size / outChannels;
                        for (int i = 0; i < count; i++, frames++) {
                            long inFrame = frames * rate / record.getSampleRate();
                            for (int c = 0; c < outChannels; c++) {
                                long index = inFrame * channels + Math.min(c, channels - 1);
                                audioData[offset + i * outChannels + c] = index < pcm.length ? pcm[(int) index] : 0;
                            }
                        }
                        long due = start + frames * 1_000_000_000L / record.getSampleRate();
                        long wait = (due - System.nanoTime()) / 1_000_000;
                        if (wait > 0) {
                            try {
                                Thread.sleep(wait);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                        }
                        return count * outChannels;
                    }
                });
            }
        });
    }

    /** The audio encoders of a phone, as its codec list reports them. */
    public static void codecs() {
        ShadowMediaCodecList.reset();
        // buffers as large as a read of the microphone, which the app queues at once
        for (String mime : new String[]{MediaFormat.MIMETYPE_AUDIO_AAC, MediaFormat.MIMETYPE_AUDIO_AMR_NB,
                MediaFormat.MIMETYPE_AUDIO_AMR_WB, MediaFormat.MIMETYPE_AUDIO_FLAC}) {
            ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        }
        encoder("c2.android.aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC,
                "8000,11025,12000,16000,22050,24000,32000,44100,48000", "8000-960000", 6);
        encoder("c2.android.amrnb.encoder", MediaFormat.MIMETYPE_AUDIO_AMR_NB, "8000", "4750-12200", 1);
        encoder("c2.android.amrwb.encoder", MediaFormat.MIMETYPE_AUDIO_AMR_WB, "16000", "6600-23850", 1);
        encoder("c2.android.flac.encoder", MediaFormat.MIMETYPE_AUDIO_FLAC,
                "8000,11025,12000,16000,22050,24000,32000,44100,48000", "1-21000000", 2);
    }

    /**
     * The media framework's player knows each recording's real length, read from the file: a WAV
     * from its header, an AAC file from its ADTS frames (1024 samples each), an MP3 file from its
     * MPEG frames; an AMR or FLAC file from the samples that the host's encoders put in it. Any
     * other file is refused (setDataSource throws).
     */
    public static void media() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                Field name = DataSource.class.getDeclaredField("dataSource");
                name.setAccessible(true);
                byte[] b = Files.readAllBytes(new File(Uri.parse((String) name.get(source)).getPath()).toPath());
                ByteBuffer in = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
                long units = 0; // bytes of samples, or the frames' samples of an AAC or MP3 file
                long perSecond = 0;
                if (b.length > 12 && new String(b, 0, 4, "US-ASCII").equals("RIFF")) {
                    for (int pos = 12, size; pos + 8 <= b.length && (size = in.getInt(pos + 4)) >= 0; pos += 8 + size + (size & 1)) {
                        String id = new String(b, pos, 4, "US-ASCII");
                        if (id.equals("fmt ")) {
                            perSecond = in.getInt(pos + 16);
                        } else if (id.equals("data")) {
                            units = Math.min(size, b.length - pos - 8);
                        }
                    }
                } else if (b.length > 9 && new String(b, 0, 9, "US-ASCII").startsWith("#!AMR")) {
                    perSecond = b[5] == '\n' ? 16000 : 32000; // 16-bit mono at 8 or 16 kHz
                    units = b.length - (b[5] == '\n' ? 6 : 9);
                } else if (b.length > 42 && new String(b, 0, 4, "US-ASCII").equals("fLaC")) {
                    perSecond = ((b[18] & 0xff) << 12 | (b[19] & 0xff) << 4 | (b[20] & 0xff) >> 4) * 2 * (((b[20] >> 1) & 7) + 1);
                    units = b.length - 42;
                } else if (b.length > 4 && (b[0] & 0xff) == 0xff && (b[1] & 0xe6) == 0xe2) {
                    int[][] kbps = {{8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}, {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}};
                    int[][] rates = {{11025, 12000, 8000}, {}, {22050, 24000, 16000}, {44100, 48000, 32000}};
                    for (int pos = 0, v, rate; pos + 4 <= b.length && (b[pos] & 0xff) == 0xff && (b[pos + 1] & 0xe6) == 0xe2; ) {
                        v = (b[pos + 1] >> 3) & 3;
                        rate = rates[v][(b[pos + 2] >> 2) & 3];
                        units += v == 3 ? 1152 : 576;
                        perSecond = rate;
                        pos += (v == 3 ? 144 : 72) * 1000 * kbps[v == 3 ? 1 : 0][((b[pos + 2] >> 4) & 0xf) - 1] / rate + ((b[pos + 2] >> 1) & 1);
                    }
                } else {
                    int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
                    for (int pos = 0, length; pos + 7 <= b.length && (b[pos] & 0xff) == 0xff && (b[pos + 1] & 0xf0) == 0xf0
                            && (length = (b[pos + 3] & 3) << 11 | (b[pos + 4] & 0xff) << 3 | (b[pos + 5] & 0xff) >> 5) >= 7; pos += length) {
                        units += 1024;
                        perSecond = rates[(b[pos + 2] >> 2) & 0xf];
                    }
                }
                return perSecond == 0 ? null : new ShadowMediaPlayer.MediaInfo((int) (units * 1000 / perSecond), 0);
            } catch (Exception e) {
                return null;
            }
        });
    }

    private static void encoder(String name, String mime, String rates, String bitrates, int channels) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        format.setString("sample-rate-ranges", rates);
        format.setString("bitrate-range", bitrates);
        format.setString("max-channel-count", String.valueOf(channels));
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true).build()).build());
    }

    /** Opens a screen of the app as the system does, on top of the others. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent, int requestCode) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        if (resolved == null || !app.getPackageName().equals(resolved.activityInfo.packageName)) {
            return null;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!activities.isEmpty()) {
                activities.pop().pause().stop().destroy();
                requests.pop();
            }
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(resolved.activityInfo.name);
            if (!activities.isEmpty()) {
                activities.peek().pause();
            }
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
            if (!activities.isEmpty()) {
                activities.peek().stop();
            }
            activities.push(screen);
            requests.push(new ShadowActivity.IntentForResult(intent, requestCode));
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A screen of the system over the screen on top: that screen pauses while it shows, then resumes. */
    public static void over(Runnable system) {
        activities.peek().pause();
        system.run();
        activities.peek().resume();
    }

    /** The screen on top, or null when none is open. */
    public static Activity top() {
        return activities.isEmpty() ? null : activities.peek().get();
    }

    /** Opens the screens the top one started and closes the finished ones, handing back results. */
    private static void runActivities() {
        ShadowActivity.IntentForResult first = top() == null ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult() : null;
        if (first != null && launch(first.intent, -1) == null) {
            // a screen that the app opens while none of its screens is open (from a widget, say)
            opened.add(first.intent);
        }
        Activity top;
        while ((top = top()) != null) {
            ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
            if (started != null) {
                if (launch(started.intent, started.requestCode) == null && !signIn(top, started.intent)) {
                    opened.add(started.intent);
                }
            } else if (shadowOf(top).getLastIntentSenderRequest() != null && shadowOf(top).getLastIntentSenderRequest() != sent) {
                // another app's screen (the store's purchase screen), which the user leaves: cancelled
                sent = shadowOf(top).getLastIntentSenderRequest();
                shadowOf(top).callOnActivityResult(sent.requestCode, Activity.RESULT_CANCELED, null);
            } else if (top.isFinishing()) {
                ActivityController<? extends Activity> finished = activities.pop().pause();
                ShadowActivity.IntentForResult request = requests.pop();
                if (!activities.isEmpty()) {
                    if (request.requestCode >= 0) {
                        // as the system routes it: to the screen, or to the fragment of it that asked
                        shadowOf(top()).receiveResult(request.intent, shadowOf(finished.get()).getResultCode(),
                                shadowOf(finished.get()).getResultIntent());
                    }
                    activities.peek().restart().resume();
                }
                finished.stop().destroy();
            } else {
                return;
            }
        }
    }

    /**
     * Lets the main thread run what is due, and runs each service the app started (building it on
     * its first start and destroying it once it stops itself), until nothing is left to do.
     */
    @SuppressWarnings("unchecked")
    public static void run() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                ResolveInfo resolved = app.getPackageManager().resolveService(intent, 0);
                if (resolved == null) {
                    continue;
                }
                try {
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(resolved.serviceInfo.name);
                    ServiceController<? extends Service> service = services.get(type);
                    if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                        services.remove(type).destroy();
                        service = null;
                    }
                    if (service == null) {
                        service = Robolectric.buildService(type, intent).create();
                        services.put(type, service);
                    }
                    service.withIntent(intent).startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            for (Class<?> type : services.keySet().toArray(new Class<?>[0])) {
                if (shadowOf(services.get(type).get()).isStoppedBySelf()) {
                    services.remove(type).destroy();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            runActivities();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /**
     * Google's sign-in screen (Play services), opened for a result: it signs in the account that
     * -Dstubs.google.account names, or is cancelled when none is named. False for other screens.
     */
    private static boolean signIn(Activity top, Intent started) {
        if (!GoogleSignInApi.ACTION_SIGN_IN.equals(started.getAction())) {
            return false;
        }
        String account = System.getProperty("stubs.google.account", "");
        shadowOf(top).receiveResult(started, account.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                account.isEmpty() ? null : new Intent().putExtra(GoogleSignInApi.EXTRA_ACCOUNT, account));
        return true;
    }

    /**
     * Takes the network away or gives Wi-Fi back, and sends the system's sticky connectivity
     * broadcast as Android (7 and later) does: not to receivers that the manifest of an app
     * targeting 24 or later declares for it, only to those registered at run time.
     */
    public static void network(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on ? wifi : null);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on);
        List<String> declared = new ArrayList<>();
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(change, 0)) {
            declared.add(receiver.activityInfo.name);
        }
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            if (declared.contains(registered.broadcastReceiver.getClass().getName())) {
                app.unregisterReceiver(registered.broadcastReceiver);
            }
        }
        app.sendStickyBroadcast(change);
        run();
    }

    /** Runs the device until the condition holds, for 30 s at most, and asserts that it holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            run(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the device for a while of real time, as the app's threads need it. */
    public static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            run();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        run();
    }
}
