/*
 * Checks the theme picker opened from the main screen's drawer, and the theme resources. A picked
 * free theme must be stored and the app must come back with its colors. Every theme value the app
 * lists must resolve each attribute its screens read.
 */
package com.mivavan.soundrecorder.ui.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import androidx.recyclerview.widget.RecyclerView;

import com.hootapps.soundrecorder.R;
import com.mivavan.soundrecorder.Singletons;
import com.mivavan.soundrecorder.host.Device;
import com.mivavan.soundrecorder.util.PrefUtils;
import com.mivavan.soundrecorder.util.ThemeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static com.mivavan.soundrecorder.ui.settings.SettingsTest.fromDrawer;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        Device.boot(null);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so only rows
     * on screen can be picked; the host runs after the tap.
     */
    public static void pick(Activity themes, int position) {
        ((RecyclerView) themes.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.performClick();
        Device.run();
    }

    private static int primary(Activity screen) {
        TypedValue value = new TypedValue();
        // Resolves colorPrimary through any references to its final value, so value.data holds the
        // ARGB color.
        screen.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    @Test
    public void aFreeThemeIsStoredAndTheAppRelaunchesWithIt() {
        Activity themes = fromDrawer(R.id.action_theme);
        pick(themes, 2);
        // Row 2 stores the theme value 112; the themes screen finishes, and the screen that comes
        // back resolves the primary color 0xFF388E3C.
        assertEquals(112, ThemeUtil.getTheme(app));
        assertTrue(themes.isFinishing());
        assertEquals(0xFF388E3C, primary(Device.top()));
    }

    @Test
    public void everyThemeHoldsTheAttributesTheScreensRead() {
        int[] attrs = {R.attr.recordLayout, R.attr.appDecibelableView, R.attr.recordWaveStyle, R.attr.soundColorLow,
                R.attr.soundColorCenter, R.attr.soundColorHigh, R.attr.soundColorDemo, R.attr.textColorPlayerPrimary,
                R.attr.colorAccent, R.attr.amplyColorCenter, R.attr.amplyColorHigh, R.attr.amplyColorLow, R.attr.amplyColorNo,
                R.attr.amplyColorRun, R.attr.noiseColorCenter, R.attr.noiseColorHigh, R.attr.noiseColorLow, R.attr.noiseMax,
                R.attr.noiseMin, R.attr.noiseShape};
        // obtainStyledAttributes expects attribute ids in ascending order, so the array is sorted
        // first; the failure message reads attrs[i] after the sort, so it names the matching
        // attribute.
        Arrays.sort(attrs);
        for (int theme : app.getResources().getIntArray(R.array.theme_values)) {
            // Each theme value is written to the preference before ThemeUtil.getThemeId is called,
            // and the style id it returns is applied to a fresh ContextThemeWrapper.
            PrefUtils.setInt(app, R.string.pref_theme, theme);
            TypedArray values = new ContextThemeWrapper(app, ThemeUtil.getThemeId(app)).obtainStyledAttributes(attrs);
            for (int i = 0; i < attrs.length; i++) {
                assertTrue(theme + " " + app.getResources().getResourceEntryName(attrs[i]), values.hasValue(i));
            }
            // recycle releases the TypedArray, so each theme obtains a new one.
            values.recycle();
        }
    }
}
