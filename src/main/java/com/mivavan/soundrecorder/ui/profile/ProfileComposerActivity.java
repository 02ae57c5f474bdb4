/*
 * Edits one stored profile, chosen by the id in the launching intent, by hosting a
 * ProfileComposerFragment and passing the test, apply and save buttons and the menu's reset, add
 * and delete items to it. While started, the activity listens on the EventBus for recorder service
 * actions and recorder errors. Save and discard events tell the fragment that recording ended, a
 * calibration stop also starts playback, and known error codes become short toasts. The test
 * button's label switches between test and stop depending on whether the recorder is running in
 * calibrate mode.
 */
package com.mivavan.soundrecorder.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.mivavan.soundrecorder.BaseActivity;
import com.mivavan.soundrecorder.Constant;
import com.mivavan.soundrecorder.core.model.Profile;
import com.mivavan.soundrecorder.core.model.ProfileManager;
import com.mivavan.soundrecorder.core.recorder.PhoneRecorder;
import com.mivavan.soundrecorder.core.recorder.RecordService;
import com.mivavan.soundrecorder.core.recorder.Recorder;
import com.hootapps.soundrecorder.R;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ProfileComposerActivity extends BaseActivity implements View.OnClickListener, Constant {

    private TextView mTestBtn;
    private TextView mApplyBtn;
    private TextView mSaveBtn;

    private Profile mProfile;
    private ProfileComposerFragment fragment;
    private ProfileManager mProfileManager;

    /**
     * Shows stop only while a calibration recording is active; an ordinary recording or an idle
     * recorder shows test.
     */
    private void updateLayout() {
        Recorder recorder = PhoneRecorder.getInstance(this);
        if (recorder.isCalibrateMode() && !recorder.isIdle()) {
            mTestBtn.setText(R.string.stop);
        } else {
            mTestBtn.setText(R.string.test);
        }
    }


    void bindViews() {
        mTestBtn = (TextView) findViewById(R.id.test_btn);
        mApplyBtn = (TextView) findViewById(R.id.apply_btn);
        mSaveBtn = (TextView) findViewById(R.id.save_btn);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.test_btn: {
                fragment.onTestBtnClicked();
            }
            break;
            case R.id.apply_btn: {
                fragment.applySettings();
            }
            break;
            case R.id.save_btn: {
                // The save button only finishes the activity, without calling the fragment.
                finish();
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_composer_activity_v2);

        mProfileManager = ProfileManager.get(this);

        Intent intent = getIntent();
        // A missing extra gives -1, which is passed to getById; a null result ends the activity
        // before any view setup, so the fragment and button fields stay unset.
        long profileId = intent.getLongExtra("EXTRA_PROFILE_ID", -1);
        mProfile = mProfileManager.getById(profileId);
        if (mProfile == null) {
            finish();
            return;
        }

        // Marks this profile in the manager as the one being configured, before the fragment is
        // created.
        mProfileManager.setConfigProfile(mProfile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(mProfile.name);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true); //show back button
        }

        fragment = new ProfileComposerFragment();
        // The framework fragment manager is used here, so ProfileComposerFragment must be a
        // platform fragment, unlike the support transaction in ProfileActivity.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment)
                .commitAllowingStateLoss();

        bindViews();
        mTestBtn.setOnClickListener(this);
        mApplyBtn.setOnClickListener(this);
        mSaveBtn.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.profile_composer_menu, menu);
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RecordService.Bus event) {
        // Save and discard end a normal recording, and a calibration stop also plays back what was
        // recorded. Every event, including unrelated actions, refreshes the test button label.
        if ("ACTION_RECORD_SAVE".equals(event.action) || "ACTION_RECORD_DISCARD".equals(event.action)) {
            fragment.onRecordStopped();
        } else if ("ACTION_RECORD_STOP_CALIBRATE".equals(event.action)) {
            fragment.onRecordStopped();
            fragment.playback();
        }
        updateLayout();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Recorder.BusError event) {
        int messageId;
        // Only the four listed codes produce a toast; any other code returns without showing
        // anything.
        switch (event.errorCode) {
            case 100:
                messageId = R.string.failed_to_start_recording;
                break;
            case 4:
                messageId = R.string.audio_format_not_supported;
                break;
            case 2:
                messageId = R.string.error_write_data;
                break;
            case 3: {
                messageId = R.string.mic_in_use;
            }
            break;
            default:
                return;
        }
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow acts like back rather than navigating to a parent screen.
                onBackPressed();
                return true;
            case R.id.menu_reset:
                fragment.resetProfile();
                return true;
            case R.id.menu_add:
                fragment.addProfile();
                return true;
            case R.id.menu_delete:
                fragment.deleteProfile();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is tied to onStart and onStop, so events posted while the activity is
        // stopped are not delivered, and the button label is not refreshed until the next event
        // arrives.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

}
