/*
 * Drives the app under Robolectric as outside callers would. The callers are a widget placed on a
 * simulated home screen, a plugin host that edits and fires the plugin's setting, and an explicit
 * intent to the debug screen. Before each test, the singletons are reset, the device boots with a
 * generated tone as input, and both recording permissions are granted. Each test then checks the
 * recorder's state, the widget's views or logs, and the files in the record folder. await waits
 * for a condition while the simulated device goes on running, and tearDown brings the recorder
 * back to idle.
 */
package com.mivavan.soundrecorder;

import static com.mivavan.soundrecorder.host.Device.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.hootapps.soundrecorder.R;
import com.mivavan.soundrecorder.core.recorder.PhoneRecorder;
import com.mivavan.soundrecorder.core.recorder.Recorder;
import com.mivavan.soundrecorder.debug.DebugActivity;
import com.mivavan.soundrecorder.host.Device;
import com.mivavan.soundrecorder.host.HomeScreen;
import com.mivavan.soundrecorder.host.LocaleStart;
import com.mivavan.soundrecorder.tasker.PluginBundleValues;
import com.mivavan.soundrecorder.ui.MainActivity;
import com.mivavan.soundrecorder.util.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** The callers from outside the app: the home screen's widgets, a Locale host, a developer's am start. */
@RunWith(RobolectricTestRunner.class)
public class OutsideCallersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The phone recorder, fetched after the reset and boot in setUp so that each test works with
     * that test's setup.
     */
    private Recorder recorder;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        // The generated tone gives recordings real sound, which the level check in the widget test
        // depends on.
        Device.boot(Device.tone(16000, 30, 10000));
        // Granted before any test runs, so taps and plugin fires reach recording without a
        // permission screen.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        recorder = PhoneRecorder.getInstance(app);
    }

    /**
     * The recorder's thread ends within the test, as the process's would: left running (a widget
     * placed, the app's screen closed, it keeps listening) it would outlive the test and act on the
     * next one.
     */
    @After
    public void tearDown() throws InterruptedException {
        // Setting idle and then letting the device run gives the recorder's thread the chance to
        // see the change and end inside this test.
        recorder.setStatus(Recorder.Status.STATUS_IDLE);
        Device.run(1000);
    }


    private static void tap(View widget, int id) {
        widget.findViewById(id).performClick();
        // Running the device after the click lets the work that the click started go ahead before
        // the test reads any views.
        Device.run();
    }

    private File[] recordings() {
        // Only visible regular files count, so hidden entries and subfolders in the record folder
        // are not taken for recordings.
        return FileUtil.getRecordFolder(app).listFiles(file -> file.isFile() && !file.isHidden());
    }

    @Test
    public void widgetsRecordButtonRecordsAndItsSaveButtonInTheSamePlaceSaves() throws Exception {
        View widget = HomeScreen.place("RecordWidget_11");
        View record = widget.findViewById(R.id.record_btn);
        View save = widget.findViewById(R.id.save_btn);
        // Before recording, the save button is INVISIBLE rather than GONE, so it keeps its place
        // in the layout.
        assertEquals(View.INVISIBLE, save.getVisibility());

        tap(widget, R.id.record_btn);
        await(() -> recorder.getRecordedTime() > 0 && save.getVisibility() == View.VISIBLE);
        // While recording, the record button turns invisible and the save button shows, so the two
        // take turns in the same spot.
        assertEquals(View.INVISIBLE, record.getVisibility());
        tap(widget, R.id.save_btn);
        await(() -> recordings().length == 1 && record.getVisibility() == View.VISIBLE);
        // The size check shows that audio was written into the saved file.
        assertTrue(recordings()[0].length() > 1000);
    }

    @Test
    public void widgetRedrawsItsTimeAndLevelWhileRecordingWithTheAppClosedAndOpensTheApp() throws Exception {
        View widget = HomeScreen.place("RecordWidget_31_circle");
        TextView time = widget.findViewById(R.id.time_tv);
        ProgressBar level = widget.findViewById(R.id.amply);
        // The level bar stays hidden until a recording starts.
        assertEquals(View.INVISIBLE, level.getVisibility());

        tap(widget, R.id.record_btn);
        // The time text leaving "0:00" shows the widget was redrawn while recording with no app
        // screen open.
        await(() -> !time.getText().toString().equals("0:00"));
        assertEquals(View.VISIBLE, level.getVisibility());
        // A progress above zero comes from the tone's input level.
        assertTrue(level.getProgress() > 0);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.pause_btn).getVisibility());

        tap(widget, R.id.app_btn);
        // The app button brings MainActivity to the top of the simulated device.
        assertTrue(Device.top() instanceof MainActivity);
    }

    @Test
    public void pluginEditsAnActionThatItsFiresCarryOut() throws Exception {
        Activity edit = LocaleStart.edit(null, null);
        // A fresh edit, given no bundle and no blurb, has the record option selected.
        assertTrue(((RadioButton) edit.findViewById(R.id.opt_record)).isChecked());
        edit.findViewById(R.id.opt_toggle).performClick();
        Intent result = LocaleStart.leave(edit);
        Bundle bundle = result.getBundleExtra(LocaleStart.BUNDLE);
        // The blurb that the host shows for this setting is the toggle string.
        assertEquals(app.getString(R.string.toggle), result.getStringExtra(LocaleStart.BLURB));

        // reopened with the saved setting, it shows that choice and, left unchanged, keeps it
        Activity again = LocaleStart.edit(bundle, result.getStringExtra(LocaleStart.BLURB));
        assertTrue(((RadioButton) again.findViewById(R.id.opt_toggle)).isChecked());
        // A null from leave means the unchanged edit handed back no new setting.
        assertNull(LocaleStart.leave(again));

        LocaleStart.fire(bundle);
        await(() -> recorder.isApplying() && recorder.getRecordedTime() > 0);
        // The same toggle bundle fired a second time stops and saves, leaving one recording and
        // the recorder not applying.
        LocaleStart.fire(bundle);
        await(() -> recordings().length == 1 && !recorder.isApplying());
    }

    @Test
    public void pluginIgnoresAFireWithABundleThatFailsItsChecks() throws Exception {
        Bundle bundle = PluginBundleValues.generateBundle(app, "ACTION_RECORD_APPLY");
        // Adding an extra key to a valid bundle makes it fail the plugin's checks, so the fire
        // below must be ignored.
        bundle.putString("com.hootapps.soundrecorder.EXTRA_STRING_NOTE", "a third key");
        LocaleStart.fire(bundle);
        // A short run gives a wrongly accepted fire time to start recording; the recorder must
        // still be idle and no file written.
        Device.run(500);
        assertTrue(recorder.isIdle());
        assertEquals(0, recordings().length);
    }

    @Test
    public void debugScreenOpenedByItsComponentLogsTheEncoders() {
        // Starts DebugActivity by its class name, the way an am start from outside would.
        Device.launch(new Intent().setClassName(app, DebugActivity.class.getName()), -1);
        // The debug screen logs under the Recordr tag; these two lines name an encoder and its
        // sample rates.
        assertTrue(ShadowLog.getLogsForTag("Recordr").stream().anyMatch(log -> log.msg.startsWith("codec:c2.android.amrnb.encoder")));
        assertTrue(ShadowLog.getLogsForTag("Recordr").stream().anyMatch(log -> log.msg.startsWith("         samrate: [8000,]")));
    }
}
