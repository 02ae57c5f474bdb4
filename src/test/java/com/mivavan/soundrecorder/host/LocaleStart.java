package com.mivavan.soundrecorder.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.mivavan.soundrecorder.core.recorder.PhoneRecorder;
import com.mivavan.soundrecorder.core.recorder.Recorder;
import com.mivavan.soundrecorder.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * A Locale (or Tasker) host, the plug-in's caller. As an example (run like the start): it opens the
 * plug-in's edit screen with EDIT_SETTING, where -Dsteps pick the action (as in PhoneStart), takes
 * the bundle and blurb that the screen returns on leaving, then sends FIRE_SETTING with the bundle
 * to the plug-in's receiver -Dfires=2 times, -Dseconds=3 apart, and prints what the recorder did
 * and the recordings. The microphone plays -Dwav.
 */
@RunWith(RobolectricTestRunner.class)
public class LocaleStart {
    public static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    public static final String BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";

    /** Opens the plug-in's edit screen as the host does, with the bundle and blurb saved before (or none). */
    public static Activity edit(Bundle bundle, String blurb) {
        ResolveInfo plugin = plugins(new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING"), false);
        Intent edit = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
                .setClassName(plugin.activityInfo.packageName, plugin.activityInfo.name);
        return Device.launch(bundle == null ? edit : edit.putExtra(BUNDLE, bundle).putExtra(BLURB, blurb), 1);
    }

    /** Leaves the edit screen and returns what it hands the host: null when it kept the setting. */
    public static Intent leave(Activity edit) {
        // the back key ends the screen with its finish(), which Robolectric's onBackPressed passes by
        edit.finish();
        Device.run();
        return shadowOf(edit).getResultCode() == Activity.RESULT_OK ? shadowOf(edit).getResultIntent() : null;
    }

    /** Sends FIRE_SETTING with the bundle to the plug-in's receiver, as the host does when its situation arises. */
    public static void fire(Bundle bundle) {
        ResolveInfo receiver = plugins(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING"), true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setClassName(receiver.activityInfo.packageName, receiver.activityInfo.name).putExtra(BUNDLE, bundle));
        Device.run();
    }

    /** The app's plug-in screen or receiver for the host's action, as the host finds it. */
    private static ResolveInfo plugins(Intent action, boolean receiver) {
        Application app = RuntimeEnvironment.getApplication();
        for (ResolveInfo found : receiver ? app.getPackageManager().queryBroadcastReceivers(action, 0)
                : app.getPackageManager().queryIntentActivities(action, 0)) {
            if (found.activityInfo.packageName.equals(app.getPackageName())) {
                return found;
            }
        }
        throw new IllegalStateException("No plug-in for " + action);
    }

    @Test
    public void start() throws Exception {
        String wav = System.getProperty("wav");
        Device.boot(wav == null || wav.isEmpty() ? null : new File(wav));
        Application app = RuntimeEnvironment.getApplication();
        // the app ran before: its permissions are granted
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = edit(null, null);
        for (String step : System.getProperty("steps", "").split(",")) {
            PhoneStart.step(step.trim());
        }
        Intent result = leave(activity);
        Bundle bundle = result.getBundleExtra(BUNDLE);
        System.out.println("== blurb: " + result.getStringExtra(BLURB) + ", bundle: " + bundle);
        Recorder recorder = PhoneRecorder.getInstance(app);
        for (int i = 1; i <= Integer.getInteger("fires", 2); i++) {
            fire(bundle);
            Device.run(1000L * Integer.getInteger("seconds", 3));
            System.out.println("== fire " + i + ": " + recorder.getStatus() + ", recorded " + recorder.getRecordedTime() + " s");
        }
        System.out.println("== recordings:");
        for (File file : FileUtil.getRecordFolder(app).listFiles(file -> file.isFile() && !file.isHidden())) {
            System.out.println(file.getName() + " " + file.length() + " bytes");
        }
    }
}
