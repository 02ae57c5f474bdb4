package com.mivavan.soundrecorder.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hootapps.soundrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The phone app's start: boots it from its manifest on the Robolectric host, opens the launcher
 * screen, grants the permissions as a tap on the grant button would (not with
 * -Dpermissions=missing), lets it run -Dseconds=2, then takes the -Dsteps, prints the texts the
 * screen shows and saves a picture of it to -Dpng=target/phone.png. The microphone plays -Dwav
 * (silence without it). Steps, comma-separated: a view id name taps that view (in the dialog on
 * top, else in the screen on top), id=text types text into it, a number waits that many seconds,
 * back presses back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class PhoneStart {

    @Test
    public void start() throws Exception {
        String wav = System.getProperty("wav");
        Device.boot(wav == null || wav.isEmpty() ? null : new File(wav));
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Device.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        Device.run();

        if (!"missing".equals(System.getProperty("permissions"))) {
            activity.findViewById(R.id.grant_btn).performClick();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                Device.opened.clear();
            }
        }
        Device.run(1000L * Integer.getInteger("seconds", 2));

        for (String step : System.getProperty("steps", "").split(",")) {
            step(step.trim());
        }

        Dialog dialog = ShadowDialog.getLatestDialog();
        View screen = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : Device.top().getWindow().getDecorView();
        System.out.println("== " + Device.top().getClass().getName() + (screen == Device.top().getWindow().getDecorView() ? "" : " + dialog"));
        print(screen);
        for (Intent external : Device.opened) {
            System.out.println("== opened " + external);
        }
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File png = new File(System.getProperty("png", "target/phone.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + png.getAbsolutePath());
    }

    private static void step(String step) throws InterruptedException {
        if (step.isEmpty()) {
            return;
        }
        if (step.matches("[0-9.]+")) {
            Device.run(Math.round(Double.parseDouble(step) * 1000));
            return;
        }
        if (step.equals("back")) {
            Device.top().onBackPressed();
        } else {
            String[] parts = step.split("=", 2);
            View view = find(parts[0]);
            if (view == null) {
                throw new IllegalArgumentException("No view " + parts[0] + " on " + Device.top());
            }
            if (parts.length == 2) {
                ((TextView) view).setText(parts[1]);
            } else {
                view.performClick();
            }
        }
        Device.run(300);
    }

    private static View find(String name) {
        Application app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(name, "id", "android");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view != null ? view : Device.top().findViewById(id);
    }

    /** Prints each text that is shown, in layout order. */
    private static void print(View view) {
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
