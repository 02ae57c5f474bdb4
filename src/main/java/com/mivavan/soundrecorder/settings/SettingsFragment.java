/*
 * Shows the general preference list loaded from an XML resource and reacts to two kinds of events.
 * A click on the output-folder entry opens a folder picker, and a click on the cloud entry starts
 * a separate activity. Changes to stored values are observed only between onResume and onPause.
 * Each change refreshes the output-folder summary and then, depending on the key, enforces
 * media-player hiding, notifies the amplitude helper or gives the recorder a new file name.
 */
package com.mivavan.soundrecorder.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.mivavan.soundrecorder.recorder.AmplitudeUtil;
import com.mivavan.soundrecorder.recorder.Recorder;
import com.mivavan.soundrecorder.ui.filePicker.LocalFolderPicker;
import com.mivavan.soundrecorder.util.AppUtil;
import com.mivavan.soundrecorder.util.FileUtil;
import com.mivavan.soundrecorder.util.LocaleUtil;
import com.hootapps.soundrecorder.R;

public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    /**
     * Reads the folder again through Settings instead of using the changed value, so the summary
     * is correct whichever key triggered the call.
     */
    private void updateSummary() {
        Activity activity = getActivity();
        Preference outputDirPref = findPreference(getString(R.string.pref_output_dir));
        String outputDir = Settings.getOutputDir(activity);
        outputDirPref.setSummary(outputDir);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        // When a language is selected, the hosting activity is relaunched.
        LocaleUtil.locale(this, new LocaleUtil.Callback() {
            @Override
            public void onLanguageSelected(String language) {
                AppUtil.relaunch(SettingsFragment.this.getActivity());
            }
        });

        // Both entries route their clicks to onPreferenceClick, which tells them apart by key.
        findPreference(getString(R.string.pref_output_dir)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.pref_cloud)).setOnPreferenceClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String pref = preference.getKey();
        boolean consumed = false;

        if (pref.equals(getString(R.string.pref_output_dir))) {
            LocalFolderPicker picker = new LocalFolderPicker(getActivity());
            picker.show();
        } else if (pref.equals(getString(R.string.pref_cloud))) {
            Intent cloudSettings = new Intent(getActivity(), CloudSettingsActivity.class);
            startActivity(cloudSettings);
            consumed = true;
        }
        return consumed;
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Refreshes once on every resume, because changes made while the fragment was paused are
        // not delivered to this listener.
        updateSummary();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Runs for every changed key, including keys unrelated to the output folder.
        updateSummary();
        if (key.equals(getString(R.string.pref_hide_from_media_player))) {
            FileUtil.enforeHideMediaPlayer(getActivity());
        } else if (key.equals(getString(R.string.pref_wave_graph))) {
            AmplitudeUtil.onSettingChanged();
        } else if (key.equals(getString(R.string.pref_datetime_filename))) {
            // Builds a new file name and hands it to the shared recorder, so the recorder's
            // current name follows the changed naming setting.
            Recorder.getInstance(getActivity()).setFileName(FileUtil.generateRecordFileName(getActivity()));
        }
    }
}
