package com.mivavan.soundrecorder.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The watch app's start: boots it from its own manifest (src/main/wear, see WatchRunner) on the
 * Robolectric host as a round watch, opens its launcher screen, lets it run -Dseconds=2, then
 * takes the -Dsteps, prints the texts the screen shows and saves a picture of it to
 * -Dpng=target/watch.png. The microphone plays -Dwav (silence without it). Steps as PhoneStart's,
 * and swipe-left, swipe-right, swipe-up, swipe-down: a finger drags across the screen that way.
 */
@RunWith(WatchRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = WearStart.ROUND_WATCH)
public class WearStart {
    /** A round watch of 454 by 454 pixels. */
    public static final String ROUND_WATCH = "w227dp-h227dp-round-watch-xhdpi";

    /** Boots the watch side: as a phone's (Device.boot), with Google Play services installed, as on a watch. */
    public static void boot(File wav) throws Exception {
        Device.boot(wav);
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
    }

    @Test
    public void start() throws Exception {
        String wav = System.getProperty("wav");
        boot(wav == null || wav.isEmpty() ? null : new File(wav));
        Application app = RuntimeEnvironment.getApplication();
        Device.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        Device.run(1000L * Integer.getInteger("seconds", 2));

        for (String step : System.getProperty("steps", "").split(",")) {
            if (step.trim().startsWith("swipe-")) {
                swipe(step.trim().substring(6));
                PhoneStart.settle(500);
            } else {
                PhoneStart.step(step.trim());
            }
        }

        View screen = Device.top().getWindow().getDecorView();
        System.out.println("== " + Device.top().getClass().getName());
        PhoneStart.print(screen);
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
