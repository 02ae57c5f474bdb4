/*
 * Presents the main preferences and shows the current output folder as a summary. While resumed,
 * it reacts to specific preference changes by calling into the file and recorder helpers. Clicking
 * the output-folder entry opens a folder picker, and clicking the cloud entry opens
 * CloudSettingsActivity.
 */
package com.mivavan.soundrecorder.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.mivavan.soundrecorder.Settings;
import com.mivavan.soundrecorder.core.recorder.AmplitudeUtil;
import com.mivavan.soundrecorder.core.recorder.PhoneRecorder;
import com.mivavan.soundrecorder.ui.filePicker.LocalFolderPicker;
import com.mivavan.soundrecorder.util.AppUtil;
import com.mivavan.soundrecorder.util.FileUtil;
import com.mivavan.soundrecorder.util.LocaleUtil;
import com.hootapps.soundrecorder.R;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        // Choosing a language relaunches the hosting activity through AppUtil.relaunch.
        LocaleUtil.locale(this, new LocaleUtil.Callback() {
            @Override
            public void onLanguageSelected(String language) {
                AppUtil.relaunch(getActivity());
            }
        });

        Preference outputDir = findPreference(getString(R.string.pref_output_dir));
        // Within this class, only the output-folder preference is given this fragment as its click
        // listener.
        outputDir.setOnPreferenceClickListener(this);

    }


    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        updateSummary();
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    private void updateSummary() {
        Activity context = getActivity();

        Preference outputDir = findPreference(getString(R.string.pref_output_dir));
        // The summary is read back from Settings rather than from the changed key, so any change
        // refreshes it.
        outputDir.setSummary(Settings.getOutputDir(context));

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Runs for every key before any key-specific action below.
        updateSummary();
        if (key.equals(getString(R.string.pref_hide_from_media_player))) {
            FileUtil.enforeHideMediaPlayer(getActivity());
        } else if (key.equals(getString(R.string.pref_wave_graph))) {
            AmplitudeUtil.onSettingChanged();
        } else if (key.equals(getString(R.string.pref_datetime_filename))) {
            // Toggling date-time file names regenerates the recorder's file name right away.
            PhoneRecorder.getInstance(getActivity()).setFileName(FileUtil.generateRecordFileName(getActivity()));
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (key.equals(getString(R.string.pref_output_dir))) {
            new LocalFolderPicker(getActivity()).show();
            // Returns false for the folder entry after opening the picker. The cloud entry returns
            // true as handled.
            return false;
        } else if (key.equals(getString(R.string.pref_cloud))) {

            startActivity(new Intent(getActivity(), CloudSettingsActivity.class));
            return true;

        }
        return false;
    }

}
