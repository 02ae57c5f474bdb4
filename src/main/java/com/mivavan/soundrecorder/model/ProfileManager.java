/*
 * Owns the shared list of recording profiles, loaded from the database when the single instance is
 * built, seeded with defaults if the table is empty, and ordered by id. Every change made through
 * add, remove or setSelected ends in onProfileChanged. That call writes all profiles back, pushes
 * gain and silence to the Recorder and posts a ProfileChanged event. One profile is meant to be
 * selected at a time, and getSelected falls back to the first one. A separate config profile
 * stands in for the selected one while the Recorder calibrates.
 */
package com.mivavan.soundrecorder.model;

import android.content.Context;
import android.os.Build;

import com.mivavan.soundrecorder.database.DbHelper;
import com.mivavan.soundrecorder.recorder.OutputFormat;
import com.mivavan.soundrecorder.recorder.Recorder;
import com.mivavan.soundrecorder.util.EventBusUtil;
import com.mivavan.soundrecorder.util.LogUtil;
import com.mivavan.soundrecorder.util.ProfileUtil;
import com.hootapps.soundrecorder.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProfileManager {
    private List profiles;
    private Context context;

    /**
     * Empty event posted after profile state is stored, so listeners reread what they need.
     */
    public static class ProfileChanged{
        
    }

    /**
     * Builds six profiles, seven on API 18 and up, with the second one selected. setFormat is
     * called before setRate because it may reset the rate to the format's first supported value.
     */
    private static ArrayList createDefaults(Context context) {
        ArrayList defaults = new ArrayList();

        Profile profile = new Profile();
        profile.setName(context.getString(R.string.profile_1));
        profile.setFormat(OutputFormat.WAV);
        profile.setRate(ProfileUtil.getSupportedRates(profile.getFormat())[0]);
        defaults.add(profile);
        
        profile = new Profile();
        profile.setName(context.getString(R.string.profile_2));
        profile.setFormat(OutputFormat.AAC);
        profile.setRate(ProfileUtil.getSupportedRates(profile.getFormat())[0]);
        profile.setSelected(true);
        defaults.add(profile);

        profile = new Profile();
        profile.setName(context.getString(R.string.profile_3));
        profile.setFormat(OutputFormat.AAC);
        // This profile takes the last supported rate instead of the first.
        int[] supportedRates = ProfileUtil.getSupportedRates(profile.getFormat());
        profile.setRate(supportedRates[supportedRates.length - 1]);
        defaults.add(profile);

        profile = new Profile();
        profile.setName(context.getString(R.string.profile_4));
        profile.setFormat(OutputFormat.AAC);
        profile.setRate(ProfileUtil.getSupportedRates(profile.getFormat())[0]);
        defaults.add(profile);

        profile = new Profile();
        profile.setName(context.getString(R.string.profile_5));
        profile.setFormat(OutputFormat.AAC);
        profile.setSilence(40);
        profile.setRate(ProfileUtil.getSupportedRates(profile.getFormat())[0]);
        defaults.add(profile);

        profile = new Profile();
        profile.setName(context.getString(R.string.profile_6));
        profile.setFormat(OutputFormat.MP3);
        profile.setRate(ProfileUtil.getSupportedRates(profile.getFormat())[0]);
        defaults.add(profile);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
          profile = new Profile();
          profile.setName(context.getString(R.string.profile_7));
          profile.setFormat(OutputFormat.MP4);
          profile.setRate(ProfileUtil.getSupportedRates(profile.getFormat())[0]);
          defaults.add(profile);
        }

        return defaults;
    }

    private static ArrayList list(Context context){
        ArrayList profiles = DbHelper.getProfileContract(context).getAll();
        // On an empty table the defaults are stored one by one, and put gives each its row id
        // before the sort below.
        if(profiles.isEmpty()) {
            profiles = createDefaults(context);
            for (Object p : profiles) {
                Profile profile = (Profile) p;
                profile.put(context);
            }
        }

        // Ascending id keeps the list in insertion order, so stored defaults appear in the order
        // they were created.
        Collections.sort(profiles, new Comparator<Profile>() {
            @Override
            public int compare(Profile lhs, Profile rhs) {
                return lhs.getId() < rhs.getId() ? -1 : 1;
            }
        });

        return profiles;
    }

    private static ProfileManager instance;
    private Profile configProfile;

    public static synchronized ProfileManager get(Context context){
        if(instance == null){
            instance = new ProfileManager(context);
        }

        return instance;
    }

    private ProfileManager(Context context){
        this.context = context;
        profiles = list(context);
    }

    public boolean add(Profile profile, boolean last){
        // Names must be unique; a taken name leaves the list unchanged and returns false.
        if(!profileNameExists(profile.getName())){
            profiles.add(profile);
            if(last){
                setSelected(profile.getId());
            }
            onProfileChanged();
            return true;
        }else{
            LogUtil.e("Profile name is exists");
        }
        return false;
    }

    public String generateProfileName() {
        int i = 0;
        String name = null;
        // Counts up from 1 until a free name is found: if suffixes 1 and 2 are taken, suffix 3 is
        // returned.
        do{
            i++;
            name = String.format("%s#%s", context.getString(R.string.profile), i);
        }while(profileNameExists(name));
        return name;
    }

    public Profile getById(long profileId){
        for(Object p : profiles){
            Profile profile = (Profile) p;
            if(profile.getId() == profileId){
                return profile;
            }
        }
        return null;
    }

    public Profile getByName(String name){
        // A null name matches nothing, so profileNameExists(null) is false.
        if(name != null) {
            for (Object p : profiles) {
                Profile profile = (Profile) p;
                if (profile.getName().equals(name)) {
                    return profile;
                }
            }
        }
        return null;
    }

    public Profile getConfigProfile() {
        return configProfile;
    }

    public Profile getSelected(){
        for(Object p: profiles){
            Profile profile = (Profile) p;
            if (profile.isSelected()) {
                return profile;
            }
        }
        //force first item selected
        ((Profile)profiles.get(0)).setSelected(true);
        ((Profile)profiles.get(0)).put(context);
        return (Profile)profiles.get(0);
    }

    /**
     * Every profile is written back, not only the changed one, and then the gain and silence of
     * the profile the Recorder records with (the one configured while it calibrates, else the
     * selected one) are pushed to the Recorder.
     */
    public void onProfileChanged(){

        for(Object p: profiles){
            Profile profile = (Profile) p;
            profile.put(context);
        }

        Recorder recorder = Recorder.getInstance(context);

        // Falls back to the selected profile when not calibrating or when no config profile was
        // set.
        Profile recording = recorder.isCalibrateMode() && configProfile != null ? configProfile : getSelected();
        recorder.setGain(recording.getGain());
        recorder.setSilence(recording.getSilence());

        EventBusUtil.post(new ProfileChanged(), context);
    }

    public boolean profileNameExists(String name){
        return getByName(name) != null;
    }

    public List profiles() {
        return profiles;
    }

    public boolean remove(Profile profile) {
        if(profiles.contains(profile)){
            // The last remaining profile cannot be removed, so this method keeps at least one
            // profile in the list.
            if(profiles.size() == 1){
                LogUtil.e("Must have at least one profile in list");
                return false;
            }
            profiles.remove(profile);
            profile.delete(context);
            // When the removed profile was selected, the selection passes to whatever is now
            // first, and onProfileChanged then stores that flag.
            if(profile.isSelected()){
                ((Profile)profiles.get(0)).setSelected(true);
            }
            onProfileChanged();
            return true;
        }
        // A profile not in the list also returns true, with no change.
        return true;
    }

    public void setConfigProfile(Profile configProfile) {
        this.configProfile = configProfile;
    }

    public void setSelected(long profileId){
        // Profiles with this id are selected and all others cleared; an id that matches nothing
        // leaves none selected until getSelected picks the first.
        for(Object p: profiles){
            Profile profile = (Profile) p;
            if(profile.getId() == profileId){
                profile.setSelected(true);
            }else{
                profile.setSelected(false);
            }
        }
        onProfileChanged();
    }

}
