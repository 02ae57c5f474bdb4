package com.mivavan.soundrecorder.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import android.support.wearable.complications.ComplicationProviderService;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.mivavan.soundrecorder.complication.PauseProviderService;
import com.mivavan.soundrecorder.complication.StopProviderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The watch app's start: boots it from its own manifest (src/main/wear, see WatchRunner) on the
 * Robolectric host as a round watch, opens its launcher screen, lets it run -Dseconds=2, then
 * takes the -Dsteps, prints the texts the screen shows and saves a picture of it to
 * -Dpng=target/watch.png. The microphone plays -Dwav (silence without it). Steps as PhoneStart's,
 * and swipe-left, swipe-right, swipe-up, swipe-down: a finger drags across the screen that way;
 * complication-1 (start/pause) and complication-2 (start/stop) tap that complication of the watch
 * face. It then prints what the complications show, what the watch plays and what it sent to the
 * phone.
 */
@RunWith(WatchRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = WearStart.ROUND_WATCH)
public class WearStart {
    /** A round watch of 454 by 454 pixels. */
    public static final String ROUND_WATCH = "w227dp-h227dp-round-watch-xhdpi";
    /** The providers of the watch face's complications 1 (start/pause) and 2 (start/stop). */
    private static final Class<?>[] COMPLICATIONS = {PauseProviderService.class, StopProviderService.class};
    /** What the watch has put in the data layer since it booted, for the phone: each item as it arrived. */
    public static final List<DataItem> toPhone = new CopyOnWriteArrayList<>();
    private static final DataApi.DataListener PHONE = events -> events.forEach(event -> {
        // the watch's own items, not those the phone put (wear://phone/...)
        if ("watch".equals(event.getDataItem().getUri().getHost())) {
            toPhone.add(event.getDataItem());
        }
    });

    /** Boots the watch side: as a phone's (Device.boot), with Google Play services installed, as on a watch. */
    public static void boot(File wav) throws Exception {
        Device.boot(wav);
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        // the user let the app record, and the watch has a speaker
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT, true);
        toPhone.clear();
        Wearable.DataApi.removeListener(null, PHONE);
        Wearable.DataApi.addListener(null, PHONE);
    }

    /** The user puts the app's two complications on the watch face (ids 1 and 2), which shows them. */
    public static void watchFace() {
        Application app = RuntimeEnvironment.getApplication();
        for (int id = 1; id <= COMPLICATIONS.length; id++) {
            app.startService(new Intent(ComplicationProviderService.ACTION_COMPLICATION_UPDATE_REQUEST).setClass(app, COMPLICATIONS[id - 1])
                    .putExtra(ComplicationProviderService.EXTRA_IDS, new int[]{id})
                    .putExtra(ComplicationProviderService.EXTRA_ACTIVATED, ComplicationData.TYPE_ICON));
        }
        Device.run();
    }

    /** The name of the icon that the watch face shows in that complication. */
    public static String complication(int id) {
        Application app = RuntimeEnvironment.getApplication();
        return app.getResources().getResourceEntryName(ComplicationManager.shown.get(id).getIcon().getResId());
    }

    /** A finger taps that complication on the watch face. */
    public static void tapComplication(int id) throws Exception {
        ComplicationManager.shown.get(id).getTapAction().send();
        Device.run();
    }

    @Test
    public void start() throws Exception {
        String wav = System.getProperty("wav");
        boot(wav == null || wav.isEmpty() ? null : new File(wav));
        Application app = RuntimeEnvironment.getApplication();
        Device.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        watchFace();
        // what the watch's speaker plays, in seconds
        final double[] played = {0};
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played[0] += audio.length / (double) format.getFrameSizeInBytes() / format.getSampleRate());
        Device.run(1000L * Integer.getInteger("seconds", 2));

        for (String step : System.getProperty("steps", "").split(",")) {
            if (step.trim().startsWith("swipe-")) {
                swipe(step.trim().substring(6));
                PhoneStart.settle(500);
            } else if (step.trim().startsWith("complication-")) {
                tapComplication(Integer.parseInt(step.trim().substring(13)));
                PhoneStart.settle(500);
            } else {
                PhoneStart.step(step.trim());
            }
        }

        View screen = Device.top().getWindow().getDecorView();
        System.out.println("== " + Device.top().getClass().getName());
        PhoneStart.print(screen);
        System.out.println("== complications: start/pause " + complication(1) + ", start/stop " + complication(2));
        if (played[0] > 0) {
            System.out.printf("== the speaker played %.1f s%n", played[0]);
        }
        for (DataItem item : toPhone) {
            DataMap map = DataMapItem.fromDataItem(item).getDataMap();
            Asset asset = map.getAsset("asset");
            System.out.println("== to the phone: " + item.getUri().getPath() + " " + (asset == null ? map.getString("com.hootapps.recordr.RECORD_ACTION")
                    : map.getString("EXTRA_FILE_PATH") + ", asset of " + Wearable.DataApi.getFdForAsset(null, asset).await().getInputStream().available() + " bytes"));
        }
        PhoneStart.picture(screen, "target/watch.png");
    }

    /**
     * A finger drags across the screen on top from its middle, half its width or height that way
     * (left, right, up or down), in ten moves, and lifts.
     */
    public static void swipe(String direction) {
        Activity top = Device.top();
        View screen = top.getWindow().getDecorView();
        float x = screen.getWidth() / 2f;
        float y = screen.getHeight() / 2f;
        float dx = direction.equals("left") ? -x : direction.equals("right") ? x : 0;
        float dy = direction.equals("up") ? -y : direction.equals("down") ? y : 0;
        long down = SystemClock.uptimeMillis();
        top.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            top.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        top.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}
