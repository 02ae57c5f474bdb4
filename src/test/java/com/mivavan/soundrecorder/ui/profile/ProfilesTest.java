/*
 * Drives the profile screens end to end on a booted host whose microphone is fed a tone: the list
 * opened from the main screen's drawer, the editor with its test recording and menu, the purchase
 * screen that limits non-pro users, and the main screen's recent-profile buttons. Helpers launch
 * the main screen, open drawer entries, tap preference rows and list-dialog items, and record and
 * save a file. Each test checks both the widgets on top and the profiles stored in the database,
 * read through stored(). Most taps are followed by Device.run before the next check.
 */
package com.mivavan.soundrecorder.ui.profile;

import static com.mivavan.soundrecorder.host.Device.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.vending.billing.InAppBillingService;
import com.hootapps.soundrecorder.R;
import com.mivavan.soundrecorder.Singletons;
import com.mivavan.soundrecorder.core.database.PhoneDbHelper;
import com.mivavan.soundrecorder.core.encoder.OutputFormat;
import com.mivavan.soundrecorder.core.model.Profile;
import com.mivavan.soundrecorder.core.model.ProfileManager;
import com.mivavan.soundrecorder.core.recorder.PhoneRecorder;
import com.mivavan.soundrecorder.core.recorder.Recorder;
import com.mivavan.soundrecorder.host.Device;
import com.mivavan.soundrecorder.iap.IapActivity;
import com.mivavan.soundrecorder.ui.MainActivity;
import com.mivavan.soundrecorder.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        // the microphone hears 12 s of a 440 Hz tone, 44100 Hz mono
        Device.boot(Device.tone(44100, 12, 8000));
        // Granted before any screen is launched, since record() and the saved-file checks need the
        // microphone and storage.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private Activity main() {
        // Starts the screen named by the package's launcher intent, then runs the host so it has
        // finished starting before it is used.
        Activity main = Device.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        Device.run();
        return main;
    }

    /** Opens the drawer, taps the entry and lets the drawer slide shut, as the screen draws it. */
    private void drawer(Activity main, int entry) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        main.findViewById(entry).performClick();
        // The drawer's decor view is drawn into a throwaway 100x100 bitmap 50 times, with 20 ms of
        // main-looper time between frames, which gives about one second of frames so the slide
        // runs to its end before Device.run.
        Bitmap frame = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 50; i++) {
            main.getWindow().getDecorView().draw(new Canvas(frame));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        Device.run();
    }

    /** The main screen with the profile list opened from its drawer on top. */
    private ProfileActivity list() {
        drawer(main(), R.id.action_profile);
        // The list is whatever activity is on top after the drawer tap; the cast fails if the
        // entry opened something else.
        return (ProfileActivity) Device.top();
    }

    private View row(int position, int id) {
        // getChildAt counts the list's child views, so position counts from the first row on
        // screen rather than from the adapter.
        return ((ListView) Device.top().findViewById(R.id.list)).getChildAt(position).findViewById(id);
    }

    private String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Taps a row of the editor's preference list. */
    private void pref(int position) {
        ((ListView) Device.top().findViewById(android.R.id.list)).performItemClick(null, position, 0);
        // Runs the host so the dialog the row opens is showing before dialog() reads it.
        Device.run();
    }

    private AlertDialog dialog() {
        // Returns the most recently shown dialog, so the helpers act on whichever dialog the last
        // tap opened; it can still be one that has been dismissed.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the item of the list dialog on top that reads text. */
    private void pick(String text) {
        ListAdapter items = dialog().getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched on the adapter item's toString, so the text must equal the label
            // exactly, as with "32000Hz".
            if (text.equals(items.getItem(i).toString())) {
                dialog().getListView().performItemClick(null, i, 0);
                Device.run();
                return;
            }
        }
        // A label that is not there fails the test instead of tapping nothing.
        throw new AssertionError("no item " + text);
    }

    private void ok() {
        // Taps the positive button of the latest dialog, then runs the host.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.run();
    }

    /** Records a while on the main screen and returns the saved file. */
    private File record(Activity main) throws Exception {
        // The same button starts a recording; the recorder is polled until isApplying is true,
        // then one second of host time runs before saving.
        main.findViewById(R.id.pause_record_btn).performClick();
        await(PhoneRecorder.getInstance(app)::isApplying);
        Device.run(1000);
        main.findViewById(R.id.save_btn).performClick();
        // Waits for exactly one finished file; saved() skips names without a dot, so the file
        // still being written is not counted.
        await(() -> saved().length == 1);
        return saved()[0];
    }

    /** The saved recordings: the one being recorded has no extension yet. */
    private File[] saved() {
        // Matches names such as Recording0.wav; a file without an extension, such as the one still
        // being recorded, is left out.
        return FileUtil.getRecordFolder(app).listFiles((dir, name) -> name.startsWith("Recording") && name.contains("."));
    }

    private int wavRate(File wav) throws Exception {
        try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
            // In a canonical WAV header the sample rate is the 4-byte little-endian field at
            // offset 24; readInt reads big-endian, so reverseBytes gives the rate, for example
            // 44100.
            in.seek(24);
            return Integer.reverseBytes(in.readInt());
        }
    }

    /** How many pixels of the view are drawn. */
    private int drawn(View view) {
        // The bitmap is sized from the view, so the view must be laid out with a non-zero size or
        // createBitmap throws. A pixel counts when its ARGB value is not 0, so a view that draws
        // nothing gives 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                count += bitmap.getPixel(x, y) != 0 ? 1 : 0;
            }
        }
        return count;
    }

    private List<Profile> stored() {
        // Reads the profiles from the database rather than from ProfileManager, so the checks see
        // what was saved.
        return PhoneDbHelper.get().profileContract.getAll();
    }

    @Test
    public void theListRecreatedOnRotationShowsItsProfilesOnce() {
        ProfileActivity list = list();
        assertEquals(1, ((ViewGroup) list.findViewById(R.id.container)).getChildCount());
        // Recreating the activity, as a rotation does, must give a new instance whose container
        // still holds exactly one child.
        list.recreate();
        Device.run();
        assertNotSame(list, Device.top());
        assertEquals(1, ((ViewGroup) Device.top().findViewById(R.id.container)).getChildCount());
    }

    @Test
    public void theProfilePickedInTheListMakesTheNextRecording() throws Exception {
        ProfileActivity list = list();
        // At the start the second row is the selected profile, and the first row's profile is
        // named profile_1.
        assertTrue(((RadioButton) row(1, R.id.rad)).isChecked());
        assertEquals(app.getString(R.string.profile_1), text(row(0, R.id.name)));

        row(0, R.id.select).performClick();
        Device.run();
        assertTrue(((RadioButton) row(0, R.id.rad)).isChecked());
        assertFalse(((RadioButton) row(1, R.id.rad)).isChecked());
        // Leaving the list returns to the main screen, whose first profile button then shows the
        // picked profile.
        list.onBackPressed();
        Device.run();

        Activity main = Device.top();
        assertEquals(app.getString(R.string.profile_1), text(main.findViewById(R.id.profile_1)));
        File file = record(main);
        // In an empty folder the first recording is Recording0; after this pick it is a WAV file
        // whose header rate is 44100.
        assertEquals("Recording0.wav", file.getName());
        assertEquals(44100, wavRate(file));
    }

    @Test
    public void aProfilePickedWhileRecordingShowsTheRestartNotice() throws Exception {
        Activity main = main();
        // Waits for the main screen's demo, starts recording and waits for it to apply, so the
        // pick in the list happens while a recording is running.
        await(PhoneRecorder.getInstance(app)::isDemo);
        main.findViewById(R.id.pause_record_btn).performClick();
        await(PhoneRecorder.getInstance(app)::isApplying);
        drawer(main, R.id.action_profile);

        row(0, R.id.select).performClick();
        Device.run();
        assertEquals(app.getString(R.string.restart_for_apply_setting), text(dialog().findViewById(R.id.tv)));
    }

    @Test
    public void addingOpensTheEditorAndANonProUsersFourthProfileOpensThePurchaseScreen() {
        ProfileManager profiles = ProfileManager.get(app);
        // Trims the list to two profiles, so the add makes a third and the next add would be a
        // fourth.
        while (profiles.profiles().size() > 2) {
            profiles.remove(profiles.profiles().get(2));
        }
        list().findViewById(R.id.fab).performClick();
        Device.run();
        assertTrue(Device.top() instanceof ProfileComposerActivity);
        // The new profile opens in the editor titled Profile#1, is stored third and is made the
        // selected one.
        assertEquals("Profile#1", String.valueOf(((ProfileComposerActivity) Device.top()).getSupportActionBar().getTitle()));
        assertEquals(3, stored().size());
        assertTrue(stored().get(2).isSelected);

        Device.top().onBackPressed();
        Device.run();
        // Back on the list, a second add by a non-pro user opens the purchase screen, and the
        // stored count stays at 3.
        Device.top().findViewById(R.id.fab).performClick();
        Device.run();
        assertTrue(Device.top() instanceof IapActivity);
        assertEquals(3, stored().size());
    }

    @Test
    public void aProUserAddsPastThreeProfiles() {
        // Marks the pro item as owned before the list opens, so the add goes through with no
        // profiles removed, ending at 7 stored.
        InAppBillingService.setOwnedForTest("buypro");
        list().findViewById(R.id.fab).performClick();
        Device.run();
        assertTrue(Device.top() instanceof ProfileComposerActivity);
        assertEquals(7, stored().size());
    }

    @Test
    public void theEditorSavesFormatRateAndName() {
        list();
        // Opens the editor for the third row, whose preference rows are the name at 0, the format
        // at 1 and the rate at 2; each opens a dialog that ok() confirms.
        row(2, R.id.setting).performClick();
        Device.run();
        pref(1);
        pick(app.getString(R.string.mp3_name));
        ok();
        pref(2);
        pick("32000Hz");
        ok();
        pref(0);
        ((TextView) dialog().findViewById(R.id.et)).setText("Voice");
        ok();
        Device.top().findViewById(R.id.save_btn).performClick();
        Device.run();
        Device.run();

        assertTrue(Device.top() instanceof ProfileActivity);
        assertEquals("Voice", text(row(2, R.id.name)));
        // The row's summary starts with the rate and then the format label, here "32000Hz "
        // followed by the MP3 label.
        assertTrue(text(row(2, R.id.summary)).startsWith("32000Hz " + app.getString(R.string.mp3_name)));
        Profile saved = stored().get(2);
        assertEquals("Voice", saved.name);
        assertEquals(OutputFormat.MP3, saved.getFormat());
        assertEquals(32000, saved.rate);
    }

    @Test
    public void theEditorRefusesATakenNameAndMp4ForANonProUser() {
        list();
        row(2, R.id.setting).performClick();
        Device.run();
        pref(0);
        ((TextView) dialog().findViewById(R.id.et)).setText(app.getString(R.string.profile_1));
        // Tapped without Device.run: a name already used by another profile must leave the dialog
        // open and show the profile_name_exists toast.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog().isShowing());
        assertEquals(app.getString(R.string.profile_name_exists), ShadowToast.getTextOfLatestToast());
        dialog().dismiss();

        pref(1);
        // Picking MP4 as a non-pro user opens the purchase screen, and the stored profile keeps
        // its name and AAC format.
        pick(app.getString(R.string.mp4_name));
        assertTrue(Device.top() instanceof IapActivity);
        assertEquals(app.getString(R.string.profile_3), stored().get(2).name);
        assertEquals(OutputFormat.AAC, stored().get(2).getFormat());
    }

    @Test
    public void testRecordsACalibrationThatPlaysAndApplyRestartsItWithTheNewRate() throws Exception {
        File calibration = FileUtil.getCalibrateFile(app);
        list();
        row(0, R.id.setting).performClick();
        Device.run();
        Activity editor = Device.top();
        ListView prefs = editor.findViewById(android.R.id.list);
        // Scrolls to row 11 so the last two visible rows hold the original and processed amply
        // views read below; before a test run neither draws a pixel.
        prefs.setSelection(11);
        Device.run();
        View original = prefs.getChildAt(prefs.getChildCount() - 2).findViewById(R.id.amply);
        View processed = prefs.getChildAt(prefs.getChildCount() - 1).findViewById(R.id.amply);
        assertEquals(0, drawn(original));
        editor.findViewById(R.id.test_btn).performClick();
        // After 1.5 s of host time the test recording is running and the button reads stop; then
        // the test waits until both views draw something.
        Device.run(1500);
        assertEquals(app.getString(R.string.stop), text(editor.findViewById(R.id.test_btn)));
        await(() -> drawn(original) > 0 && drawn(processed) > 0);

        editor.findViewById(R.id.test_btn).performClick();
        // The host's media player knows no file yet: it is told the calibration file's length (WAV, 44100 Hz stereo)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(calibration), null),
                new ShadowMediaPlayer.MediaInfo((int) ((calibration.length() - 44) * 1000 / (44100 * 4)), 0));
        // Stopping the test opens a playback dialog, the button reads test again, and the file
        // holds more than one second of that audio.
        await(() -> dialog() != null && dialog().isShowing());
        assertEquals(app.getString(R.string.test), text(editor.findViewById(R.id.test_btn)));
        assertTrue(calibration.length() > 44100 * 4);
        Dialog playback = dialog();
        playback.findViewById(R.id.play_btn).performClick();
        // Tapping play shows the pause button.
        assertEquals(View.VISIBLE, playback.findViewById(R.id.pause_btn).getVisibility());
        playback.dismiss();

        // A second test run gets 500 ms before the rate is changed to 16000 Hz; apply must then
        // leave the recorder running in calibrate mode at the new rate.
        editor.findViewById(R.id.test_btn).performClick();
        Device.run(500);
        pref(2);
        pick("16000Hz");
        ok();
        editor.findViewById(R.id.apply_btn).performClick();
        Recorder recorder = PhoneRecorder.getInstance(app);
        await(() -> recorder.isCalibrateMode() && !recorder.isIdle() && recorder.getSampleRate() == 16000);

        editor.findViewById(R.id.save_btn).performClick();
        Device.run();
        assertTrue(Device.top() instanceof ProfileActivity);
        // Saving stores the new rate on the first profile, the one this editor opened.
        assertEquals(16000, stored().get(0).rate);
    }

    @Test
    public void theEditorMenuResetsAddsAndDeletes() {
        list();
        row(1, R.id.setting).performClick();
        Device.run();
        ProfileComposerActivity editor = (ProfileComposerActivity) Device.top();
        pref(1);
        pick(app.getString(R.string.wav_name));
        ok();
        // A confirmed format change is already written to the stored second profile, and reset
        // puts AAC back.
        assertEquals(OutputFormat.WAV, stored().get(1).getFormat());
        shadowOf(editor).clickMenuItem(R.id.menu_reset);
        assertEquals(OutputFormat.AAC, stored().get(1).getFormat());

        shadowOf(editor).clickMenuItem(R.id.menu_add);
        // Add from the menu asks for confirmation; after ok there are 7 stored profiles and the
        // added Profile#1 is the selected one.
        Device.run();
        ok();
        assertEquals(7, stored().size());
        assertEquals("Profile#1", ProfileManager.get(app).getSelected().name);
        // the added profile is the one that a test recording calibrates
        assertSame(ProfileManager.get(app).getSelected(), ProfileManager.get(app).getConfigProfile());
        // reset now restores the added profile as it was added, not the one first opened
        pref(1);
        pick(app.getString(R.string.mp3_name));
        ok();
        shadowOf(editor).clickMenuItem(R.id.menu_reset);
        assertEquals("Profile#1", ProfileManager.get(app).getSelected().name);
        assertEquals(OutputFormat.WAV, ProfileManager.get(app).getSelected().getFormat());
        assertEquals(OutputFormat.AAC, stored().get(1).getFormat());

        // Delete asks for confirmation; after ok the editor closes to the list, the count drops to
        // 6 and no profile named Profile#1 remains.
        shadowOf(editor).clickMenuItem(R.id.menu_delete);
        ok();
        Device.run();
        assertTrue(Device.top() instanceof ProfileActivity);
        assertEquals(6, stored().size());
        assertEquals(null, ProfileManager.get(app).getByName("Profile#1"));
    }

    @Test
    public void theLastProfileIsNotDeleted() {
        ProfileManager profiles = ProfileManager.get(app);
        // Leaves only the first profile, so the delete below targets the last one.
        while (profiles.profiles().size() > 1) {
            profiles.remove(profiles.profiles().get(1));
        }
        list();
        row(0, R.id.setting).performClick();
        Device.run();
        shadowOf(Device.top()).clickMenuItem(R.id.menu_delete);
        ok();
        // Deleting the only profile is refused with a toast; the editor stays on top and one
        // profile stays stored.
        assertEquals(app.getString(R.string.must_have_at_least_one_profile), ShadowToast.getTextOfLatestToast());
        assertTrue(Device.top() instanceof ProfileComposerActivity);
        assertEquals(1, stored().size());
    }

    @Test
    public void theDrawerSwitchesToARecentProfileForTheNextRecording() throws Exception {
        List<Profile> profiles = ProfileManager.get(app).profiles();
        for (int i = 0; i < 3; i++) {
            // used in this order: the WAV profile, the selected one, then the third opened in the editor
            profiles.get(i).lastAccess = i + 1;
            // put stores each changed lastAccess, so the main screen reads the new order when it
            // launches.
            profiles.get(i).put(app);
        }
        MainActivity main = (MainActivity) main();
        PhoneRecorder recorder = (PhoneRecorder) PhoneRecorder.getInstance(app);
        // as a user does: switches once the screen's demo runs (only a running demo is restarted), records once the restart has run
        await(recorder::isDemo);
        RadioButton selected = main.findViewById(R.id.profile_1);
        // The three buttons show the selected profile first and then the others with the newest
        // lastAccess first: profile_2 selected, then profile_3 at 3, then profile_1 at 1.
        assertEquals(app.getString(R.string.profile_2), selected.getText().toString());
        assertTrue(selected.isChecked());
        assertEquals(app.getString(R.string.profile_3), text(main.findViewById(R.id.profile_2)));
        assertEquals(app.getString(R.string.profile_1), text(main.findViewById(R.id.profile_3)));

        // Tapping the third button selects the WAV profile, and the first button's text changes to
        // it once the switch has run.
        main.findViewById(R.id.profile_3).performClick();
        await(() -> app.getString(R.string.profile_1).equals(selected.getText().toString()));
        assertEquals(profiles.get(0), ProfileManager.get(app).getSelected());
        await(() -> recorder.isDemo() && recorder.isSameConfig());
        File file = record(main);
        // The file is WAV because the profile switched to is the WAV one.
        assertEquals("Recording0.wav", file.getName());
    }
}
