/*
 * Tests the main screen that the launcher opens, on a freshly booted device. `launch()` resolves
 * the launcher intent and builds MainActivity through Robolectric's full setup; the tests then
 * inspect its views, notification channels and toolbar menu. The two permissions are granted
 * before `launch()` in some tests and withheld in others. Withheld, the permission panel shows and
 * is driven through its request and result. The last test makes the user pro before launching and
 * checks that a screen built afterwards hides its ad.
 */
package com.mivavan.soundrecorder.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.vending.billing.InAppBillingService;
import com.hootapps.soundrecorder.R;
import com.mivavan.soundrecorder.Singletons;
import com.mivavan.soundrecorder.core.model.ProfileManager;
import com.mivavan.soundrecorder.host.Device;
import com.mivavan.soundrecorder.ui.about.AboutActivity;
import com.mivavan.soundrecorder.ui.views.FileList;
import com.mivavan.soundrecorder.ui.views.Player;
import com.mivavan.soundrecorder.ui.views.amplywave.BackgroundAmplyWave;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        Device.boot(null);
    }

    /**
     * Asserting the component first ties the test to the manifest's launcher entry. Then `setup()`
     * creates, starts and resumes the activity so its views exist.
     */
    private MainActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    public void launcherOpensTheMainScreen() {
        // Granting before launch keeps the permission panel hidden, which this test asserts near
        // its end.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launch();

        assertEquals(app.getString(R.string.app_name), String.valueOf(activity.getSupportActionBar().getTitle()));
        // Running the main looper's queued tasks before the toolbar check lets work the activity
        // posted during setup finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_screen_lock));
        // The first profile button carries the selected profile's name and starts checked.
        RadioButton current = activity.findViewById(R.id.profile_1);
        assertEquals(ProfileManager.get(app).getSelected().name, current.getText().toString());
        assertTrue(current.isChecked());
        assertEquals(app.getString(R.string.settings), ((TextView) activity.findViewById(R.id.action_settings)).getText().toString());
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.recorder));
        assertTrue(activity.findViewById(R.id.file_list) instanceof FileList);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.recorder).getView() instanceof SlidingUpPanelLayout);
        assertTrue(activity.findViewById(R.id.content).getParent() instanceof Player);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("recording"));
        assertNotNull(notifications.getNotificationChannel("playback"));
        assertNotNull(notifications.getNotificationChannel("uploading"));
        assertEquals(View.GONE, activity.findViewById(R.id.permission_panel).getVisibility());
        // Without pro the ad shows; `everyScreenHidesTheAdOnceProIsVerified` checks the opposite.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void aWaveGraphMadeInCodeIsLaidOutAndDrawn() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The wave is built in code with the activity as its context, not inflated. It is measured
        // exactly at 600 by 200, laid out and drawn into a bitmap of that size. The test passes if
        // none of these steps throws and the width comes out as 600.
        BackgroundAmplyWave wave = new BackgroundAmplyWave(launch());
        wave.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        wave.layout(0, 0, 600, 200);
        wave.draw(new Canvas(Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888)));
        assertEquals(600, wave.getWidth());
    }

    @Test
    public void permissionPanelShowsUntilBothPermissionsAreGranted() {
        // No permissions are granted here, so the panel, the lock and both permission rows all
        // show.
        MainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.permission_panel).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lock).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.permission_record_audio).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.permission_write_sd_card).getVisibility());

        activity.findViewById(R.id.grant_btn).performClick();
        // The grant button asks for storage then audio, in that order, under request code 3.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                request.requestedPermissions);

        // Robolectric does not grant permissions because they were requested, so the test grants
        // them and delivers the result itself.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(3, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, activity.findViewById(R.id.permission_panel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lock).getVisibility());
        // Only the first ten characters are compared, so this holds only if the output-file string
        // is nine characters long, followed by the digit 0.
        assertEquals(app.getString(R.string.out_put_file) + "0", ((TextView) activity.findViewById(R.id.file_name_et)).getText().toString().substring(0, 10));
    }

    @Test
    public void everyScreenHidesTheAdOnceProIsVerified() {
        // Marking "buypro" owned before launch lets the main screen verify pro while `Device.run`
        // drains its work. AboutActivity is built afterwards, so it shows whether that verified
        // state reaches other screens.
        InAppBillingService.setOwnedForTest("buypro");
        launch();
        Device.run();

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(View.GONE, about.findViewById(R.id.adView).getVisibility());
    }
}
