/*
 * Turns cloud backup to Google Drive on or off and edits its sync conditions (charging only,
 * roaming, Wi-Fi only). onCheckedChanged ignores switch changes not made by the user, stores the
 * flag through Settings and, for the sync options, asks GoogleDrive to apply them. Turning on
 * needs the GET_ACCOUNTS permission (request code 4) and a sign-in result (request code 100), and
 * both callbacks settle the switch and the stored flag. updateLayout redraws every switch from the
 * stored preferences, and the EventBus registration from onStart to onStop delivers sign-in
 * changes that refresh the email label.
 */
package com.mivavan.soundrecorder.settings;

import de.greenrobot.event.EventBus;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.soundrecorder.BaseActivity;
import com.mivavan.soundrecorder.cloud.googleDrive.GoogleDrive;
import com.mivavan.soundrecorder.util.NetworkUtil;
import com.mivavan.soundrecorder.util.PermissionUtil;
import com.mivavan.soundrecorder.util.PrefUtils;
import com.hootapps.soundrecorder.R;

public class CloudSettingsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    Toolbar mToolbar;

    private View mMain;
    private TextView mOnOffTv;
    private Switch mOnOffSw;

    private TextView mEmailTv;
    private Switch mChargingOnly;
    private Switch mRoaming;
    private Switch mWifiOnly;

    private View mGoogleDriveView;
    private RadioButton mGoogleDriveRad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_settings_activity);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.cloud);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().a(true);
            getSupportActionBar().b(true);
        }

        bindViews();
        // Listeners are set only after bindViews, since the switch fields are null until then.
        mOnOffSw.setOnCheckedChangeListener(this);
        mChargingOnly.setOnCheckedChangeListener(this);
        mRoaming.setOnCheckedChangeListener(this);
        mWifiOnly.setOnCheckedChangeListener(this);

        TextView tv3 = (TextView) findViewById(R.id.tv3);
        tv3.setText(getString(R.string.cloud_path, getString(R.string.app_name)));

        // The returned value is not used here; the shown email comes from the stored account in
        // updateEmail.
        GoogleDrive.get(this).verifySignIn();

        updateEmail();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so sign-in events reach this screen
        // only while it is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the switches match the stored preferences after returning from
        // the permission or sign-in screens.
        updateLayout();
    }

    private void bindViews() {
        mMain = findViewById(R.id.main);
        mOnOffTv = (TextView) findViewById(R.id.on_off_tv);
        mOnOffSw = (Switch) findViewById(R.id.on_off_sw);

        mGoogleDriveView = findViewById(R.id.google_drive);
        mGoogleDriveRad = (RadioButton) findViewById(R.id.google_drive_rad);

        mEmailTv = (TextView) findViewById(R.id.tv2);
        mChargingOnly = (Switch) findViewById(R.id.charging_only);
        mRoaming = (Switch) findViewById(R.id.roaming);
        mWifiOnly = (Switch) findViewById(R.id.wifi_only);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (!buttonView.isPressed()) { // only react to changes made by the user, not by setChecked()
            return;
        }

        switch (buttonView.getId()) {

            case R.id.on_off_sw: {
                onEnableCloud(isChecked);
                break;
            }

            case R.id.charging_only: {
                // Each sync option follows the same order: store the new flag, then call
                // updateDrivePreferences.
                Settings.setGoogleDriveChargingOnly(this, isChecked);

                GoogleDrive.get(this).updateDrivePreferences();
                break;
            }

            case R.id.wifi_only: {
                Settings.setGoogleDriveWifiOnly(this, isChecked);
                GoogleDrive.get(this).updateDrivePreferences();
                break;
            }

            case R.id.roaming: {
                Settings.setGoogleDriveRoaming(this, isChecked);
                GoogleDrive.get(this).updateDrivePreferences();
                break;
            }
        }
    }

    private void onEnableCloud(boolean isChecked) {
        // The flag is stored before the permission check and is set back to false below when
        // getPermission returns false.
        Settings.setEnableCloud(this, isChecked);

        if (isChecked) {
            // When getPermission returns true, the layout is refreshed and the connection starts;
            // when false, switch and flag go off, and a later grant for request code 4 turns them
            // back on in onRequestPermissionsResult.
            if (PermissionUtil.getPermission(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 4)) {
                updateLayout();
                connectGoogleDrive();
            } else {
                mOnOffSw.setChecked(false);
                Settings.setEnableCloud(this, false);
            }
        } else {
            // Turning off refreshes the layout first, which hides the settings panel, then signs
            // out.
            updateLayout();
            GoogleDrive.get(this).signOut();
        }
    }

    private void connectGoogleDrive() {
        // Without a network only a toast is shown; the switch and the stored flag stay on and no
        // sign-in is attempted.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
        }

        else {
            // signIn is started only when verifySignIn reports false.
            if (!GoogleDrive.get(this).verifySignIn()) {
                GoogleDrive.get(this).signIn(this);
            }
        }
    }

    /**
     * Update the shown account email
     */
    private void updateEmail() {
        String email = Settings.getGoogleAccount(this);
        // With no stored account the label keeps whatever text it already had.
        if (email != null) {
            mEmailTv.setText(email);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 100 is passed to GoogleDrive; its boolean result decides whether the
        // switch and stored flag end on or off.
        if (requestCode == 100) {
            if (!GoogleDrive.get(this).onActivityResult(requestCode, resultCode, data)) {
                mOnOffSw.setChecked(false);
                Settings.setEnableCloud(this, false);
                updateEmail();
            } else {
                mOnOffSw.setChecked(true);
                Settings.setEnableCloud(this, true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 4) {
            // An empty grantResults array is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mOnOffSw.setChecked(true);
                // Stored before updateLayout, which shows the stored flag.
                Settings.setEnableCloud(this, true);
                updateLayout();
                connectGoogleDrive();
            } else {
                // On denial only the switch is reset; the onEnableCloud path has already stored
                // false.
                mOnOffSw.setChecked(false);
            }
        }
    }

    // REGION EVENTBUS
    public void onEventMainThread(GoogleDrive.SignInStateChanged event) {
        // Delivered on the main thread by EventBus, so the label can be changed directly.
        updateEmail();
    }

    /**
     * Update cloud switch, settings and visibility of other components
     */
    private void updateLayout() {
        // cloud switch
        mOnOffSw.setChecked(PrefUtils.getBoolean(this, R.string.pref_cloud, false));

        // settings
        mChargingOnly.setChecked(Settings.isGoogleDriveChargingOnly(this));
        // Roaming is shown as on until the user changes it, because its stored default is true.
        mRoaming.setChecked(Settings.isGoogleDriveRoaming(this));
        mWifiOnly.setChecked(Settings.isGoogleDriveWifiOnly(this));

        // on/off
        mOnOffTv.setText(mOnOffSw.isChecked() ? getString(R.string.on) : getString(R.string.off));
        // Visibility follows the switch just loaded from pref_cloud, so the settings panel is
        // hidden whenever the stored flag is false.
        int visibility = mOnOffSw.isChecked() ? View.VISIBLE : View.GONE;
        mMain.setVisibility(visibility);

        // cloud type
        int cloudType = PrefUtils.getInt(this, R.string.pref_cloud_type, 1);
        // The cloud type defaults to 1, and the radio button is checked only for 1; a stored 2
        // leaves it unchecked.
        mGoogleDriveRad.setChecked(cloudType == 1);
    }
}
