/*
 * Checks that the profile store builds and saves its default profiles the first time it is asked
 * for them. It also checks that the second default profile is the one selected. Verifying a
 * profile keeps values it supports, replaces an unsupported sample rate with 44100 and saves that
 * change. setUp resets the shared singletons before each test, and both tests rely on starting
 * from that reset state.
 */
package com.mivavan.soundrecorder.core.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.hootapps.soundrecorder.R;
import com.mivavan.soundrecorder.Singletons;
import com.mivavan.soundrecorder.core.encoder.OutputFormat;
import com.mivavan.soundrecorder.core.model.Profile;
import com.mivavan.soundrecorder.core.model.ProfileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileContractTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
    }

    @Test
    public void defaultProfilesAreMadeAndStoredOnFirstUse() {
        List<Profile> profiles = ProfileManager.get(context).profiles();
        assertEquals(6, profiles.size());
        // The database contract holds the same six rows, so the defaults are written to storage
        // and not only kept in the manager's list.
        assertEquals(6, PhoneDbHelper.get().profileContract.getAll().size());
        assertEquals(OutputFormat.WAV, profiles.get(0).getFormat());
        assertEquals(44100, profiles.get(0).rate);
        assertEquals(OutputFormat.MP4, profiles.get(5).getFormat());
        assertEquals(40, profiles.get(4).silence);

        Profile selected = ProfileManager.get(context).getSelected();
        assertEquals(context.getString(R.string.profile_2), selected.name);
        assertEquals(OutputFormat.AAC, selected.getFormat());
        // The selection is the list's second entry: the AAC profile named by profile_2. An unknown
        // name gives null rather than a fallback profile.
        assertEquals(profiles.get(1), selected);
        assertNull(ProfileManager.get(context).getByName("no such profile"));
    }

    @Test
    public void verifyingKeepsSupportedValuesAndReplacesOthersWithDefaults() {
        Profile wav = ProfileManager.get(context).profiles().get(0);
        // The WAV default already holds supported values, so verifying it leaves its rate and
        // bitrate as they were.
        wav.verifyConfig();
        assertEquals(44100, wav.rate);
        assertEquals(128000, wav.bitrate);

        Profile mp4 = ProfileManager.get(context).profiles().get(5);
        mp4.rate = 12345;
        // 12345 is replaced by 44100, and the stored sixth row shows the same rate, so
        // verifyConfig also persists what it corrects.
        mp4.verifyConfig();
        assertEquals(44100, mp4.rate);
        assertEquals(44100, PhoneDbHelper.get().profileContract.getAll().get(5).rate);
    }
}
