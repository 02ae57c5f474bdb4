/*
 * Drives the settings screen opened from the main screen's drawer and checks that each change
 * reaches the place where the app reads it: the output folder picker, the language, the .nomedia
 * switch, date-time naming, the graph and player switches and the cloud row. Its public static
 * helpers fromDrawer and tapRow are also used by the about and theme tests. fromDrawer launches
 * the main screen and taps a drawer entry, tapRow finds a preference row by title and taps it, and
 * both run the host afterwards.
 */
package com.mivavan.soundrecorder.ui.settings;

import static com.mivavan.soundrecorder.host.Device.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.hootapps.soundrecorder.R;
import com.mivavan.soundrecorder.Settings;
import com.mivavan.soundrecorder.Singletons;
import com.mivavan.soundrecorder.core.model.AudioManager;
import com.mivavan.soundrecorder.core.recorder.AmplitudeUtil;
import com.mivavan.soundrecorder.core.recorder.PhoneRecorder;
import com.mivavan.soundrecorder.host.Device;
import com.mivavan.soundrecorder.ui.MainActivity;
import com.mivavan.soundrecorder.util.FileUtil;
import com.mivavan.soundrecorder.util.LocaleUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        Device.boot(null);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Opens the launcher screen, then the drawer item's screen: the drawer slides open, the item is tapped, it slides shut. */
    public static Activity fromDrawer(int item) {
        Application app = RuntimeEnvironment.getApplication();
        // Launches through the package's launcher intent, as a user starting the app does, then
        // hands the main screen to the overload below.
        Activity main = Device.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        Device.run();
        return fromDrawer(main, item);
    }

    /** Opens the drawer item's screen from this main screen. */
    public static Activity fromDrawer(Activity main, int item) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opening and closing both pass false, so the drawer moves without animation and the new
        // screen can be read from Device.top once the host has run.
        drawer.openDrawer(GravityCompat.START, false);
        main.findViewById(item).performClick();
        drawer.closeDrawer(GravityCompat.START, false);
        Device.run();
        return Device.top();
    }

    /** Taps the preference row with this title. */
    public static void tapRow(Activity screen, int title) {
        ListView list = screen.findViewById(android.R.id.list);
        // Every adapter position is checked against the title string, so a row that is off screen
        // is found too.
        for (int i = 0; i < list.getCount(); i++) {
            if (screen.getString(title).equals(String.valueOf(((Preference) list.getItemAtPosition(i)).getTitle()))) {
                list.performItemClick(null, i, i);
                Device.run();
                return;
            }
        }
        // A missing title fails with its text instead of tapping nothing.
        fail("No row " + screen.getString(title));
    }

    /** The picker's row that shows this name, once it has loaded its folder, or null. */
    private static View row(RecyclerView rows, String name) {
        // Only the rows the RecyclerView has laid out are searched, so this returns null until the
        // folder is loaded and the row is on screen.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.name_tv)).getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void aFolderMadeInThePickerAndChosenTakesTheNextRecording() throws Exception {
        File before = FileUtil.getRecordFolder(app);
        // A Recording0.wav left in the old folder shows that the next name is taken from the new,
        // empty folder, which again gives Recording0.
        new File(before, "Recording0.wav").createNewFile();
        Activity settings = fromDrawer(R.id.action_settings);
        tapRow(settings, R.string.output_folder);
        Dialog picker = ShadowDialog.getLatestDialog();
        // Polls until the picker's title shows the current folder's path before anything is added.
        await(() -> before.getPath().equals(((TextView) picker.findViewById(R.id.title_tv)).getText().toString()));

        picker.findViewById(R.id.add_btn).performClick();
        Device.run();
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.et)).setText("");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(name.isShowing());
        assertEquals(app.getString(R.string.file_name_exists), ShadowToast.getTextOfLatestToast());
        ((EditText) name.findViewById(R.id.et)).setText("Interviews");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A valid name creates the folder at once, inside the folder the picker shows.
        File folder = new File(before, "Interviews");
        assertTrue(folder.isDirectory());

        RecyclerView rows = picker.findViewById(R.id.recycler);
        await(() -> row(rows, "Interviews") != null);
        row(rows, "Interviews").findViewById(R.id.select_btn).performClick();
        // Selecting the new folder closes the picker and stores it as the output directory.
        assertFalse(picker.isShowing());
        assertEquals(folder.getPath(), Settings.getOutputDir(app));
        settings.onBackPressed();
        Device.run(300);
        MainActivity main = (MainActivity) Device.top();
        assertEquals("Recording0\u270d", ((TextView) main.findViewById(R.id.file_name_et)).getText().toString());
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.file_list).findViewById(R.id.recycler)).getChildCount());
        assertEquals(View.GONE, main.findViewById(R.id.content).getVisibility());

        main.findViewById(R.id.pause_record_btn).performClick();
        await(PhoneRecorder.getInstance(app)::isApplying);
        Device.run(1000);
        main.findViewById(R.id.save_btn).performClick();
        // Waits for the AAC file in the new folder and for the audio list to hold it, then checks
        // that it comes first.
        await(() -> new File(folder, "Recording0.aac").isFile() && !AudioManager.getInstance(app).list().isEmpty());
        assertEquals("Recording0.aac", AudioManager.getInstance(app).list().get(0).getName());
    }

    @Test
    public void aChosenLanguageRelaunchesTheAppInIt() {
        Activity settings = fromDrawer(R.id.action_settings);
        tapRow(settings, R.string.language);
        android.app.AlertDialog languages = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        languages.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.run();
        // The positive button of the language dialog opens the translation page, read from the
        // first intent in Device.opened.
        assertEquals(app.getString(R.string.translation_url), String.valueOf(Device.opened.get(0).getData()));

        tapRow(settings, R.string.language);
        languages = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = languages.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Taps every item labelled Deutsch; the loop goes on after a match.
            if ("Deutsch".equals(list.getItemAtPosition(i).toString())) {
                list.performItemClick(null, i, i);
            }
        }
        Device.run();
        assertEquals("de", LocaleUtil.getLangCode(app));
        // The choice stores de, finishes settings and relaunches the main screen in German, where
        // 1500 formats with a decimal comma, starting "1,5".
        assertTrue(settings.isFinishing());
        MainActivity main = (MainActivity) Device.top();
        assertEquals("de", main.getResources().getConfiguration().locale.getLanguage());
        assertTrue(FileUtil.fileSizeToString(main, 1500).startsWith("1,5"));
    }

    @Test
    public void hideFromMediaPlayersWritesAndRemovesNomedia() {
        Activity settings = fromDrawer(R.id.action_settings);
        File nomedia = new File(FileUtil.getRecordFolder(app), ".nomedia");
        // .nomedia exists on the first visit, and each tap of the row removes it or writes it
        // again.
        assertTrue(nomedia.exists());
        tapRow(settings, R.string.hide_from_media_players);
        assertFalse(nomedia.exists());
        tapRow(settings, R.string.hide_from_media_players);
        assertTrue(nomedia.exists());
    }

    @Test
    public void dateTimeNamingNamesTheNextRecordingByTheClock() {
        Activity settings = fromDrawer(R.id.action_settings);
        tapRow(settings, R.string.datetime_filename);
        String name = PhoneRecorder.getInstance(app).getOutputFileName();
        assertTrue(name, name.matches("\\d{8}_\\d{6}"));
        settings.onBackPressed();
        Device.run();
        assertEquals(name + "\u270d", ((TextView) Device.top().findViewById(R.id.file_name_et)).getText().toString());
    }

    @Test
    public void eachSwitchIsReadWhereTheAppReadsItAndTheCloudRowOpensCloudSettings() throws Exception {
        Activity main = Device.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        // as a user does: leaves the screen once its demo runs, so leaving ends it and its thread reads no switch being changed
        await(PhoneRecorder.getInstance(app)::isDemo);
        Activity settings = fromDrawer(main, R.id.action_settings);
        // Each tap of the wave graph row switches the class that AmplitudeUtil.get returns,
        // checked by its simple name.
        assertEquals("Amplitude", AmplitudeUtil.get(app).getClass().getSimpleName());
        tapRow(settings, R.string.wave_graph);
        assertEquals("Decibels", AmplitudeUtil.get(app).getClass().getSimpleName());
        tapRow(settings, R.string.wave_graph);
        assertEquals("Amplitude", AmplitudeUtil.get(app).getClass().getSimpleName());
        tapRow(settings, R.string.sound_graph);
        // One tap each turns the sound graph off and turns the external player and the hidden
        // notification on.
        assertFalse(Settings.enableSoundGraph(app));
        tapRow(settings, R.string.external_player);
        assertTrue(Settings.isExternalPlayer(app));
        tapRow(settings, R.string.hide_recording_notif);
        assertTrue(Settings.isHideRecordingNotification(app));

        tapRow(settings, R.string.cloud);
        // The cloud row opens its own settings screen on top.
        assertTrue(Device.top() instanceof CloudSettingsActivity);
    }
}
