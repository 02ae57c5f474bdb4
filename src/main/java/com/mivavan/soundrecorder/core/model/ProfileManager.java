/*
 * Owns the single in-memory list of recording profiles, loaded from the phone database and seeded
 * with six built-in profiles when the table is empty. Selection is a flag on each profile:
 * setSelected marks one and clears the rest, getSelected falls back to the first profile, and
 * remove moves the flag to the first when the selected one goes. Changes made through add, remove
 * and setSelected end in onProfileChanged, which saves all profiles, pushes gain and silence to
 * the recorder and posts ProfileChanged.
 */
package com.mivavan.soundrecorder.core.model;

import android.content.Context;

import com.mivavan.soundrecorder.core.database.PhoneDbHelper;
import com.mivavan.soundrecorder.core.encoder.EncoderFactory;
import com.mivavan.soundrecorder.core.encoder.OutputFormat;
import com.mivavan.soundrecorder.core.recorder.PhoneRecorder;
import com.mivavan.soundrecorder.core.recorder.Recorder;
import com.mivavan.soundrecorder.util.EventBusUtil;
import com.mivavan.soundrecorder.util.LogUtil;
import com.hootapps.soundrecorder.R;

import java.util.ArrayList;
import java.util.List;

public class ProfileManager {
    private static ProfileManager instance;

    private List<Profile> profiles;
    private Context context;
    private Profile configProfile;

    private ProfileManager(Context context) {
        this.context = context;
        profiles = list(context);
    }

    /**
     * Builds six unsaved profiles in order: WAV, four AAC and MP4; the second is selected and the
     * fifth has a silence threshold of 40. After setFormat fits rate and bitrate to the format's
     * lists, each is replaced by the format's default.
     */
    private static ArrayList<Profile> createDefaults(Context context) {
        ArrayList<Profile> profiles = new ArrayList<>();

        Profile profile = new Profile();
        profile.name = context.getString(R.string.profile_1);
        profile.setFormat(OutputFormat.WAV);
        profile.rate = EncoderFactory.getDefaultSampleRate(profile.getFormat());
        profile.bitrate = EncoderFactory.getDefaultBitRate(profile.getFormat());
        profiles.add(profile);

        profile = new Profile();
        profile.name = context.getString(R.string.profile_2);
        profile.setFormat(OutputFormat.AAC);
        profile.rate = EncoderFactory.getDefaultSampleRate(profile.getFormat());
        profile.bitrate = EncoderFactory.getDefaultBitRate(profile.getFormat());
        profile.isSelected = true;
        profiles.add(profile);

        profile = new Profile();
        profile.name = context.getString(R.string.profile_3);
        profile.setFormat(OutputFormat.AAC);
        profile.rate = EncoderFactory.getDefaultSampleRate(profile.getFormat());
        profile.bitrate = EncoderFactory.getDefaultBitRate(profile.getFormat());
        profiles.add(profile);

        profile = new Profile();
        profile.name = context.getString(R.string.profile_4);
        profile.setFormat(OutputFormat.AAC);
        profile.rate = EncoderFactory.getDefaultSampleRate(profile.getFormat());
        profile.bitrate = EncoderFactory.getDefaultBitRate(profile.getFormat());
        profiles.add(profile);

        profile = new Profile();
        profile.name = context.getString(R.string.profile_5);
        profile.setFormat(OutputFormat.AAC);
        profile.silence = 40;
        profile.rate = EncoderFactory.getDefaultSampleRate(profile.getFormat());
        profile.bitrate = EncoderFactory.getDefaultBitRate(profile.getFormat());
        profiles.add(profile);

        profile = new Profile();
        profile.name = context.getString(R.string.profile_7);
        profile.setFormat(OutputFormat.MP4);
        profile.rate = EncoderFactory.getDefaultSampleRate(profile.getFormat());
        profile.bitrate = EncoderFactory.getDefaultBitRate(profile.getFormat());
        profiles.add(profile);
        return profiles;
    }

    /**
     * Same settings as the second built-in profile, selected, but neither stored nor added to the
     * list.
     */
    public static Profile genDefaultProfile(Context context) {
        Profile profile = new Profile();
        profile.name = context.getString(R.string.profile_2);
        profile.setFormat(OutputFormat.AAC);
        profile.rate = EncoderFactory.getDefaultSampleRate(profile.getFormat());
        profile.bitrate = EncoderFactory.getDefaultBitRate(profile.getFormat());
        profile.isSelected = true;
        return profile;
    }

    /**
     * The first caller's Context is kept; building the instance reads, and possibly seeds, the
     * database.
     */
    public static ProfileManager get(Context context) {
        synchronized (ProfileManager.class) {
            if (instance == null)
                instance = new ProfileManager(context);
            return instance;
        }
    }

    private static ArrayList<Profile> list(Context context) {
        ArrayList<Profile> profiles = PhoneDbHelper.get().profileContract.getAll();
        // When nothing is stored, the defaults are saved one by one, so each gets the id returned
        // by insert.
        if (profiles.isEmpty()) {
            profiles = createDefaults(context);
            for (Profile profile : profiles) {
                profile.put(context);
            }
        }
        return profiles;
    }

    /**
     * Names must be unique: a taken name returns false and changes nothing. With notify,
     * setSelected picks the profile by its id and already runs onProfileChanged, which then runs
     * once more.
     */
    public boolean add(Profile profile, boolean notify) {
        if (!profileNameExists(profile.name)) {
            profiles.add(profile);
            if (notify) setSelected(profile.id);
            onProfileChanged();
            return true;
        } else {
            LogUtil.e("Profile name is exists");
            return false;
        }
    }

    /**
     * Counts up from 1 until the profile label followed by "#" and the number is unused, e.g. with
     * #1 and #2 taken it returns #3.
     */
    public String generateProfileName() {
        String s;

        int index = 0;
        do {
            index += 1;
            s = context.getString(R.string.profile) + "#" + index;
        } while (profileNameExists(s));
        return s;
    }

    public Profile getById(long id) {
        for (Profile profile : profiles) {
            if (profile.id == id) return profile;
        }
        return null;
    }

    public Profile getByName(String name) {
        if (name != null) {
            for (Profile profile : profiles) {
                if (profile.name.equals(name)) return profile;
            }
        }
        return null;
    }

    public Profile getConfigProfile() {
        return configProfile;
    }

    /**
     * With no profile flagged, the first one is flagged and saved, so later calls find it; an
     * empty list would throw here.
     */
    public Profile getSelected() {
        for (Profile profile : profiles) {
            if (profile.isSelected) return profile;
        }
        //No profile selected from list
        profiles.get(0).isSelected = true;
        profiles.get(0).put(context);
        return profiles.get(0);
    }

    public void onProfileChanged() {
        // Saves every profile, pushes the gain and the silence threshold of the profile the
        // recorder records with (the one configured while it calibrates, else the selected one)
        // to the recorder and posts ProfileChanged.
        for (Profile profile : profiles) {
            profile.put(context);
        }

        Recorder recorder = PhoneRecorder.getInstance(context);
        // Calibration without a config profile falls back to the selected one.
        Profile recording = recorder.isCalibrateMode() && configProfile != null ? configProfile : getSelected();
        recorder.setGain(recording.gain);
        recorder.setSilenceThreshold(recording.silence);
        EventBusUtil.get().post(new ProfileChanged(), context);
    }

    public boolean profileNameExists(String s) {
        return getByName(s) != null;
    }

    public List<Profile> profiles() {
        return profiles;
    }

    /**
     * A profile not in the list is ignored but still returns true; only the last remaining profile
     * is refused. It is deleted from the database before the selection moves to the new first
     * profile and all are saved.
     */
    public boolean remove(Profile profile) {
        if (profiles.contains(profile)) {
            if (profiles.size() == 1) {
                LogUtil.e("Must have at least one profile in list");
                return false;
            }
            profiles.remove(profile);
            profile.delete(context);
            if (profile.isSelected) {
                profiles.get(0).isSelected = true;
            }
            onProfileChanged();
        }
        return true;
    }

    public void setConfigProfile(Profile profile) {
        this.configProfile = profile;
    }

    /**
     * Each profile's flag is set or cleared and written to the database, and the chosen one gets
     * lastAccess set to now. An id no profile has leaves none flagged, so getSelected inside
     * onProfileChanged then flags the first.
     */
    public void setSelected(long id) {
        for (Profile profile : profiles) {
            if (profile.id == id) {
                profile.isSelected = true;
                profile.lastAccess = System.currentTimeMillis();
            } else {
                profile.isSelected = false;
            }
            PhoneDbHelper.get().profileContract.update(profile);
        }
        onProfileChanged();
    }

    /**
     * Event with no data, posted by onProfileChanged after each profile change.
     */
    public static class ProfileChanged {
    }
}
