/*
 * Runs the cloud-upload settings: an on/off switch, a Google Drive account entry and three
 * upload-condition preferences that are enabled only while cloud is on. Turning the switch on
 * checks the network and starts sign-in unless already signed in. The outcome comes back through
 * onActivityResult or a SignInStateChanged event, and success stores the flag, checks the switch
 * and opens the upload picker once. Preference listening is tied to resume/pause and event-bus
 * registration to start/stop, so callbacks arrive only in those windows.
 */
package com.mivavan.soundrecorder.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.Toast;

import com.mivavan.soundrecorder.Constant;
import com.mivavan.soundrecorder.Settings;
import com.mivavan.soundrecorder.cloud.googleDrive.GoogleDrive;
import com.mivavan.soundrecorder.ui.settings.preferences.GoogleDrivePreference;
import com.mivavan.soundrecorder.util.NetworkUtil;
import com.hootapps.soundrecorder.R;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CloudSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Constant {

    private SwitchPreference cloudPreference;
    private GoogleDrivePreference googleDrivePreference;
    private Preference chargingOnlyPreference;
    private Preference wifiOnlyPreference;
    private Preference roamingPreference;

    /**
     * Captured in onCreate. Every helper below uses it, so they must not run before the fragment
     * is created.
     */
    private Activity context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        addPreferencesFromResource(R.xml.cloud_uploader);
        cloudPreference = (SwitchPreference) findPreference(getString(R.string.pref_cloud));
        googleDrivePreference = (GoogleDrivePreference) findPreference(getString(R.string.pref_google_drive));
        chargingOnlyPreference = findPreference(getString(R.string.pref_google_drive_charging_only));
        wifiOnlyPreference = findPreference(getString(R.string.pref_google_drive_wifi_only));
        roamingPreference = findPreference(getString(R.string.pref_google_drive_roaming));

        // The boolean from verifySignIn is ignored here. The email shown comes from the stored
        // account.
        GoogleDrive.get(getActivity()).verifySignIn();
        updateEmail();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume. Changes made while paused are not heard, which
        // is why onResume refreshes the summary.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        updateSummary();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop. onEvent therefore receives sign-in
        // events only while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * A missing stored account is shown as an empty string, so the preference never receives null.
     */
    private void updateEmail() {
        String email = Settings.getGoogleAccount(context);
        if (email != null) {
            googleDrivePreference.setEmail(email);
        } else {
            googleDrivePreference.setEmail("");
        }
    }

    private void connectGoogleDrive() {
        if (NetworkUtil.isNetworkAvailable(context)) {
            // If already signed in, nothing more happens here, because the enabled flag was
            // already stored by onEnableCloud.
            if (!GoogleDrive.get(context).verifySignIn()) {
                GoogleDrive.get(context).signIn(this);
            }
        } else {
            Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
            // Without a network, the switch and the stored flag are both turned back off.
            onEnableCloudFailed();
        }
    }

    private void onEnableCloud(boolean enable) {
        // The flag is stored before connecting, so a later failure overwrites it with false.
        // Turning the switch off signs out of Drive.
        Settings.setEnableCloud(context, enable);
        if (enable) {
            connectGoogleDrive();
        } else {
            GoogleDrive.get(context).signOut();
        }
        updateSummary();
    }

    private void onEnableCloudFailed() {
        Settings.setEnableCloud(context, false);
        cloudPreference.setChecked(false);
    }

    private void onEnableCloudSuccess() {
        Settings.setEnableCloud(context, true);
        cloudPreference.setChecked(true);
        // The static flag stops a second picker opening when success is reported both by
        // onActivityResult and by an event. The dialog clears the flag in its onDismiss.
        if (!UploadFilePickerDialog.isShowing) {
            UploadFilePickerDialog.isShowing = true;
            new UploadFilePickerDialog().show(getFragmentManager(), null);
        }
    }

    private void updateSummary() {
        boolean enabled = Settings.enableCloud(context);
        // The switch title shows on or off, and the dependent preferences can be edited only while
        // cloud is on.
        cloudPreference.setTitle(enabled ? R.string.on : R.string.off);
        googleDrivePreference.setEnabled(enabled);
        chargingOnlyPreference.setEnabled(enabled);
        wifiOnlyPreference.setEnabled(enabled);
        roamingPreference.setEnabled(enabled);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the cloud switch drives sign-in. The three condition keys just push their new
        // values to Drive through updateDrivePreferences.
        if (key.equals(getString(R.string.pref_cloud))) {
            onEnableCloud(Settings.enableCloud(context));
        } else if (key.equals(getString(R.string.pref_google_drive_charging_only)) ||
                key.equals(getString(R.string.pref_google_drive_wifi_only)) ||
                key.equals(getString(R.string.pref_google_drive_roaming))) {
            GoogleDrive.get(context).updateDrivePreferences();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GoogleDrive.SignInStateChanged state) {
        // The email is refreshed before the switch is set, whichever way sign-in went.
        updateEmail();
        // state 1 means signed in
        if (state.state == 1) {
            onEnableCloudSuccess();
        } else {
            onEnableCloudFailed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the Google Drive sign-in request
        if (requestCode == 100) {
            // A true result goes to the success path. A false result reverts the switch and
            // refreshes the email, which may now be empty.
            if (!GoogleDrive.get(context).onActivityResult(requestCode, resultCode, data)) {
                onEnableCloudFailed();
                updateEmail();
            } else {
                onEnableCloudSuccess();
            }
            updateSummary();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. Granted retries connecting; denied or empty
        // reverts the switch and signs out.
        if (requestCode == 4) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                connectGoogleDrive();
            } else {
                onEnableCloudFailed();
                GoogleDrive.get(context).signOut();
            }
            updateSummary();
        }
    }
}
