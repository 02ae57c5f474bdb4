/*
 * Tests cloud upload through the screens a user touches. The cloud settings switch signs in and
 * out, the upload options are read back through the Drive preferences API, the picker lists
 * recordings not yet in Drive, saved and renamed recordings reach Drive, and work done offline
 * runs when the network returns or the app next starts. Each test resets the singletons, boots the
 * device with a tone input, grants recording and storage permissions, and names a local Drive
 * folder and an account through system properties, which tearDown clears. record taps record and
 * save on the main screen and returns the newest file. uploaded maps a name to its file in the
 * app-named folder inside that local Drive folder, so uploads are checked as plain files.
 */
package com.mivavan.soundrecorder.cloud;

import static com.mivavan.soundrecorder.ui.settings.SettingsTest.fromDrawer;
import static com.mivavan.soundrecorder.ui.settings.SettingsTest.tapRow;
import static com.mivavan.soundrecorder.host.Device.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.SwitchPreference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.FileUploadPreferences;
import com.hootapps.soundrecorder.R;
import com.mivavan.soundrecorder.Settings;
import com.mivavan.soundrecorder.Singletons;
import com.mivavan.soundrecorder.cloud.googleDrive.GoogleDrive;
import com.mivavan.soundrecorder.core.model.AudioManager;
import com.mivavan.soundrecorder.core.recorder.PhoneRecorder;
import com.mivavan.soundrecorder.host.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Cloud upload, driven from the main screen and the cloud settings as a user does: Google's
 * sign-in screen answers with the account that stubs.google.account names, and the Drive folder is
 * the local folder that stubs.google.drive.dir names.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudUploadTest {
    /**
     * The account the sign-in screen answers with; the settings screen must show this exact
     * string.
     */
    private static final String ACCOUNT = "alice@example.com";
    private final Application app = RuntimeEnvironment.getApplication();
    private File drive;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        Device.boot(Device.tone(44100, 10, 8000));
        // Granted up front, so recording and saving run with no permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The property is set before any screen opens, so every Drive access in the test uses this
        // folder.
        drive = new File(app.getCacheDir(), "drive");
        System.setProperty("stubs.google.drive.dir", drive.getPath());
        System.setProperty("stubs.google.account", ACCOUNT);
    }

    @After
    public void tearDown() {
        // Cleared so no later test starts with an account or Drive folder it did not set.
        System.clearProperty("stubs.google.drive.dir");
        System.clearProperty("stubs.google.account");
    }

    /** The app's folder in Drive. */
    private File uploaded(String name) {
        // For example, uploaded("Trip.aac") is the file Trip.aac in the folder named by the
        // app_name string inside the Drive folder.
        return new File(new File(drive, app.getString(R.string.app_name)), name);
    }

    /** Turns the cloud switch (titled On or Off) over. */
    private static SwitchPreference toggleCloud(Activity cloud) {
        // The switch is the list's first row. It is taken before the tap, so callers can check its
        // state afterwards.
        SwitchPreference cloudSwitch = (SwitchPreference) ((ListView) cloud.findViewById(android.R.id.list)).getItemAtPosition(0);
        // The row is found by its current title, On when cloud is enabled and Off otherwise, so
        // each call flips it whichever state it is in.
        tapRow(cloud, Settings.enableCloud(cloud) ? R.string.on : R.string.off);
        Device.run();
        return cloudSwitch;
    }

    /** Records for a second on the main screen and saves; returns the new recording. */
    private File record(Activity main) throws InterruptedException {
        // Taken before recording, so the wait below needs a new entry and not just any.
        int count = AudioManager.getInstance(app).list().size();
        main.findViewById(R.id.pause_record_btn).performClick();
        await(() -> PhoneRecorder.getInstance(app).isApplying());
        Device.run(1000);
        main.findViewById(R.id.save_btn).performClick();
        await(() -> AudioManager.getInstance(app).list().size() > count);
        // Index 0 of the manager's list is taken as the recording just saved, so record returns
        // the newest file.
        return new File(AudioManager.getInstance(app).get(0).getPath());
    }

    /** Renames the first recording on the main screen: the list slides open, its edit item and name dialog. */
    private void rename(Activity main, String name) throws InterruptedException {
        main.findViewById(R.id.handler).performClick();
        // Sixty 16 ms steps move the looper about 960 ms, drawing the window each step, so the
        // list's slide runs and lays out before its select control is tapped.
        Bitmap frame = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            main.getWindow().getDecorView().draw(new Canvas(frame));
        }
        main.findViewById(R.id.select).performClick();
        main.findViewById(R.id.menu_edit).performClick();
        Device.run();
        // The latest dialog is the name dialog that the edit item opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the rename 300 ms to apply.
        Device.run(300);
    }



    /** The names that the upload picker lists, once it has loaded them. */
    private static List<String> picked(Dialog picker) throws InterruptedException {
        RecyclerView list = picker.findViewById(R.id.list);
        // The picker fills its list asynchronously; only rows attached as children are read, once
        // there is at least one.
        await(() -> list.getChildCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return names;
    }

    private Activity launch() throws InterruptedException {
        Activity main = Device.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        // Lets the launched main screen run for 500 ms before the test uses it.
        Device.run(500);
        return main;
    }

    /** The main screen, after cloud upload has been turned on (no recordings: the picker closes itself). */
    private Activity signedIn() throws InterruptedException {
        Activity main = launch();
        Activity cloud = fromDrawer(main, R.id.action_uploader);
        // Turns cloud on; the 500 ms run lets sign-in finish, and back returns to the main screen
        // with cloud enabled.
        toggleCloud(cloud);
        Device.run(500);
        cloud.onBackPressed();
        Device.run(300);
        return main;
    }

    @Test
    public void signInShowsTheAccountAndHandsOnTheUploadOptionsAndAfterASignOutARefusalLeavesCloudOff() throws Exception {
        Activity cloud = fromDrawer(R.id.action_uploader);
        SwitchPreference cloudSwitch = toggleCloud(cloud);
        // Once on, the switch is checked, titled On, and the account is shown beneath it.
        assertTrue(cloudSwitch.isChecked());
        assertEquals(app.getString(R.string.on), cloudSwitch.getTitle().toString());
        assertEquals(ACCOUNT, ((TextView) cloud.findViewById(R.id.tv3)).getText().toString());
        assertTrue(cloud.findViewById(R.id.tv3).isShown());

        tapRow(cloud, R.string.charging_only);
        tapRow(cloud, R.string.wifi_only);
        tapRow(cloud, R.string.roaming);
        // The three taps are read back from Drive's upload preferences through the app's own API
        // client, not from the screen.
        FileUploadPreferences options = Drive.DrivePreferencesApi.getFileUploadPreferences(GoogleDrive.get(app).getGoogleApiClient())
                .await().getFileUploadPreferences();
        assertEquals(257, options.getBatteryUsagePreference());
        assertEquals(2, options.getNetworkTypePreference());
        assertFalse(options.isRoamingAllowed());

        // turned off, it signs out: turned on again, it asks again, and a refusal leaves it off
        toggleCloud(cloud);
        assertFalse(cloudSwitch.isChecked());
        assertFalse(cloud.findViewById(R.id.tv3).isShown());
        // With no account named, the next sign-in is refused.
        System.clearProperty("stubs.google.account");
        toggleCloud(cloud);
        // After the refusal, both the stored setting and the switch are off.
        assertFalse(Settings.enableCloud(app));
        assertFalse(cloudSwitch.isChecked());
    }

    @Test
    public void thePickerListsWhatDriveDoesNotHoldAndUploadsThePicked() throws Exception {
        Activity main = launch();
        File first = record(main);
        File second = record(main);
        Activity cloud = fromDrawer(main, R.id.action_uploader);
        // Turning cloud on while recordings exist opens the upload picker.
        toggleCloud(cloud);
        Dialog picker = ShadowDialog.getLatestDialog();
        // The picker lists newest first: the second recording, then the first.
        assertEquals(List.of(second.getName(), first.getName()), picked(picker));
        ((RecyclerView) picker.findViewById(R.id.list)).getChildAt(1).performClick();
        picker.findViewById(R.id.ok_btn).performClick();
        await(() -> uploaded(first.getName()).exists());
        // The Drive copy matches byte for byte, and the unpicked recording was not uploaded.
        assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(uploaded(first.getName()).toPath()));
        assertFalse(uploaded(second.getName()).exists());

        toggleCloud(cloud);
        // Off, then on again, signs in again and reopens the picker, which now lists only what
        // Drive does not hold.
        toggleCloud(cloud);
        picker = ShadowDialog.getLatestDialog();
        assertEquals(List.of(second.getName()), picked(picker));
        // Picks every listed row.
        picker.findViewById(R.id.toggle_all).performClick();
        picker.findViewById(R.id.ok_btn).performClick();
        await(() -> uploaded(second.getName()).exists());
    }

    @Test
    public void aSavedRecordingLandsInDriveAndARenameReachesIt() throws Exception {
        Activity main = signedIn();
        File recording = record(main);
        // Once signed in, a save uploads with no picker.
        await(() -> uploaded(recording.getName()).exists());
        assertArrayEquals(Files.readAllBytes(recording.toPath()), Files.readAllBytes(uploaded(recording.getName()).toPath()));

        rename(main, "Trip");
        // The renamed file appears in Drive as Trip.aac, and the old name is gone.
        await(() -> uploaded("Trip.aac").exists());
        assertFalse(uploaded(recording.getName()).exists());
    }

    @Test
    public void workMadeOfflineRunsWhenTheNetworkComesBackAndAtTheNextStart() throws Exception {
        Activity main = signedIn();
        // Offline before recording and renaming, so both the upload and the rename wait.
        Device.network(false);
        record(main);
        rename(main, "Trip");
        Device.run(1000);
        // After a second offline, nothing has reached Drive.
        assertFalse(uploaded("Trip.aac").exists());
        Device.network(true);
        // Once the network is back, the waiting work runs and the renamed file arrives.
        await(() -> uploaded("Trip.aac").exists());

        // the app's process ends offline, and the network comes back before its next start
        Device.network(false);
        File second = record(main);
        // Drops the singletons and services as a process end would. Receivers registered on the
        // application are unregistered too, because reset leaves them, so none of the old run's
        // receivers sees the network come back.
        Singletons.reset();
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            app.unregisterReceiver(registered.broadcastReceiver);
        }
        Device.network(true);
        // The next start runs with the network back and no earlier receiver left.
        launch();
        // the screen hands the pending work on 2 s after its start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> uploaded(second.getName()).exists());
    }
}
