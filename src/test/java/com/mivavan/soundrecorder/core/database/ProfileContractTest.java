package com.mivavan.soundrecorder.core.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioFormat;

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
    public void profileIsStoredReadBackUpdatedAndDeleted() {
        ProfileContract contract = PhoneDbHelper.get().profileContract;
        Profile profile = new Profile();
        profile.name = "Interview";
        profile.setFormat(OutputFormat.AMR);
        profile.gain = 2.5f;
        profile.silence = 30;
        profile.noiseSuppressor = true;
        profile.put(context);
        assertTrue(profile.id > 0);

        Profile read = contract.getAll().get(0);
        assertEquals(profile.id, read.id);
        assertEquals("Interview", read.name);
        assertEquals(OutputFormat.AMR, read.getFormat());
        assertEquals(8000, read.rate);
        assertEquals(AudioFormat.CHANNEL_IN_MONO, read.channel);
        assertEquals(2.5f, read.gain, 0f);
        assertEquals(30, read.silence);
        assertTrue(read.noiseSuppressor);

        read.name = "Lecture";
        read.setFormat(OutputFormat.WAV);
        read.rate = 16000;
        assertEquals(1, contract.update(read));
        Profile updated = contract.getAll().get(0);
        assertEquals("Lecture", updated.name);
        assertEquals(OutputFormat.WAV, updated.getFormat());
        assertEquals(16000, updated.rate);

        read.delete(context);
        assertTrue(contract.getAll().isEmpty());
    }

    @Test
    public void defaultProfilesAreMadeAndStoredOnFirstUse() {
        List<Profile> profiles = ProfileManager.get(context).profiles();
        assertEquals(6, profiles.size());
        assertEquals(6, PhoneDbHelper.get().profileContract.getAll().size());
        assertEquals(OutputFormat.WAV, profiles.get(0).getFormat());
        assertEquals(44100, profiles.get(0).rate);
        assertEquals(OutputFormat.MP4, profiles.get(5).getFormat());
        assertEquals(40, profiles.get(4).silence);

        Profile selected = ProfileManager.get(context).getSelected();
        assertEquals(context.getString(R.string.profile_2), selected.name);
        assertEquals(OutputFormat.AAC, selected.getFormat());
        assertEquals(profiles.get(1), selected);
        assertNull(ProfileManager.get(context).getByName("no such profile"));
    }

    @Test
    public void verifyingKeepsSupportedValuesAndReplacesOthersWithDefaults() {
        Profile wav = ProfileManager.get(context).profiles().get(0);
        wav.verifyConfig();
        assertEquals(44100, wav.rate);
        assertEquals(128000, wav.bitrate);

        Profile mp4 = ProfileManager.get(context).profiles().get(5);
        mp4.rate = 12345;
        mp4.verifyConfig();
        assertEquals(44100, mp4.rate);
        assertEquals(44100, PhoneDbHelper.get().profileContract.getAll().get(5).rate);
    }
}
