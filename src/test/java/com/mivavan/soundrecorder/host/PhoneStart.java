package com.mivavan.soundrecorder.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.hootapps.soundrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The phone app's start: boots it from its manifest on the Robolectric host, opens the launcher
 * screen, grants the permissions as a tap on the grant button would (not with
 * -Dpermissions=missing), lets it run -Dseconds=2, then takes the -Dsteps, prints the texts the
 * screen shows and saves a picture of it to -Dpng=target/phone.png. The microphone plays -Dwav
 * (silence without it). Steps, comma-separated: a view id name, or the text or description a view
 * shows, taps that view as a finger would (in the dialog on top, else in the screen on top;
 * name#n the n-th such view), name=text types text into it, a number waits that many seconds,
 * back presses the back key (a dialog or an action mode on top takes it first). The screen is
 * drawn as a phone refreshes it, so the drawer slides.
 * battery=percent, storage=free bytes and notification=title do what the phone does (Device);
 * -Daction with -Dextra.NAME=value opens the app as another app does instead (OtherApp).
 * offline takes the network away, online gives it back (Device.network).
 * -Dscreen=class opens that screen instead, as `am start -n` does; -Dwidget=provider places that
 * widget on the home screen instead, and the steps tap its buttons.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class PhoneStart {
    /** The home screen's window with the widget that -Dwidget placed, or null. */
    private static View home;

    @Test
    public void start() throws Exception {
        String wav = System.getProperty("wav");
        Device.boot(wav == null || wav.isEmpty() ? null : new File(wav));
        Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty("screen") != null || System.getProperty("widget") != null) {
            outside(app);
            return;
        }
        // or as another app opens it (-Daction, -Dextra.NAME=value)
        Intent asked = OtherApp.intent();
        Activity activity = Device.launch(asked != null ? asked : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        Device.run();

        if (!"missing".equals(System.getProperty("permissions"))) {
            activity.findViewById(R.id.grant_btn).performClick();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                // the system's permission screen covers the app's screen while it asks
                Device.over(() -> activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results));
                Device.opened.clear();
            }
        }
        Device.run(1000L * Integer.getInteger("seconds", 2));
        show(asked, activity);
    }

    /**
     * -Dscreen=class opens that screen of the app as `am start -n` does; -Dwidget=provider places
     * that widget on the home screen instead (HomeScreen). The app ran before: its permissions are
     * granted.
     */
    private static void outside(Application app) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (System.getProperty("screen") != null) {
            Device.launch(new Intent().setClassName(app, System.getProperty("screen")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
        } else {
            home = HomeScreen.place(System.getProperty("widget"));
        }
        Device.run(1000L * Integer.getInteger("seconds", 2));
        show(null, null);
    }

    /**
     * Takes the -Dsteps, prints what the app handed back to the other app that asked (-Daction), the
     * notifications and the texts of the window on top, and saves a picture of it.
     */
    private static void show(Intent asked, Activity activity) throws Exception {
        for (String step : System.getProperty("steps", "").split(",")) {
            step(step.trim());
        }

        // what the app handed back to the other app, and the notifications it shows
        if (asked != null) {
            OtherApp.result(activity);
        }
        for (StatusBarNotification shown : RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications()) {
            Bundle notice = shown.getNotification().extras;
            System.out.println("== notification " + notice.getCharSequence(Notification.EXTRA_TITLE) + ": " + notice.getCharSequence(Notification.EXTRA_TEXT));
        }
        if (top() == null) {
            System.out.println("== no screen of the app is open");
            return;
        }

        Dialog dialog = dialog();
        View screen = dialog != null ? dialog.getWindow().getDecorView() : top();
        System.out.println("== " + (Device.top() == null ? "home screen" : Device.top().getClass().getName()) + (screen == top() ? "" : " + dialog"));
        print(screen);
        for (Intent external : Device.opened) {
            System.out.println("== opened " + external);
        }
        picture(screen, "target/phone.png");
    }

    /** Saves a picture of the screen to -Dpng, or else to that file. */
    static void picture(View screen, String png) throws Exception {
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File(System.getProperty("png", png));
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + file.getAbsolutePath());
    }

    static void step(String step) throws InterruptedException {
        if (step.isEmpty()) {
            return;
        }
        if (step.matches("[0-9.]+")) {
            settle(Math.round(Double.parseDouble(step) * 1000));
            return;
        }
        // what the phone does: battery=percent, storage=free bytes, notification=title taps it
        String[] phone = step.split("=", 2);
        if (phone[0].matches("battery|storage|notification")) {
            if (phone[0].equals("battery")) {
                Device.battery(Integer.parseInt(phone[1]));
            } else if (phone[0].equals("storage")) {
                Device.storage(Long.parseLong(phone[1]));
            } else {
                Device.tapNotification(phone[1]);
            }
            settle(300);
            return;
        }
        if (step.equals("back")) {
            // the back key, through the window on top, so that a dialog or an action mode takes it first
            Dialog dialog = dialog();
            View window = dialog != null ? dialog.getWindow().getDecorView() : Device.top().getWindow().getDecorView();
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (step.equals("offline") || step.equals("online")) {
            Device.network(step.equals("online"));
        } else {
            String[] parts = step.split("=", 2);
            View view = find(parts[0]);
            if (view == null) {
                throw new IllegalArgumentException("No view " + parts[0] + " on " + Device.top());
            }
            if (parts.length == 2) {
                ((TextView) view).setText(parts[1]);
            } else {
                tap(view);
            }
        }
        settle(300);
    }

    /**
     * Runs the device for a while as a phone's screen refreshes: each frame draws the screen on
     * top, so scrolls such as the drawer's slide move on, and the clock moves on with it.
     */
    static void settle(long millis) throws InterruptedException {
        // frames wait for that clock: a running animation (a countdown ring) does not move it on by itself
        ShadowChoreographer.setPaused(true);
        View screen = top();
        Bitmap frame = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        long start = System.currentTimeMillis();
        for (long time = 0, now; time < millis; time = now) {
            Device.run(20);
            if (top() == null) {
                break; // the app's last screen has closed (a result handed back)
            }
            top().draw(new Canvas(frame));
            // the clock keeps the microphone's time
            now = System.currentTimeMillis() - start;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - time));
        }
        Device.run();
    }

    /**
     * The n-th shown view (name#n, from 1; the first without #n) that a tap reaches and that has
     * this id name, text or description: in the dialog on top, else in the screen on top.
     */
    private static View find(String name) {
        String[] parts = name.split("#", 2);
        int n = parts.length == 2 ? Integer.parseInt(parts[1]) : 1;
        Application app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(parts[0], "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(parts[0], "id", "android");
        }
        List<View> found = new ArrayList<>();
        Dialog dialog = dialog();
        if (dialog != null) {
            collect(dialog.getWindow().getDecorView(), id, parts[0], found);
        }
        if (found.size() < n) {
            found.clear();
            collect(top(), id, parts[0], found);
        }
        return found.size() < n ? null : found.get(n - 1);
    }

    /** The window on top: the screen on top, else the home screen. */
    private static View top() {
        return Device.top() != null ? Device.top().getWindow().getDecorView() : home;
    }

    /** The dialog on top: the last shown that still shows, or null. */
    static Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private static void collect(View view, int id, String name, List<View> found) {
        if (!view.isShown()) {
            return;
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if ((id != 0 && view.getId() == id || name.equals(String.valueOf(text)) || name.equals(String.valueOf(view.getContentDescription())))
                && target(view) != null) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, name, found);
            }
        }
    }

    /** What a finger on the view taps: the view or the nearest clickable one or list row around it. */
    private static View target(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable() || v.getParent() instanceof AdapterView) {
                return v;
            }
        }
        return null;
    }

    private static void tap(View view) {
        View target = target(view);
        if (target.getParent() instanceof AdapterView && !target.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) target.getParent();
            int position = list.getPositionForView(target);
            list.performItemClick(target, position, list.getItemIdAtPosition(position));
        } else {
            target.performClick();
        }
    }

    /** Prints each text that is shown, in layout order. */
    static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
