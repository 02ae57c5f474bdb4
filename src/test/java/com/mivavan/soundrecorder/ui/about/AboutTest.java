/*
 * Drives the About screen opened from the main screen's drawer and checks what it shows and
 * launches: the version summary in its first preference row, the view intents its four link rows
 * send, and the credits dialog. Screens are opened and rows tapped through the helpers shared from
 * SettingsTest, and outgoing intents are read from Device.opened.
 */
package com.mivavan.soundrecorder.ui.about;

import static com.mivavan.soundrecorder.ui.settings.SettingsTest.fromDrawer;
import static com.mivavan.soundrecorder.ui.settings.SettingsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.hootapps.soundrecorder.R;
import com.mivavan.soundrecorder.Singletons;
import com.mivavan.soundrecorder.host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        Device.boot(null);
    }

    @Test
    public void aboutShowsTheVersionItsLinksOpenTheirPagesOrTheStoreAndCreditsOpen() {
        Activity about = fromDrawer(R.id.action_about);
        // Opening the screen may already have added intents, so clearing here leaves only the ones
        // the four taps below send, and the list can be compared in order.
        Device.opened.clear();
        assertEquals("V.1.0", ((Preference) ((ListView) about.findViewById(android.R.id.list)).getItemAtPosition(0)).getSummary());
        // The rows are tapped in this order, so the expected list follows it: the app-name row
        // leads to the store page built from the package name, and the others lead to URLs from
        // string resources.
        for (int link : new int[]{R.string.app_name, R.string.report_problem, R.string.privacy_policy, R.string.terms_of_service}) {
            tapRow(about, link);
        }
        List<String> opened = new ArrayList<>();
        for (Intent intent : Device.opened) {
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            opened.add(intent.getDataString());
        }
        assertEquals(Arrays.asList("market://details?id=" + app.getPackageName(), app.getString(R.string.issue_tracker),
                app.getString(R.string.privacy_url), app.getString(R.string.tos_url)), opened);

        tapRow(about, R.string.credits);
        AlertDialog credits = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(credits.isShowing());
        // The translators view must hold exactly the first entry of the translator array followed
        // by a newline.
        assertEquals(app.getResources().getStringArray(R.array.translator)[0] + "\n",
                ((TextView) credits.findViewById(R.id.translators)).getText().toString());
    }
}
