/*
 * Drives the main screen end to end under Robolectric. Each test resets the singletons and boots a
 * simulated device with a generated microphone input, then launches the activity and makes real
 * recordings by tapping record and save. It then works the recordings list, the playback card, the
 * action-mode menu, dialogs and the share submenu through view clicks and touch events. Helpers
 * such as record, frames, answer, share and tapSeekBar wrap those steps and wait for background
 * work with Device.await or Device.run. The playback field is filled by setUp and the screen field
 * by launch, so launch must run before any helper that reads screen. Shared URIs are checked by
 * querying them the way a receiving app would.
 */
package com.mivavan.soundrecorder.ui.views;

import static com.mivavan.soundrecorder.host.Device.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.service.notification.StatusBarNotification;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.hootapps.soundrecorder.R;
import com.mivavan.soundrecorder.Singletons;
import com.mivavan.soundrecorder.core.model.AudioManager;
import com.mivavan.soundrecorder.core.model.ProfileManager;
import com.mivavan.soundrecorder.core.playback.AudioPlayer;
import com.mivavan.soundrecorder.core.playback.Playback;
import com.mivavan.soundrecorder.core.recorder.PhoneRecorder;
import com.mivavan.soundrecorder.core.recorder.Recorder;
import com.mivavan.soundrecorder.host.Device;
import com.mivavan.soundrecorder.ui.MainActivity;
import com.mivavan.soundrecorder.util.FileUtil;
import com.mivavan.soundrecorder.util.StringUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The recordings list, the player card and the playback service, driven through the main screen on
 * recordings that its recorder makes from a known WAV input.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class RecordingsListTest {
    /**
     * The component every share must resolve to; share() asserts that the first opened intent
     * targets it, which only works because setUp registers this activity with an audio filter.
     */
    private static final ComponentName MAIL = new ComponentName("com.example.mail", "com.example.mail.Send");
    private final Application app = RuntimeEnvironment.getApplication();
    private Playback playback;
    private MainActivity screen;

    @Before
    public void setUp() throws Exception {
        // Reset runs before the boot and before Playback.getInstance, so the playback field gets
        // an instance made for this test and not one left from an earlier test.
        Singletons.reset();
        // the microphone hears 10 s of a 440 Hz tone, 44100 Hz mono
        Device.boot(Device.tone(44100, 10, 8000));
        playback = Playback.getInstance(app);
        // Granted before launch, so the recording tests do not depend on a permission request
        // being answered.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a mail app that takes shared recordings
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(MAIL);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addAction(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("audio/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(MAIL, filter);
    }

    private void launch() throws InterruptedException {
        // Starts through the package's launcher intent, then lets half a second of device time
        // pass so the first layout and list load are done before a test reads views.
        screen = (MainActivity) Device.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        Device.run(500);
    }

    /** Records for a while and saves: the new recording is listed once the recorder has stored it. */
    private File record(long millis) throws InterruptedException {
        // The count taken before recording lets the wait below spot the new entry even when
        // earlier recordings already exist.
        int count = AudioManager.getInstance(app).list().size();
        Recorder recorder = PhoneRecorder.getInstance(app);
        tap(R.id.pause_record_btn);
        // Waits until the recorder is applying and its output file holds data, so the timed run
        // that follows records audio rather than start-up time.
        await(() -> recorder.isApplying() && new File(recorder.getOutputFile()).length() > 0);
        Device.run(millis);
        tap(R.id.save_btn);
        await(() -> AudioManager.getInstance(app).list().size() > count);
        // Entry 0 is taken as the recording just saved, which relies on the list being ordered
        // newest first.
        return new File(AudioManager.getInstance(app).get(0).getPath());
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
    }



    /** Lets a second of screen time pass: animations run and images arrive. */
    private void frames() {
        // One bitmap is reused for all draws. Each of the 60 steps advances the main looper 16 ms
        // and draws the decor view, about 960 ms in all, so draw-driven work such as animations
        // makes progress.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.getWindow().getDecorView().draw(new Canvas(bitmap));
        }
    }

    private View row(int position) {
        // getChildAt counts laid-out child views, not adapter positions, so a position with no
        // child gives null, which tests use to check that a row is gone; the two match only while
        // the list is unscrolled.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void expandList() {
        // The handler toggles the list open or shut; frames() lets the animation finish before the
        // action bar is inspected.
        tap(R.id.handler);
        frames();
    }

    private Menu actionMode() {
        ViewGroup bar = screen.findViewById(androidx.appcompat.R.id.action_mode_bar);
        // The loop never runs when the bar is absent or hidden, so null means multi-select is not
        // active; that is what assertNull(actionMode()) checks.
        for (int i = 0; bar != null && bar.isShown() && i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionMenuView) {
                return ((ActionMenuView) bar.getChildAt(i)).getMenu();
            }
        }
        return null;
    }

    private String actionModeTitle() {
        // The title holds the number of selected recordings, which the multi-select test reads as
        // "0", "1" and "2".
        return text(screen.findViewById(androidx.appcompat.R.id.action_mode_bar), androidx.appcompat.R.id.action_bar_title);
    }

    /** Answers the dialog on top with one of its buttons, after typing the text when one is given. */
    private void answer(String text, int button) throws InterruptedException {
        // Runs pending work first, so a dialog posted by a menu action is showing before the
        // latest dialog is fetched.
        Device.run();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        if (text != null) {
            ((EditText) dialog.findViewById(R.id.et)).setText(text);
        }
        // The 300 ms afterwards let the dialog's action and the list reload settle before the test
        // checks files and rows.
        dialog.getButton(button).performClick();
        Device.run(300);
    }

    /** Taps the seek bar at a fraction of its width; returns the position it took. */
    private int tapSeekBar(float fraction) throws InterruptedException {
        SeekBar bar = screen.findViewById(R.id.playback_sb);
        // x is measured along the track between the paddings; for example a width of 400 with 20
        // px padding each side and fraction 0.5 gives 20 + 0.5 * 360 = 200.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // DOWN and UP at the same point and time form a tap, so the bar jumps to that point rather
        // than being dragged.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        Device.run(300);
        // Progress is in milliseconds: the seek test reads over 1000 after tapping the middle of a
        // 3 s recording.
        return bar.getProgress();
    }

    /** Picks the mail app in a share item's list; returns what the mail app was given. */
    private Intent share(Menu menu, int id) throws InterruptedException {
        // Cleared so that opened.get(0) below is the intent from this share alone.
        Device.opened.clear();
        menu.performIdentifierAction(id, 0);
        // The share item holds a submenu of target apps; item id 0 in it is taken as the mail app,
        // and the assert below confirms it.
        menu.findItem(id).getSubMenu().performIdentifierAction(0, 0);
        Device.run();
        assertEquals(MAIL, Device.opened.get(0).getComponent());
        return Device.opened.get(0);
    }

    private Notification playbackNotification() {
        for (StatusBarNotification shown : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            // Looks up the active notification with id 200; null means none is showing, which the
            // tests use to wait for playback's notification to go.
            if (shown.getId() == 200) {
                return shown.getNotification();
            }
        }
        return null;
    }

    /** The name and size of the file that a shared URI gives, as the receiving app reads them. */
    private String shared(Uri uri) {
        // try-with-resources closes the cursor; moveToFirst asserts that the URI resolves to a
        // row.
        try (Cursor file = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            // Gives "name size", the same form described() builds from a File, so the two can be
            // compared directly.
            return file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)) + " " + file.getLong(file.getColumnIndex(OpenableColumns.SIZE));
        }
    }

    private static String described(File file) {
        return file.getName() + " " + file.length();
    }

    @Test
    public void listShowsTheFolderRecordingsNewestFirstWithLengthDateSizeAndWave() throws Exception {
        // The first profile records WAV, which the byte arithmetic further down depends on.
        ProfileManager.get(app).setSelected(ProfileManager.get(app).profiles().get(0).id);
        launch();
        File first = record(1000);
        File second = record(2500);
        frames();
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.wave_img).getVisibility());
        assertNotNull(((ImageView) row(0).findViewById(R.id.wave_img)).getDrawable());

        // opened again with the sound graph off: the folder is scanned
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_enable_sound_graph), false).commit();
        // Finishing and relaunching makes the list load again with the graph setting applied.
        screen.finish();
        Device.run();
        launch();
        // Waits until both rows are laid out.
        await(() -> row(1) != null);
        // Newest first: the second recording is expected on row 0.
        File[] files = {second, first};
        for (int i = 0; i < 2; i++) {
            // 44.1 kHz 16-bit stereo WAV: 176400 bytes a second after the 44-byte header
            assertEquals(files[i].getName(), text(row(i), R.id.file_name_tv));
            // Integer division drops the fraction; for example a 441044-byte file gives (441044 -
            // 44) / 176400 = 2 seconds.
            assertEquals(StringUtil.secondToTimeString(app, (files[i].length() - 44) / 176400), text(row(i), R.id.length_tv));
            assertEquals(StringUtil.timeToString(app, files[i].lastModified()).toString(), text(row(i), R.id.created_time_tv));
            assertEquals(FileUtil.fileSizeToString(app, files[i].length()), text(row(i), R.id.file_size_tv));
            assertEquals(View.GONE, row(i).findViewById(R.id.wave_img).getVisibility());
        }
        // Checks that the two lengths differ in whole seconds, so the length column actually tells
        // the rows apart.
        assertTrue((second.length() - 44) / 176400 > (first.length() - 44) / 176400);
    }

    @Test
    public void rowPlaysPausesAndResumesTheRecordingAndTheCardStopsIt() throws Exception {
        launch();
        File recording = record(1500);

        row(0).findViewById(R.id.click).performClick();
        await(playback::isPlaying);
        assertEquals(recording.getPath(), playback.getFilePath());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.playback_pause).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.playback_play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.playing).getVisibility());
        // Playing shows a notification on the "playback" channel.
        assertEquals("playback", playbackNotification().getChannelId());

        // A second tap on the playing row pauses it instead of restarting it; a third tap resumes
        // it.
        row(0).findViewById(R.id.click).performClick();
        await(playback::isPaused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.playback_play).getVisibility());
        assertNotNull(playbackNotification());

        row(0).findViewById(R.id.click).performClick();
        await(playback::isPlaying);
        // stopped while paused: no progress tick races the stop
        row(0).findViewById(R.id.click).performClick();
        await(playback::isPaused);
        tap(R.id.playback_stop);
        await(playback::isIdle);
        // After stop the card hides its stop button and the playing indicator.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.playback_stop).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.playing).getVisibility());
        // Removal of the notification is awaited, since it may lag behind the idle state.
        await(() -> playbackNotification() == null);

        // with the external player setting the recording opens in another app
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_external_player), true).commit();
        // Cleared so that get(0) is the view intent from this tap.
        Device.opened.clear();
        row(0).findViewById(R.id.click).performClick();
        Device.run();
        assertEquals(Intent.ACTION_VIEW, Device.opened.get(0).getAction());
        assertEquals(recording.getPath(), Device.opened.get(0).getData().getPath());
        // With the external player on, the in-app playback never starts.
        assertTrue(playback.isIdle());
    }

    @Test
    public void cardPlaysFromTheSeekPositionAndSeeksWhilePlaying() throws Exception {
        launch();
        File recording = record(3000);
        int position = tapSeekBar(0.5f);
        // Seeking while idle only moves the bar and the time label; playback stays idle.
        assertTrue(position > 1000);
        assertTrue(playback.isIdle());
        // The label shows whole seconds, so a position of 1500 gives 1500 / 1000 = 1 second.
        assertEquals(StringUtil.secondToTimeString(app, position / 1000), text(screen.getWindow().getDecorView(), R.id.playback_time_tv));

        tap(R.id.playback_play);
        await(playback::isPlaying);
        assertEquals(recording.getPath(), playback.getFilePath());
        // Play starts from the seek position, not from zero.
        assertTrue(playback.getPosition() >= position);

        tapSeekBar(0.1f);
        // Seeking to 10 % while playing moves the position back before the earlier seek point
        // without pausing.
        await(() -> playback.getPosition() < position);
        assertTrue(playback.isPlaying());
    }

    @Test
    public void wavRecordingPlaysOnTheExoPlayerBackendFromTheSeekPosition() throws Exception {
        ProfileManager.get(app).setSelected(ProfileManager.get(app).profiles().get(0).id);
        launch();
        record(2000);
        int position = tapSeekBar(0.5f);
        tap(R.id.playback_play);
        // the card and the notification read the position on the main thread
        await(() -> playback.getPosition() >= position);
    }

    /** The framework player that the playback plays its clip on. */
    private MediaPlayer mediaPlayer() throws Exception {
        // Reads two private fields by reflection: the Playback's audioPlayer, then that object's
        // mediaPlayer as declared in AudioPlayer.AndroidAudioPlayer. Renaming either field breaks
        // this, and so does an audioPlayer of another class.
        Field player = Playback.class.getDeclaredField("audioPlayer");
        player.setAccessible(true);
        Field media = AudioPlayer.AndroidAudioPlayer.class.getDeclaredField("mediaPlayer");
        media.setAccessible(true);
        return (MediaPlayer) media.get(player.get(playback));
    }

    @Test
    public void aClipPlayedToItsEndEndsTheServicesThreadAndHasItsPlayerReleasedWhenTheNextPlays() throws Exception {
        launch();
        record(1000);
        row(0).findViewById(R.id.click).performClick();
        await(playback::isPlaying);
        // The first player is kept so its state can be checked after the next clip starts.
        MediaPlayer first = mediaPlayer();
        // the player was made on the service's command thread
        Thread commands = shadowOf(first).getHandler().getLooper().getThread();
        // the screen's clock runs on until the clip has played to its end, which stops the service
        await(() -> {
            // Each poll lets about a second of frames pass, so the main looper advances until the
            // 1 s clip reaches its end.
            frames();
            return playback.isIdle() && !commands.isAlive();
        });
        row(0).findViewById(R.id.click).performClick();
        await(playback::isPlaying);
        // END is the state Robolectric's ShadowMediaPlayer reports after release(), so the earlier
        // player was released once the next clip played.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void expandingTheListStartsMultiSelectUntilItCollapses() throws Exception {
        launch();
        record(1000);
        record(1000);
        // Before expanding, no action mode is shown.
        assertNull(actionMode());

        expandList();
        Menu menu = actionMode();
        // Expanding starts selection with nothing selected.
        assertEquals("0", actionModeTitle());
        ((CheckBox) row(1).findViewById(R.id.select)).performClick();
        Device.run();
        assertEquals("1", actionModeTitle());
        // With one recording selected, edit, delete and share are all offered.
        assertTrue(menu.findItem(R.id.menu_edit).isVisible());
        assertTrue(menu.findItem(R.id.menu_delete).isVisible());
        assertTrue(menu.findItem(R.id.menu_share).isVisible());
        assertTrue(((CheckBox) row(1).findViewById(R.id.select)).isChecked());

        // Select all selects every row (title "2", edit hidden); the second call below clears
        // every selection again.
        menu.performIdentifierAction(R.id.menu_select_all, 0);
        Device.run();
        assertEquals("2", actionModeTitle());
        assertFalse(menu.findItem(R.id.menu_edit).isVisible());
        assertTrue(((CheckBox) row(0).findViewById(R.id.select)).isChecked());
        menu.performIdentifierAction(R.id.menu_select_all, 0);
        Device.run();
        assertEquals("0", actionModeTitle());
        assertFalse(((CheckBox) row(1).findViewById(R.id.select)).isChecked());

        // Collapsing the list ends the action mode.
        expandList();
        assertNull(actionMode());
    }

    @Test
    public void renameChangesTheFileAndTheRowAndTheRenamedRecordingPlaysAndShares() throws Exception {
        launch();
        File recording = record(1500);
        // The bytes are kept to check that renaming moves the content unchanged.
        byte[] content = Files.readAllBytes(recording.toPath());
        expandList();
        row(0).findViewById(R.id.select).performClick();
        Device.run();

        actionMode().performIdentifierAction(R.id.menu_edit, 0);
        // Confirming an empty name leaves the file and the row as they were.
        answer("", DialogInterface.BUTTON_POSITIVE);
        assertTrue(recording.exists());
        assertEquals(recording.getName(), text(row(0), R.id.file_name_tv));

        actionMode().performIdentifierAction(R.id.menu_edit, 0);
        // The dialog is prefilled with the current base name, without its extension.
        assertEquals("Recording0", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.et));
        answer("Trip", DialogInterface.BUTTON_POSITIVE);
        // Only the base name is typed, and the renamed file keeps the .aac extension.
        File renamed = new File(recording.getParentFile(), "Trip.aac");
        assertFalse(recording.exists());
        assertArrayEquals(content, Files.readAllBytes(renamed.toPath()));
        assertEquals("Trip.aac", text(row(0), R.id.file_name_tv));
        // The share resolves to the renamed file, compared by name and size.
        assertEquals(described(renamed), shared(share(actionMode(), R.id.menu_share).getParcelableExtra(Intent.EXTRA_STREAM)));

        row(0).findViewById(R.id.click).performClick();
        await(playback::isPlaying);
        assertEquals(renamed.getPath(), playback.getFilePath());
    }

    @Test
    public void deleteRemovesTheSelectedFilesOnlyOnceConfirmedAndStopsTheirPlayback() throws Exception {
        launch();
        File first = record(1000);
        File second = record(2500);
        expandList();
        // Both recordings are selected; the row tap then plays the newest one.
        actionMode().performIdentifierAction(R.id.menu_select_all, 0);
        row(0).findViewById(R.id.click).performClick();
        await(playback::isPlaying);

        actionMode().performIdentifierAction(R.id.menu_delete, 0);
        // Cancelling leaves both files in place and playback running.
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(first.exists() && second.exists());
        assertTrue(playback.isPlaying());

        actionMode().performIdentifierAction(R.id.menu_delete, 0);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        // Confirming deletes both files, empties the list and resets the count, and playback of
        // the deleted file stops.
        assertFalse(first.exists() || second.exists());
        assertNull(row(0));
        assertEquals("0", actionModeTitle());
        await(playback::isIdle);
    }

    @Test
    public void aRowTappedBeforeTheReloadedListIsLaidOutPlaysNothing() throws Exception {
        launch();
        record(1000);
        record(1000);
        expandList();
        // Selects the newest recording only.
        row(0).findViewById(R.id.select).performClick();
        // the deletion's reload leaves one recording; the second row is tapped before the list lays out again
        ((FileList) screen.findViewById(R.id.file_list)).getAdapter().deleteSelectedAudio();
        row(1).findViewById(R.id.click).performClick();
        Device.run(300);
        // The stale row's tap must start nothing; once laid out again, row 1 is gone.
        assertTrue(playback.isIdle());
        assertNull(row(1));
    }

    @Test
    public void shareSendsTheShownRecordingOrTheSelectedOnes() throws Exception {
        launch();
        File first = record(1000);
        File second = record(1000);
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The toolbar's share sends the recording shown in the card, here the newest one.
        Intent shown = share(toolbar.getMenu(), R.id.menu_item_share);
        assertEquals(Intent.ACTION_SEND, shown.getAction());
        assertEquals(described(second), shared(shown.getParcelableExtra(Intent.EXTRA_STREAM)));

        expandList();
        row(1).findViewById(R.id.select).performClick();
        Device.run();
        Intent one = share(actionMode(), R.id.menu_share);
        assertEquals(Intent.ACTION_SEND, one.getAction());
        // Row 1 holds the older recording.
        assertEquals(described(first), shared(one.getParcelableExtra(Intent.EXTRA_STREAM)));
        // The read flag lets the mail app open the content URI.
        assertTrue((one.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Selecting row 0 as well makes two, which switches the share to ACTION_SEND_MULTIPLE.
        row(0).findViewById(R.id.select).performClick();
        Device.run();
        Intent several = share(actionMode(), R.id.menu_share);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        ArrayList<Uri> uris = several.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // The URIs come in row order, newest first.
        assertEquals(described(second), shared(uris.get(0)));
        assertEquals(described(first), shared(uris.get(1)));
    }

    @Test
    public void screenLockTakesTheTapsAndTurnsTheDrawerToggleOffUntilUnlocked() throws Exception {
        launch();
        Recorder recorder = PhoneRecorder.getInstance(app);
        tap(R.id.pause_record_btn);
        await(recorder::isApplying);
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The lock item is checked while recording is running.
        assertTrue(toolbar.getMenu().findItem(R.id.menu_screen_lock).isVisible());

        tap(R.id.menu_screen_lock);
        Device.run();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lock).getVisibility());
        // touch() dispatches through the decor view rather than calling performClick, so the lock
        // overlay can intercept it; the recorder still applying shows the touch was taken.
        touch(R.id.pause_record_btn);
        Device.run(500);
        assertTrue(recorder.isApplying());
        assertFalse(toolbar.getNavigationIcon() instanceof DrawerArrowDrawable);

        tap(R.id.menu_screen_lock);
        Device.run();
        assertEquals(View.GONE, screen.findViewById(R.id.lock).getVisibility());
        // Once unlocked, the same touch reaches the button and pauses recording.
        touch(R.id.pause_record_btn);
        await(recorder::isPaused);
        assertTrue(toolbar.getNavigationIcon() instanceof DrawerArrowDrawable);
    }

    /** A finger on the middle of a view, as the screen dispatches it. */
    private void touch(int id) {
        View view = screen.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre in window coordinates; for example a view at (100, 200) sized 80 by 40 gives
        // (140, 220).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View decor = screen.getWindow().getDecorView();
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // UP comes 50 ms after DOWN, a short press that counts as a click.
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

}
