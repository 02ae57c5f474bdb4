/*
 * Runs the full recording path under Robolectric: Device.boot feeds a simulated microphone with a
 * 440 Hz tone, and the main screen is launched. Taps then move the recorder through monitoring
 * (isDemo), recording, pausing and saving, and the saved files in the record folder are parsed.
 * The helpers are meant to be used in order: select edits, stores and selects the second profile,
 * and open does that and then launches the screen. record waits for monitoring, taps record and
 * waits for written bytes, and save taps save and waits until a file exists and the recorder is
 * idle or monitoring again. Other tests cover notifications, low-battery and low-storage saves,
 * profile edits during a recording, a failing microphone and capture for another app.
 */
package com.mivavan.soundrecorder.core.recorder;

import static com.mivavan.soundrecorder.host.Device.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.hootapps.soundrecorder.R;
import com.mivavan.soundrecorder.AutoSave;
import com.mivavan.soundrecorder.Settings;
import com.mivavan.soundrecorder.Singletons;
import com.mivavan.soundrecorder.core.encoder.EncoderFactory;
import com.mivavan.soundrecorder.core.encoder.OutputFormat;
import com.mivavan.soundrecorder.core.model.Profile;
import com.mivavan.soundrecorder.core.model.ProfileManager;
import com.mivavan.soundrecorder.host.Device;
import com.mivavan.soundrecorder.ui.MainActivity;
import com.mivavan.soundrecorder.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Comparator;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private static final int RATE = 16000;
    /**
     * The phase step per sample of a 440 Hz tone at 16000 Hz, about 0.1728 rad, used in the sine
     * recurrence check.
     */
    private static final double TONE = 2 * Math.PI * 440 / RATE;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        // the microphone hears 30 s of a 440 Hz tone, 16000 Hz mono
        Device.boot(Device.tone(RATE, 30, 10000));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Selects a profile of the given format, rate and channels and opens the main screen. */
    private MainActivity open(OutputFormat format, int rate, int channel) {
        select(format, rate, channel);
        return (MainActivity) Device.launch(new Intent(app, MainActivity.class), -1);
    }

    private Profile select(OutputFormat format, int rate, int channel) {
        // Always edits the list's second profile, so every test changes the same stored row.
        Profile profile = ProfileManager.get(app).profiles().get(1);
        profile.setFormat(format);
        profile.rate = rate;
        // The bitrate is reset to the new format's default, so a value left from the old format is
        // not carried over.
        profile.bitrate = EncoderFactory.getDefaultBitRate(format);
        profile.channel = channel;
        // The profile is stored before it is selected, so the selection points at the saved
        // values.
        profile.put(app);
        ProfileManager.get(app).setSelected(profile.id);
        return profile;
    }

    private static void tap(Activity activity, int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        // Lets 300 ms pass on the simulated device after the click, so the handler and the
        // recorder's response take effect before the next step.
        Device.run(300);
    }


    /** The file the recorder is writing. */
    private long written() {
        String output = PhoneRecorder.getInstance(app).getOutputFile();
        // Before any output file is set, this counts as 0 bytes written.
        return output == null ? 0 : new File(output).length();
    }

    /** Records from the monitoring state until audio is written, and more than the given bytes. */
    private void record(Activity activity, long bytes) throws InterruptedException {
        await(() -> PhoneRecorder.getInstance(app).isDemo());
        tap(activity, R.id.pause_record_btn);
        // Ends once the recorder is writing and the file is larger than both the requested bytes
        // and 64 bytes, so a 44-byte WAV header alone does not count. It also ends as soon as
        // recorded time is above zero, even if the file is still small.
        await(() -> PhoneRecorder.getInstance(app).isApplying() && written() > Math.max(bytes, 64)
                || PhoneRecorder.getInstance(app).getRecordedTime() > 0);
    }

    /** Saves; returns the recordings. */
    private File[] save(Activity activity) throws InterruptedException {
        tap(activity, R.id.save_btn);
        // A save is finished only when a recording exists and the recorder is back to idle or
        // monitoring, so the next tap meets a settled recorder.
        await(() -> recordings().length > 0 && PhoneRecorder.getInstance(app).isIdleOrDemo());
        return recordings();
    }

    private File[] recordings() {
        // Only visible regular files count as recordings.
        return FileUtil.getRecordFolder(app).listFiles(file -> file.isFile() && !file.isHidden());
    }

    private static short[] samples(File wav) throws Exception {
        ByteBuffer buffer = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Assumes a 44-byte WAV header. The rest is read as little-endian 16-bit samples,
        // (capacity - 44) / 2 of them.
        short[] samples = new short[(buffer.capacity() - 44) / 2];
        ((ByteBuffer) buffer.position(44)).asShortBuffer().get(samples);
        return samples;
    }

    @Test
    public void wavRecordingHoldsTheToneAtTheProfilesRateAndChannels() throws Exception {
        MainActivity activity = open(OutputFormat.WAV, RATE, AudioFormat.CHANNEL_IN_STEREO);
        // Records until more than 64000 bytes are in the file, about two seconds of 16000 Hz
        // stereo 16-bit audio.
        record(activity, RATE * 4);
        // Notification 100, shown while recording, offers two actions, and the first is pause.
        Notification recording = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(100);
        assertEquals(2, recording.actions.length);
        assertEquals(app.getString(R.string.pause), recording.actions[0].title.toString());
        File[] files = save(activity);
        assertEquals(1, files.length);
        // The first recording gets the out_put_file name with index 0.
        assertEquals(app.getString(R.string.out_put_file) + "0.wav", files[0].getName());
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(files[0].toPath()), 0, 44).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(2, header.getShort(22));
        assertEquals(RATE, header.getInt(24));
        short[] samples = samples(files[0]);
        // Starts at the second frame. Both channels of each frame must be equal, because the
        // stereo file comes from the simulated microphone's single tone.
        for (int i = 2; i < samples.length; i += 2) {
            assertEquals(samples[i], samples[i + 1]);
            if (i >= 4) {
                // a sine at 440 Hz: x[n+1] + x[n-1] = 2 cos(w) x[n]
                assertEquals("sample " + i, 2 * Math.cos(TONE) * samples[i - 2], samples[i] + samples[i - 4], 3);
            }
        }
        // the recording's waveform for the list
        assertTrue(new File(FileUtil.getGraphFolder(app), app.getString(R.string.out_put_file) + "0.png").exists());
    }

    /** Records the format twice, one second and then three; returns both files' bytes. */
    private byte[][] recordTwice(OutputFormat format) throws Exception {
        // Uses the format's default rate and its first supported channel setting.
        MainActivity activity = open(format, EncoderFactory.getDefaultSampleRate(format), EncoderFactory.getSupportedChannels(format)[0]);
        byte[][] takes = new byte[2][];
        for (int take = 0; take < 2; take++) {
            record(activity, 0);
            // Waits 1 s more for the first take and 3 s more for the second, so the second file
            // should be larger.
            Device.run(1000 + 2000 * take);
            File file = save(activity)[0];
            takes[take] = Files.readAllBytes(file.toPath());
            // The file is deleted so that the next save's listing holds only the new take.
            file.delete();
        }
        assertTrue(format + " grows", takes[0].length < takes[1].length);
        return takes;
    }

    @Test
    public void aacIsWrittenAsAdtsFrames() throws Exception {
        for (byte[] aac : recordTwice(OutputFormat.AAC)) {
            // Every ADTS frame starts with the 12-bit sync word 0xFFF.
            assertEquals(0xFFF, ((aac[0] & 0xff) << 4) | ((aac[1] & 0xff) >> 4));
        }
    }

    @Test
    public void amrNbStartsWithItsMagic() throws Exception {
        for (byte[] amr : recordTwice(OutputFormat.AMR)) {
            assertTrue(new String(amr, "ISO-8859-1").startsWith("#!AMR\n"));
        }
    }

    @Test
    public void amrWbStartsWithItsMagic() throws Exception {
        for (byte[] awb : recordTwice(OutputFormat.THREE_GPP)) {
            assertTrue(new String(awb, "ISO-8859-1").startsWith("#!AMR-WB\n"));
        }
    }

    @Test
    public void mp3IsWrittenAsMpegFrames() throws Exception {
        for (byte[] mp3 : recordTwice(OutputFormat.MP3)) {
            // The first four bytes hold the 11-bit MPEG frame sync, so the file starts directly
            // with a frame and has no leading tag.
            assertEquals(0x7FF, ByteBuffer.wrap(mp3).getInt() >>> 21);
        }
    }

    @Test
    public void flacStreamInfoHoldsTheProfilesRateAndSampleSize() throws Exception {
        for (byte[] flac : recordTwice(OutputFormat.FLAC)) {
            assertEquals("fLaC", new String(flac, 0, 4, "ISO-8859-1"));
            ByteBuffer info = ByteBuffer.wrap(flac);
            // After "fLaC", the first metadata block header has a one-byte type and a 3-byte
            // length, and a STREAMINFO block is 34 bytes long.
            assertEquals(34, info.getInt(4) & 0xffffff);
            // STREAMINFO starts at byte 8 with 2 + 2 bytes of block sizes and 3 + 3 bytes of frame
            // sizes. The 20-bit sample rate therefore starts at byte 18 and is the top 20 bits of
            // that int.
            assertEquals(EncoderFactory.getDefaultSampleRate(OutputFormat.FLAC), info.getInt(18) >>> 12);
            // Below the rate's last 4 bits in this short come 3 bits of channels minus one and
            // then 5 bits of bits-per-sample minus one, so shifting by 4 and masking with 0x1f
            // gives 15 for 16-bit samples.
            assertEquals(16, ((info.getShort(20) >> 4) & 0x1f) + 1);
        }
    }

    @Test
    public void mp4HoldsAnAudioAndAVideoTrack() throws Exception {
        for (byte[] mp4 : recordTwice(OutputFormat.MP4)) {
            String boxes = new String(mp4, "ISO-8859-1");
            // The first box's type sits at bytes 4 to 8, after its size.
            assertEquals("ftyp", boxes.substring(4, 8));
            // mp4a is the audio sample entry and avc1 the video one, so both tracks were muxed.
            assertTrue(boxes.contains("mdat") && boxes.contains("moov") && boxes.contains("mp4a") && boxes.contains("avc1"));
        }
    }

    @Test
    public void pauseThenResumeGivesOneFileWithBothPartsAndNoGap() throws Exception {
        MainActivity activity = open(OutputFormat.WAV, RATE, AudioFormat.CHANNEL_IN_MONO);
        // Wall time from here bounds how much audio could have been recorded.
        long start = System.currentTimeMillis();
        record(activity, RATE * 2);
        tap(activity, R.id.pause_record_btn);
        await(() -> PhoneRecorder.getInstance(app).isPaused());
        // The first 600 ms let audio read before the pause reach the file, so the size taken next
        // is final for the paused state.
        Device.run(600);
        long paused = written();
        Device.run(2000);
        // The file must not grow at all during 2 s of pause.
        assertEquals(paused, written());
        tap(activity, R.id.pause_record_btn);
        await(() -> written() > paused + RATE * 2);
        File[] files = save(activity);
        double seconds = (System.currentTimeMillis() - start) / 1000.0;

        assertEquals(1, files.length);
        double recorded = samples(files[0]).length / (double) RATE;
        // At least 2 s of audio, but more than 1.5 s less than the wall time, which includes over
        // 2.6 s of pause. The pause is therefore left out of the file, not padded with audio, and
        // the two parts join with no gap.
        assertTrue(recorded + " s of " + seconds, recorded >= 2 && recorded < seconds - 1.5);
    }

    @Test
    public void aRecordingIsSavedToTheFolderChosenWhileRecordingOnAnotherVolume() throws Exception {
        // a folder on another volume (Linux's shared-memory file system), as an SD card is
        File card = Files.createTempDirectory(Paths.get("/dev/shm"), "card").toFile();
        try {
            MainActivity activity = open(OutputFormat.WAV, RATE, AudioFormat.CHANNEL_IN_MONO);
            record(activity, RATE * 2);
            File temp = new File(PhoneRecorder.getInstance(app).getOutputFile());
            long recorded = temp.length();
            // The output folder is changed after recording started, while the temporary file sits
            // in the old location.
            Settings.setOutputDir(app, card.getPath());
            File[] files = save(activity);
            assertEquals(1, files.length);
            assertTrue(files[0].length() >= recorded);
            // The saved file holds at least what was recorded, and the temporary file is gone, so
            // the data was moved, not copied and left behind.
            assertFalse(temp.exists());
        } finally {
            // Reverse order deletes the deepest paths first, so each folder is empty when its turn
            // comes.
            Files.walk(card.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    @Test
    public void aSkipSilenceThresholdGivenToTheProfileWhileRecordingSkipsTheSilenceFromThen() throws Exception {
        MainActivity activity = open(OutputFormat.WAV, RATE, AudioFormat.CHANNEL_IN_MONO);
        record(activity, RATE * 2);
        // From here the microphone hears silence.
        Device.microphone(null);
        // the profile's threshold changed, as its editor does while the recording runs
        ProfileManager.get(app).getSelected().silence = 40;
        // Tells the running recorder that the selected profile changed, as the editor does.
        ProfileManager.get(app).onProfileChanged();
        // what was read before the change has been written
        Device.run(500);
        long skipped = written();
        Device.run(1500);
        // With silence under a threshold of 40, the file must not grow during the next 1.5 s.
        assertEquals(skipped, written());
    }

    @Test
    public void calibratingAProfileThatIsNotSelectedKeepsTheGainAndSilenceItsEditorSets() throws Exception {
        select(OutputFormat.WAV, RATE, AudioFormat.CHANNEL_IN_MONO);
        // The third profile, index 2, is edited while the second stays selected.
        Profile other = ProfileManager.get(app).profiles().get(2);
        ProfileManager.get(app).setConfigProfile(other);
        PhoneRecordService.start(app, "ACTION_RECORD_START_CALIBRATE");
        Recorder recorder = PhoneRecorder.getInstance(app);
        // Waits until the calibration is actually running, not just requested.
        await(() -> recorder.isCalibrateMode() && !recorder.isIdle());
        // what the editor does as its gain and skip-silence bars move
        other.gain = 3;
        recorder.setGain(3);
        ProfileManager.get(app).onProfileChanged();
        other.silence = 30;
        recorder.setSilenceThreshold(30);
        ProfileManager.get(app).onProfileChanged();
        // The recorder keeps the gain and threshold its setters received, and onProfileChanged for
        // the unselected profile does not overwrite them with the selected profile's values.
        assertEquals(3, recorder.mGain, 0);
        assertEquals(30, recorder.getSilenceThreshold());
        // The thread is kept so the test can wait for it to end after the stop.
        Thread calibration = recorder.mRecordThread;
        PhoneRecordService.start(app, "ACTION_RECORD_STOP_CALIBRATE");
        // the calibration's thread ends within the test, so it does not act on the next one
        await(() -> recorder.isIdle() && !calibration.isAlive());
    }

    @Test
    public void discardLeavesNoFile() throws Exception {
        MainActivity activity = open(OutputFormat.WAV, RATE, AudioFormat.CHANNEL_IN_MONO);
        record(activity, 0);
        tap(activity, R.id.delete_btn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> PhoneRecorder.getInstance(app).isIdleOrDemo());
        Device.run(500);
        // Half a second later, still no recording exists in the folder.
        assertEquals(0, recordings().length);
    }

    @Test
    public void theNextRecordingTakesTheNameGivenAndAnEmptyNameIsRefused() throws Exception {
        MainActivity activity = open(OutputFormat.WAV, RATE, AudioFormat.CHANNEL_IN_MONO);
        await(() -> PhoneRecorder.getInstance(app).isDemo());
        for (String name : new String[]{"Interview", ""}) {
            tap(activity, R.id.file_name_et);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((TextView) dialog.findViewById(R.id.et)).setText(name);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Device.run(100);
            // The name given is shown with the same trailing mark both times, so the empty name
            // did not replace it.
            assertEquals("Interview\u270d", ((TextView) activity.findViewById(R.id.file_name_et)).getText().toString());
        }
        record(activity, 0);
        // The saved file takes the name given, plus the format's extension.
        assertEquals("Interview.wav", save(activity)[0].getName());
    }

    @Test
    public void monitoringMovesTheMetersWritesNothingAndEndsWhenTheScreenCloses() throws Exception {
        MainActivity activity = open(OutputFormat.WAV, RATE, AudioFormat.CHANNEL_IN_MONO);
        // Monitoring is running and its amplitude is above zero, so the meters have a level to
        // show.
        await(() -> PhoneRecorder.getInstance(app).isDemo() && PhoneRecorder.getInstance(app).getNormalizeAmplitude() > 0);
        Device.run(1000);
        assertEquals(0, written());
        // Monitoring writes no bytes and saves no recording.
        assertEquals(0, recordings().length);
        activity.finish();
        Device.run();
        // Closing the screen ends monitoring and leaves the recorder idle.
        assertTrue(PhoneRecorder.getInstance(app).isIdle());
    }

    @Test
    public void recordingTakesTheAudioSourceThatTheProfileGotWhileMonitoring() throws Exception {
        MainActivity activity = open(OutputFormat.WAV, RATE, AudioFormat.CHANNEL_IN_MONO);
        await(() -> PhoneRecorder.getInstance(app).isDemo());
        // The AudioRecord opened for monitoring uses the profile's default source.
        assertEquals(MediaRecorder.AudioSource.DEFAULT, PhoneRecorder.getInstance(app).mRecorder.getAudioSource());
        // the profile's source changed, as its editor does beside the main screen
        ProfileManager.get(app).getSelected().audioSource = MediaRecorder.AudioSource.CAMCORDER;
        ProfileManager.get(app).onProfileChanged();
        tap(activity, R.id.pause_record_btn);
        await(() -> PhoneRecorder.getInstance(app).isApplying() && written() > 0);
        // Starting to record opens the microphone again with the source set while monitoring.
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, PhoneRecorder.getInstance(app).mRecorder.getAudioSource());
    }

    private AudioEffect effect(String name) throws Exception {
        // Reads a private effect field of Recorder by reflection. The result is null when that
        // effect was not created.
        Field field = Recorder.class.getDeclaredField(name);
        field.setAccessible(true);
        return (AudioEffect) field.get(PhoneRecorder.getInstance(app));
    }

    @Test
    public void gainSilenceAndEffectsFollowTheProfile() throws Exception {
        Profile profile = select(OutputFormat.WAV, RATE, AudioFormat.CHANNEL_IN_MONO);
        // Gain 2 doubles the tone's 10000 amplitude, so the saved peak should be about 20000,
        // within 10.
        profile.gain = 2;
        profile.removeEcho = true;
        profile.put(app);
        MainActivity activity = (MainActivity) Device.launch(new Intent(app, MainActivity.class), -1);
        record(activity, RATE * 2);
        short max = 0;
        for (short sample : samples(save(activity)[0])) {
            max = (short) Math.max(max, sample);
        }
        assertEquals(20000, max, 10);
        // echo removal is on and the noise suppressor off in this profile
        assertTrue(effect("mEchoCanceler") instanceof AcousticEchoCanceler && effect("mEchoCanceler").getEnabled());
        // No noise suppressor object exists at all, since the profile leaves it off.
        assertNull(effect("mNoiseSuppressor"));

        // a silent microphone under a skip-silence threshold writes no audio
        profile.silence = 40;
        profile.put(app);
        ProfileManager.get(app).onProfileChanged();
        // The first recording is removed, so the later save()[0] is the silent take.
        recordings()[0].delete();
        // the monitor that follows the save runs, so closing the screen releases its microphone
        await(() -> PhoneRecorder.getInstance(app).isDemo());
        Device.microphone(null);
        activity.finish();
        Device.run();
        // A new screen, opened with the microphone silent and the threshold at 40, starts a fresh
        // monitor.
        activity = (MainActivity) Device.launch(new Intent(app, MainActivity.class), -1);
        await(() -> PhoneRecorder.getInstance(app).isDemo());
        tap(activity, R.id.pause_record_btn);
        Device.run(1500);
        // Under the threshold, nothing past the header is written, so the file holds zero samples.
        assertEquals(0, samples(save(activity)[0]).length);
    }

    @Test
    public void aMicrophoneThatFailedIsReleasedWhenRecordingStartsAgain() throws Exception {
        // another app holds the microphone: the first session's reads fail, the next one hears silence
        final AudioRecord[] failed = new AudioRecord[1];
        // The first AudioRecord to read is remembered, and every read from it fails. All later
        // ones wait 20 ms and report size samples without filling the array.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                // Reads can come from different recorder threads, so claiming the first record is
                // synchronized.
                synchronized (failed) {
                    if (failed[0] == null) {
                        failed[0] = record;
                    }
                }
                if (record == failed[0]) {
                    return AudioRecord.ERROR_INVALID_OPERATION;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        // what the test before logged as its services closed
        int logged = ShadowLog.getLogsForTag("Recordr").size();
        MainActivity activity = open(OutputFormat.WAV, RATE, AudioFormat.CHANNEL_IN_MONO);
        // the failed session is discarded and its service stopped before the user taps Record
        await(() -> failed[0] != null && ShadowLog.getLogsForTag("Recordr").stream().skip(logged)
                .anyMatch(log -> log.msg.startsWith("PhoneRecordService onDestroy()")));
        // Gives the recorder time to settle before the user taps record.
        Device.run(500);
        tap(activity, R.id.pause_record_btn);
        await(() -> PhoneRecorder.getInstance(app).isApplying());
        // The failed AudioRecord has been released, which puts it in the uninitialized state.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, failed[0].getState());
        save(activity);
    }

    @Test
    public void aPausedRecordingLeftByItsScreenIsSavedAndResumedWhenTheScreenReturns() throws Exception {
        MainActivity activity = open(OutputFormat.WAV, RATE, AudioFormat.CHANNEL_IN_MONO);
        record(activity, RATE * 2);
        tap(activity, R.id.pause_record_btn);
        await(() -> PhoneRecorder.getInstance(app).isPaused());
        long first = written();
        // Finishing the screen while paused leaves the recorder idle but keeping its saved values
        // for a resume.
        activity.finish();
        await(() -> PhoneRecorder.getInstance(app).isIdle());
        assertTrue(PhoneRecorder.getInstance(app).hasSavedValues());

        activity = (MainActivity) Device.launch(new Intent(app, MainActivity.class), -1);
        // The returning screen restores the paused state from those saved values.
        await(() -> PhoneRecorder.getInstance(app).isPaused());
        tap(activity, R.id.pause_record_btn);
        await(() -> written() > first + RATE * 2);
        File[] files = save(activity);
        assertEquals(1, files.length);
        // The file's sample bytes must exceed both parts together. first includes the 44-byte
        // header, so it is taken off.
        assertTrue(samples(files[0]).length * 2 > first + RATE * 2 - 44);
    }

    @Test
    public void lowBatteryAndLowStorageSaveTheRecordingAndTheirNoticesOpenTheAutoSaveScreen() throws Exception {
        MainActivity activity = open(OutputFormat.WAV, RATE, AudioFormat.CHANNEL_IN_MONO);
        record(activity, RATE * 2);
        // A BATTERY_LOW broadcast and then a sticky level of 2 trigger the automatic save of the
        // running recording.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 2));
        await(() -> recordings().length > 0 && PhoneRecorder.getInstance(app).isIdleOrDemo());

        // Notification 105 is the low-battery notice, and its tap opens the AutoSave screen.
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(105);
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(AutoSave.class.getName(), tap.getComponent().getClassName());
        Activity autoSave = Device.launch(tap, -1);
        // The AutoSave screen's message names the saved recording, index 0.
        assertEquals(app.getString(R.string.low_battery_save_message, app.getString(R.string.out_put_file) + "0"),
                ((TextView) autoSave.findViewById(R.id.text)).getText().toString());
        autoSave.finish();
        Device.run();

        // charged again, with 4 MB left: the screen warns, and the next recording is saved at once
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        // With the battery charged and storage nearly full, the next recording is saved as soon as
        // it starts.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4_194_304, 1000, 1000);
        await(() -> PhoneRecorder.getInstance(app).isDemo());
        tap(activity, R.id.pause_record_btn);
        await(() -> recordings().length > 1 && PhoneRecorder.getInstance(app).isIdleOrDemo());
        // The main screen shows its remaining-space view as a warning.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.remain_tv).getVisibility());
        tap = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(106).contentIntent).getSavedIntent();
        assertEquals(2, tap.getIntExtra("case", 0));
        // Notification 106's intent carries case 2 and the second recording's name, index 1.
        assertEquals(app.getString(R.string.out_put_file) + "1", tap.getStringExtra("EXTRA_FILE_PATH"));
    }

    @Test
    public void recordingForAnotherAppStopsAtItsSizeAndReturnsTheFile() throws Exception {
        // AMR, the format a messaging app asks for
        select(OutputFormat.AMR, EncoderFactory.getDefaultSampleRate(OutputFormat.AMR), AudioFormat.CHANNEL_IN_MONO);
        // Capture for another app, limited to 32000 bytes by EXTRA_MAX_BYTES.
        Intent capture = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION).putExtra(MediaStore.Audio.Media.EXTRA_MAX_BYTES, RATE * 2L);
        Activity activity = Device.launch(capture, 7);
        // The screen finishes by itself once the size limit is reached.
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri uri = shadowOf(activity).getResultIntent().getData();
        assertEquals("content", uri.getScheme());
        // The result is a content URI whose stream has at least the requested 32000 bytes.
        assertTrue(app.getContentResolver().openInputStream(uri).available() >= RATE * 2);

        // A second capture with no limit is discarded, so the calling app gets RESULT_CANCELED and
        // no file.
        activity = Device.launch(new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION), 7);
        await(() -> PhoneRecorder.getInstance(app).isApplying());
        tap(activity, R.id.delete_btn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
