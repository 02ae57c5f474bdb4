/*
 * Lets the user edit one recording profile's name, format, sample rate, channel, gain, silence
 * level, noise suppression and echo removal, and test them with a calibration recording. onCreate
 * finds the profile by the id in the intent, keeps a duplicate as the reset point and gives the
 * profile to ProfileManager as the config profile. Each edit is written straight into mProfile,
 * and onProfileChanged then redraws the views and notifies ProfileManager. Calibration is started
 * and stopped through RecordService actions, and the screen follows recorder state and sound
 * levels through EventBus events it receives only between onResume and onPause.
 */
package com.mivavan.soundrecorder.settings.profile;

import de.greenrobot.event.EventBus;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.soundrecorder.BaseActivity;
import com.mivavan.soundrecorder.dialogs.ConfirmDialog;
import com.mivavan.soundrecorder.dialogs.EditTextDialog;
import com.mivavan.soundrecorder.dialogs.GuideLineDialog;
import com.mivavan.soundrecorder.dialogs.ListDialog;
import com.mivavan.soundrecorder.dialogs.PlaybackDialog;
import com.mivavan.soundrecorder.model.Profile;
import com.mivavan.soundrecorder.model.ProfileManager;
import com.mivavan.soundrecorder.recorder.OutputFormat;
import com.mivavan.soundrecorder.recorder.RecordService;
import com.mivavan.soundrecorder.recorder.Recorder;
import com.mivavan.soundrecorder.ui.views.amplywave.ForegroundAmplyWave;
import com.mivavan.soundrecorder.util.AudioUtil;
import com.mivavan.soundrecorder.util.FileUtil;
import com.mivavan.soundrecorder.util.LogUtil;
import com.mivavan.soundrecorder.util.PrefUtils;
import com.mivavan.soundrecorder.util.ProfileUtil;
import com.hootapps.soundrecorder.R;

import java.io.IOException;

/**
 * mProfile is the profile being edited and mOriginalProfile is its snapshot; the view fields are
 * filled by bindViews in onCreate and must be set before updateLayout runs.
 */
public class ProfileComposerActivity extends BaseActivity implements View.OnClickListener {

    Toolbar mToolbar;
    Profile mProfile;

    private View mName;
    private TextView mNameTv;
    private View mRate;
    private TextView mRateTv;
    private View mChanel;
    private TextView mChanelTv;
    private View mFormat;
    private TextView mFormatTv;
    private ForegroundAmplyWave mAmplyWaveOriginal;
    private ForegroundAmplyWave mAmplyWave;
    private TextView mTestBtn;
    private TextView mApplyBtn;
    private TextView mSaveBtn;
    private TextView mGainTv;
    private TextView mSilenceTv;
    private SeekBar mGainSb;
    private SeekBar mSilenceSb;
    private CheckBox mNoiseSuppressorCb;
    private CheckBox mRemoveEchoCb;
    private TextView mAmplyHint1;
    private TextView mAmplyHint2;

    /**
     * Gain bar progress 0..MAX_PROGRESS maps linearly onto gain MIN_GAIN..MAX_GAIN, so one step is
     * 4.5 / 2850, about 0.0016.
     */
    final float MIN_GAIN = 0.5f;
    final float MAX_GAIN = 5.0f;
    final int MAX_PROGRESS = 2850;
    private Recorder mRecorder;

    private Profile mOriginalProfile;
    /**
     * Set by applySettings while a calibration runs; onRecordStopped consumes it once to start a
     * fresh calibration with the current settings.
     */
    private boolean autoStart = false;
    private View mPreviewView;
    private ProfileManager mProfileManager;

    @Override
    public void onClick(View v) {
        // Name, format, rate, channel and the three buttons are wired in onCreate; the
        // noise_suppressor and remove_echo rows are wired in bindViews.
        switch (v.getId()) {
            case R.id.name:
                editProfileName();
                break;

            case R.id.format:
                pickFormat();
                break;

            case R.id.rate:
                pickRate();
                break;

            case R.id.chanel:
                pickChanel();
                break;

            case R.id.noise_suppressor:
                noiseSuppressor();
                break;

            case R.id.remove_echo:
                removeEcho();
                break;

            case R.id.apply_btn:
                applySettings();
                break;

            case R.id.test_btn:
                onTestBtnClicked();
                break;

            case R.id.save_btn:
                saveSettings();
                break;
        }
    }

    /**
     * Copies the snapshot back into the same mProfile object, so the config profile held by
     * ProfileManager stays the edited one; ProfileManager.onProfileChanged is not called on this
     * path.
     */
    private void resetProfile() {
        mProfile.from(mOriginalProfile);
        updateLayout();
    }

    /**
     * Set to this in onCreate and used by the dialog callbacks.
     */
    Context context;

    private void deleteProfile() {
        // When remove returns false a toast explains that at least one profile must remain and the
        // screen stays open; on success the activity finishes.
        new ConfirmDialog().show(context, R.string.delete_profile, R.string.confirm_delete_profile,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!ProfileManager.get(context).remove(
                                mProfile)) {

                            Toast.makeText(context,
                                    R.string.must_have_at_least_one_profile,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            finish();
                        }
                    }
                });
    }

    private void pickRate() {

        // The rates offered depend on the profile's current format, so the list is built fresh
        // each time.
        final int[] rates = ProfileUtil.getSupportedRates(mProfile.getFormat());

        String[] names = new String[rates.length];
        for (int i = 0; i < rates.length; i++) {
            // A rate of 44100 is shown as "44100Hz"; names and rates share indexes, so the picked
            // index selects the rate.
            names[i] = rates[i] + "Hz";
        }

        new ListDialog().show(this, R.string.sample_rate,
                names, new ListDialog.OnItemPicked() {
                    @Override
                    public void onPicked(int which) {
                        int value = rates[which];

                        mProfile.setRate(value);
                        // true means a user change, which may show the restart guideline dialog.
                        onProfileChanged(true);
                    }
                });
    }

    private void pickFormat() {
        // Entries and values are parallel arrays, so the picked index is looked up in
        // formatValues.
        String[] formatNames = getResources().getStringArray(R.array.pref_output_format_entries);
        final String[] formatValues = getResources().getStringArray(R.array.pref_output_format_values);
        new ListDialog().show(this, R.string.output_format,
                formatNames, new ListDialog.OnItemPicked() {
                    @Override
                    public void onPicked(int which) {
                        String value = formatValues[which];
                        OutputFormat format = ProfileUtil.getFormatFromName(context, value);
                        mProfile.setFormat(format);
                        onProfileChanged(true);
                    }
                });
    }

    private void pickChanel() {
        final int[] channels = ProfileUtil.getSupportedChannels(mProfile.getFormat());
        String[] names = new String[channels.length];
        for (int i = 0; i < channels.length; i++) {
            // Any value other than CHANNEL_IN_MONO is labelled stereo.
            names[i] = channels[i] == AudioFormat.CHANNEL_IN_MONO ? getString(R.string.mono)
                    : getString(R.string.stereo);
        }
        new ListDialog().show(this, R.string.channel,
                names, new ListDialog.OnItemPicked() {
                    @Override
                    public void onPicked(int which) {
                        int value = channels[which];
                        mProfile.setChanel(value);
                        onProfileChanged(true);
                    }
                });
    }


    private void editProfileName() {
        new EditTextDialog().show(this, R.string.profile_name, mProfile.getName(),
                new EditTextDialog.Callback() {
                    @Override
                    public void onTextSelected(final String name) {
                        mProfile.setName(name);
                        // A rename does not need a restart, so no guideline dialog is asked for.
                        onProfileChanged(false);
                    }

                    @Override
                    public void onCancel() {

                    }
                }, new EditTextDialog.VerifyString() {
                    @Override
                    public boolean canAccepted(String str) {
                        // Keeping the profile's own current name is accepted; a name already used
                        // by another profile is rejected with a toast.
                        if (ProfileManager.get(context).profileNameExists(str)
                                && !mProfile.getName().equals(str)) {
                            Toast.makeText(context, R.string.profile_name_exists,
                                    Toast.LENGTH_SHORT).show();
                            return false;
                        }

                        return true;
                    }
                });
    }

    private void addProfile() {

        // Offers a generated name; unlike a rename, any existing name is rejected.
        new EditTextDialog().show(this, R.string.profile_name,
                ProfileManager.get(this).generateProfileName(),
                new EditTextDialog.Callback() {
                    @Override
                    public void onTextSelected(final String name) {
                        Profile p = new Profile();
                        p.setName(name);
                        ProfileManager.get(context).add(p, true);
                        // Later edits on this screen now go to the newly added profile, and so do
                        // reset (to its values as added) and calibration.
                        mProfile = p;
                        mOriginalProfile = mProfile.duplicate();
                        mProfileManager.setConfigProfile(mProfile);
                        updateLayout();
                    }

                    @Override
                    public void onCancel() {

                    }
                }, new EditTextDialog.VerifyString() {
                    @Override
                    public boolean canAccepted(String str) {
                        if (ProfileManager.get(context).profileNameExists(str)) {
                            Toast.makeText(context, R.string.profile_name_exists,
                                    Toast.LENGTH_SHORT).show();
                            return false;
                        }

                        return true;
                    }
                }
        );
    }

    private void noiseSuppressor() {
        // The row click only flips the profile value; updateLayout then calls setChecked, the
        // checkbox listener fires with the same value and notifies again with isPressed false.
        mProfile.setNoiseSuppressor(!mProfile.isNoiseSuppressor());
        onProfileChanged(mNoiseSuppressorCb.isPressed());
    }

    private void removeEcho() {
        mProfile.setRemoveEcho(!mProfile.isRemoveEcho());
        onProfileChanged(mRemoveEchoCb.isPressed());
    }

    /**
     * Pushes every field of mProfile into the views; it runs after each edit, on resume and on
     * recorder events, so it must not change the profile itself.
     */
    final void updateLayout() {
        mToolbar.setTitle(mProfile.getName());
        mNameTv.setText(mProfile.getName());
        mRateTv.setText(mProfile.getRateDisplay());
        mChanelTv.setText(mProfile.getChanelDisplay(this));
        mFormatTv.setText(mProfile.getFormatDisplay(this));

        // Map gain range [MIN_GAIN, MAX_GAIN] onto seek bar range [0, MAX_PROGRESS]
        float gain = mProfile.getGain();
        // Worked example: gain 1.0 gives (1.0 - 0.5) * 2850 / 4.5 = 316.67, which is truncated to
        // 316. The gain listener acts only on the user's moves, so the profile keeps its exact
        // gain and the updateGain -> onProfileChanged -> updateLayout chain does not loop.
        mGainSb.setProgress((int) ((gain - MIN_GAIN) * MAX_PROGRESS / (MAX_GAIN - MIN_GAIN)));
        mGainTv.setText(String.format("%.1f", gain));

        // setProgress clamps to the bar's max and fires the silence listener when the value
        // changes, so updateSilence writes the same value back and one more redraw follows; that
        // pass sets an equal progress and stops there.
        mSilenceSb.setProgress(mProfile.getSilence());
        // Reads the bar rather than the profile, so a stored value above the bar max is shown
        // clamped.
        mSilenceTv.setText(getString(R.string.dB, mSilenceSb.getProgress()));

        mNoiseSuppressorCb.setChecked(mProfile.isNoiseSuppressor());
        mRemoveEchoCb.setChecked(mProfile.isRemoveEcho());

        // While a normal recording runs, the waves are hidden and hints shown instead
        if (mRecorder.isIdle() || mRecorder.isCalibrateMode()) {
            mAmplyHint1.setVisibility(View.INVISIBLE);
            mAmplyHint2.setVisibility(View.INVISIBLE);

            mAmplyWave.setVisibility(View.VISIBLE);
            mAmplyWaveOriginal.setVisibility(View.VISIBLE);
        } else {
            mAmplyHint1.setVisibility(View.VISIBLE);
            mAmplyHint2.setVisibility(View.VISIBLE);

            mAmplyWave.setVisibility(View.INVISIBLE);
            mAmplyWaveOriginal.setVisibility(View.INVISIBLE);
        }

        // Stop is shown only while a calibration is actually running.
        if (mRecorder.isCalibrateMode() && !mRecorder.isIdle()) {
            mTestBtn.setText(R.string.stop);
        } else {
            mTestBtn.setText(R.string.test);
        }
    }

    private void onTestBtnClicked() {
        // A normal recording blocks this; otherwise the button toggles calibration, and the stop
        // action later opens playback through the event handler.
        if (canCalibrate()) {
            if (mRecorder.isIdle()) {
                mPreviewView.setVisibility(View.VISIBLE);
                mPreviewView.requestFocus();
                RecordService.start(this, "ACTION_RECORD_START_CALIBRATE");
            } else {
                RecordService.start(this, "ACTION_RECORD_STOP_CALIBRATE");
            }
        }
    }

    private void applySettings() {
        // Unlike Test, pressing this while calibrating stops and then restarts calibration, so the
        // new settings take effect.
        if (canCalibrate()) {
            if (mRecorder.isIdle()) {
                mPreviewView.setVisibility(View.VISIBLE);
                mPreviewView.requestFocus();
                RecordService.start(this, "ACTION_RECORD_START_CALIBRATE");
            } else {
                // Restart calibration once the current one has stopped
                autoStart = true;
                RecordService.start(this, "ACTION_RECORD_STOP_CALIBRATE");
            }
        }
    }

    private boolean canCalibrate() {
        // Allowed when idle or already calibrating; a normal recording blocks calibration with a
        // toast.
        if (mRecorder.isIdle() || mRecorder.isCalibrateMode()) {
            return true;
        }

        Toast.makeText(this, R.string.can_not_calibrate_while_recording,
                Toast.LENGTH_SHORT).show();
        return false;
    }

    private void saveSettings() {
        // Edits are already written into mProfile and reported to ProfileManager as they happen,
        // so closing the screen is all this does.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_composer_activity);

        Intent intent = getIntent();

        mProfileManager = ProfileManager.get(this);

        // A missing extra gives -1; if no profile is found the activity finishes and returns
        // before any view is bound.
        long id = intent.getLongExtra("EXTRA_PROFILE_ID", -1);
        mProfile = mProfileManager.getById(id);

        if (mProfile == null) {
            finish();
            return;
        } else {
            // This is set for the life of the screen: cleared in onStop, set again in onResume.
            mProfileManager.setConfigProfile(mProfile);
        }

        // The duplicate is the state that Reset restores.
        mOriginalProfile = mProfile.duplicate();

        context = this;

        mRecorder = Recorder.getInstance(this);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(mProfile.getName());
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().c(true);
            getSupportActionBar().b(true);
        }

        mPreviewView = findViewById(R.id.preview);
        bindViews();

        // The gain bar works in MAX_PROGRESS steps, while the silence bar counts decibels from 0
        // to the recorder's maximum.
        mGainSb.setMax(MAX_PROGRESS);
        mSilenceSb.setMax(mRecorder.getMaxDecibel());

        mName.setOnClickListener(this);
        mRate.setOnClickListener(this);
        mChanel.setOnClickListener(this);
        mFormat.setOnClickListener(this);
        mTestBtn.setOnClickListener(this);
        mApplyBtn.setOnClickListener(this);
        mSaveBtn.setOnClickListener(this);

        mGainSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user moves change the gain; programmatic setProgress from updateLayout is
                // ignored.
                if (fromUser) {
                    updateGain();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mSilenceSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Unlike the gain bar, this reacts to programmatic changes too; see updateLayout
                // for why that settles.
                updateSilence();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mNoiseSuppressorCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed is true only for a direct tap on the checkbox, so only that path can
                // show the guideline dialog; setChecked from updateLayout passes false.
                mProfile.setNoiseSuppressor(isChecked);
                onProfileChanged(buttonView.isPressed());
            }
        });

        mRemoveEchoCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mProfile.setRemoveEcho(isChecked);
                onProfileChanged(buttonView.isPressed());
            }
        });
    }

    final void onProfileChanged(boolean userChanged) {

        // The dialog appears only for user changes and only while the preference is unset or true,
        // its default here.
        if (userChanged && PrefUtils.getBoolean(this,
                R.string.pref_show_profile_changed_dialog_calibrate, true)) {

            new GuideLineDialog().show(context, R.string.information,
                    R.string.restart_for_apply_setting,
                    R.string.pref_show_profile_changed_dialog_calibrate);
        }

        // Redraw first so the views match the profile before ProfileManager is notified.
        updateLayout();

        ProfileManager.get(context).onProfileChanged();
    }

    final void updateGain() {
        // Progress 316 gives 0.5 + 316 * 4.5 / 2850 = 0.9989, shown as "1.0"; progress 2850 gives
        // 5.0.
        float value = MIN_GAIN + mGainSb.getProgress() * (MAX_GAIN - MIN_GAIN) /
                MAX_PROGRESS;
        mGainTv.setText(String.format("%.1f", value));
        mProfile.setGain(value);

        // The gain is also pushed live to the recorder, but only during a running calibration.
        if (mRecorder.isCalibrateMode() && !mRecorder.isIdle()) {
            mRecorder.setGain(value);
        }

        onProfileChanged(false);
    }

    final void updateSilence() {
        // Progress is the silence level in decibels, with no scaling.
        int value = mSilenceSb.getProgress();
        mSilenceTv.setText(getString(R.string.dB, value));
        mProfile.setSilence(value);

        if (mRecorder.isCalibrateMode() && !mRecorder.isIdle()) {
            mRecorder.setSilence(value);
        }

        onProfileChanged(false);
    }

    private void bindViews() {
        mName = findViewById(R.id.name);
        mNameTv = (TextView) findViewById(R.id.name_tv);
        mRate = findViewById(R.id.rate);
        mRateTv = (TextView) findViewById(R.id.rate_tv);
        mChanel = findViewById(R.id.chanel);
        mChanelTv = (TextView) findViewById(R.id.chanel_tv);
        mFormat = findViewById(R.id.format);
        mFormatTv = (TextView) findViewById(R.id.format_tv);
        mAmplyWaveOriginal = (ForegroundAmplyWave) findViewById(R.id.amply_original);
        mAmplyWave = (ForegroundAmplyWave) findViewById(R.id.amply);
        mAmplyHint1 = (TextView) findViewById(R.id.amply_hint_1);
        mAmplyHint2 = (TextView) findViewById(R.id.amply_hint_2);
        mTestBtn = (TextView) findViewById(R.id.test_btn);
        mApplyBtn = (TextView) findViewById(R.id.apply_btn);
        mSaveBtn = (TextView) findViewById(R.id.save_btn);
        mGainTv = (TextView) findViewById(R.id.gain_tv);
        mGainSb = (SeekBar) findViewById(R.id.gain_sb);
        mSilenceTv = (TextView) findViewById(R.id.silence_tv);
        mSilenceSb = (SeekBar) findViewById(R.id.silence_sb);
        mNoiseSuppressorCb = (CheckBox) findViewById(R.id.noise_suppressor_cb);
        mRemoveEchoCb = (CheckBox) findViewById(R.id.remove_echo_cb);

        // These rows toggle their checkbox values through onClick, besides the checkboxes' own
        // listeners.
        findViewById(R.id.remove_echo).setOnClickListener(this);
        findViewById(R.id.noise_suppressor).setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_composer_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; others go to the superclass.
        switch (item.getItemId()) {

            case R.id.menu_reset:
                resetProfile();

                break;

            case R.id.menu_add:
                addProfile();
                break;

            case R.id.menu_delete:
                deleteProfile();
                break;

            case android.R.id.home:
                onBackPressed();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void onEventMainThread(RecordService.Bus event) {
        String action = event.action;
        // A saved or discarded recording only resets the display; a stopped calibration also plays
        // the calibration file, and a started one redraws so Test reads Stop.
        if ("ACTION_RECORD_SAVE".equals(action) ||
                "ACTION_RECORD_DISCARD".equals(action)) {
            onRecordStopped();
        } else if ("ACTION_RECORD_STOP_CALIBRATE".equals(action)) {
            onRecordStopped();

            playback();
        } else if ("ACTION_RECORD_START_CALIBRATE".equals(action)) {
            updateLayout();
        }
    }

    private void playback() {
        // An IOException from reaching the calibration file or showing the dialog is logged and no
        // dialog appears.
        try {
            new PlaybackDialog().show(context, R.string.calibrate,
                    FileUtil.getCalibrateFile(context));
        } catch (IOException e) {
            LogUtil.e("Error %s", e.getMessage());
        }
    }

    private void onRecordStopped() {
        // Clears both waves and the level marker on the silence bar, then redraws for the new idle
        // state.
        mAmplyWaveOriginal.reset();
        mAmplyWave.reset();
        mSilenceSb.setSecondaryProgress(0);
        updateLayout();

        // Restarts calibration once after Apply stopped it, then clears the flag so later stops do
        // not restart.
        if (autoStart) {
            RecordService.start(this, "ACTION_RECORD_START_CALIBRATE");
            autoStart = false;
        }
    }

    public void onEventMainThread(Recorder.OriginalSound sound) {

        // Original sound events drive mAmplyWaveOriginal, and Sound events drive mAmplyWave.
        mAmplyWaveOriginal.setSound(sound.normalizedAmplitude);
        // Show the current input level as secondary progress on the silence bar, which counts
        // decibels
        int decibel = AudioUtil.amplitudeToDecibel(sound.amplitude);
        // For example an amplitude converted to 40 dB draws the secondary progress at 40 on the
        // silence bar.
        mSilenceSb.setSecondaryProgress(decibel);
    }

    public void onEventMainThread(Recorder.Sound sound) {
        mAmplyWave.setSound(sound.normalizedAmplitude);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Events stop arriving here once paused.
        EventBus.getDefault().unregister(this);

        // A calibration still applying is stopped when leaving; since the activity is already
        // unregistered, this screen does not react to the resulting stop event.
        if (mRecorder.isApplying() && mRecorder.isCalibrateMode()) {
            RecordService.start(this, "ACTION_RECORD_STOP_CALIBRATE");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // Sets again the config profile that onStop cleared.
        mProfileManager.setConfigProfile(mProfile);

        // Waves restart empty because sound events were not received while paused.
        mAmplyWaveOriginal.reset();
        mAmplyWave.reset();
        updateLayout();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // While the screen is not visible, ProfileManager holds no config profile.
        mProfileManager.setConfigProfile(null);
    }
}
