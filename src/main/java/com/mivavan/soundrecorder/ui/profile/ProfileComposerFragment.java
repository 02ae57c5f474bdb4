/*
 * Edits one recording profile, the one ProfileManager holds as its config profile, in place
 * through a preference screen. Clicks on the format, rate, bitrate, channel, source and name rows
 * open list or text dialogs. Chosen values are written into mProfile and pass through
 * onProfileChanged, which refreshes every widget and notifies ProfileManager. Gain and silence
 * seekbars also push their values into the live recorder while a calibration recording runs, and
 * calibration is started or stopped through PhoneRecordService actions. Between onStart and
 * onStop, recorder sound events feed two waveform previews, and a copy taken on entry lets
 * resetProfile restore the starting values.
 */
package com.mivavan.soundrecorder.ui.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.SeekBar;
import android.widget.Toast;

import com.mivavan.soundrecorder.Constant;
import com.mivavan.soundrecorder.core.database.PhoneDbHelper;
import com.mivavan.soundrecorder.core.encoder.EncoderFactory;
import com.mivavan.soundrecorder.core.encoder.OutputFormat;
import com.mivavan.soundrecorder.core.model.Profile;
import com.mivavan.soundrecorder.core.model.ProfileManager;
import com.mivavan.soundrecorder.core.recorder.PhoneRecordService;
import com.mivavan.soundrecorder.core.recorder.PhoneRecorder;
import com.mivavan.soundrecorder.core.recorder.Recorder;
import com.mivavan.soundrecorder.dialogs.ConfirmDialog;
import com.mivavan.soundrecorder.dialogs.EditTextDialog;
import com.mivavan.soundrecorder.dialogs.GuideLineDialog;
import com.mivavan.soundrecorder.dialogs.ListDialog;
import com.mivavan.soundrecorder.dialogs.PlaybackDialog;
import com.mivavan.soundrecorder.iap.IAP;
import com.mivavan.soundrecorder.ui.settings.preferences.SeekbarPreference;
import com.mivavan.soundrecorder.ui.settings.preferences.SoundWavePreference;
import com.mivavan.soundrecorder.util.AdUtil;
import com.mivavan.soundrecorder.util.AudioUtil;
import com.mivavan.soundrecorder.util.FabricHelper;
import com.mivavan.soundrecorder.util.FileUtil;
import com.mivavan.soundrecorder.util.LogUtil;
import com.mivavan.soundrecorder.util.PrefUtils;
import com.hootapps.soundrecorder.R;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileComposerFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener, Constant {
    private Preference namePref;
    private Preference formatPref;
    private Preference sampleRatePref;
    private Preference bitRatePref;
    private Preference channelPref;
    private Preference audioSourcePref;
    private SeekbarPreference gainPref;
    private SeekbarPreference skipSilencePref;
    private CheckBoxPreference noiseSuppressorPref;
    private CheckBoxPreference removeEchoPref;
    private SoundWavePreference originalPref;
    private SoundWavePreference processedPref;
    private Context context;
    private Profile mProfile;
    private ProfileManager profileManager;
    private Profile mOriginalProfile;
    /**
     * Set by applySettings when it stops a running calibration, so that the next onRecordStopped
     * starts a new one; it is cleared once used.
     */
    private boolean autoStart = false;

    /**
     * Allowed when the recorder is idle or already calibrating; a normal recording in progress
     * blocks calibration and shows a toast.
     */
    private boolean canCalibrate() {
        if (!PhoneRecorder.getInstance(context).isIdle() && !PhoneRecorder.getInstance(context).isCalibrateMode()) {
            Toast.makeText(context, R.string.can_not_calibrate_while_recording, Toast.LENGTH_SHORT).show();
            return false;

        }

        return true;
    }

    private void editProfileName() {
        // show dialog enter profile name
        new EditTextDialog().show(context, R.string.profile_name, mProfile.name, new EditTextDialog.Callback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onTextSelected(String content) {
                mProfile.name = content;
                // No restart notice is passed, because the name takes no part in recording.
                onProfileChanged(false);
            }
        }, new EditTextDialog.VerifyString() {
            @Override
            public boolean canAccepted(String name) {
                if (ProfileManager.get(context).profileNameExists(name) && !mProfile.name.equals(name)) {
                    Toast.makeText(context, R.string.profile_name_exists, Toast.LENGTH_SHORT).show();
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Every edit ends here: widgets are refreshed from mProfile and ProfileManager is notified. A
     * true flag marks settings that only take effect after calibration restarts; the notice for
     * them is shown unless the boolean preference read here, default true, is false.
     */
    private void onProfileChanged(boolean showInformDialog) {
        if (showInformDialog && PrefUtils.getBoolean(context, R.string.pref_show_profile_changed_dialog_calibrate, true))
            new GuideLineDialog()
                    .show(context,
                            R.string.information,
                            R.string.restart_for_apply_setting,
                            R.string.pref_show_profile_changed_dialog_calibrate);

        updateSummary();
        ProfileManager.get(context).onProfileChanged();
        // The result of validateFormat is only logged, and the edit is kept either way.
        LogUtil.e("Validate profile: %s", mProfile.validateFormat(context));

    }

    private void pickAudioSource() {
        final int[] audioSourceValues = EncoderFactory.getSupportedAudioSources();
        // Display entries run parallel to the value array, so the picked index maps straight back
        // to a value.
        String[] audioSourceEntries = new String[audioSourceValues.length];

        for (int i = 0; i < audioSourceValues.length; i++) {
            audioSourceEntries[i] = Profile.getAudioSourceDisplay(context, audioSourceValues[i]);
        }

        new ListDialog().show(context, R.string.audio_source, audioSourceEntries, new ListDialog.OnItemPicked() {
            @Override
            public void onPicked(int which) {
                mProfile.audioSource = audioSourceValues[which];
                onProfileChanged(true);
            }
        });
    }

    private void pickBitRate() {
        // Only bitrates that the profile's current format supports are offered.
        final int[] bitRateValues = EncoderFactory.getSupportedBitRates(mProfile.getFormat());
        String[] bitRateEntries = new String[bitRateValues.length];

        for (int i = 0; i < bitRateValues.length; i++) {
            bitRateEntries[i] = Profile.getBitrateDisplay(bitRateValues[i]);
        }

        new ListDialog().show(context, R.string.bitrate, bitRateEntries, new ListDialog.OnItemPicked() {
            @Override
            public void onPicked(int which) {
                mProfile.bitrate = bitRateValues[which];
                onProfileChanged(true);
            }
        });
    }

    private void pickChanel() {
        final int[] channelValues = EncoderFactory.getSupportedChannels(mProfile.getFormat());
        String[] channelEntries = new String[channelValues.length];

        for (int i = 0; i < channelValues.length; i++) {
            // Any value other than CHANNEL_IN_MONO is labelled stereo.
            channelEntries[i] = getString(channelValues[i] == AudioFormat.CHANNEL_IN_MONO ? R.string.mono : R.string.stereo);
        }

        new ListDialog().show(context, R.string.channel, channelEntries, new ListDialog.OnItemPicked() {
            @Override
            public void onPicked(int which) {
                mProfile.channel = channelValues[which];
                onProfileChanged(true);
            }
        });
    }

    private void pickFormat() {
        // Entries and values are parallel resource arrays, so the picked index selects both.
        String[] formatEntries = getResources().getStringArray(R.array.pref_output_format_entries);
        final String[] formatValues = getResources().getStringArray(R.array.pref_output_format_values);
        new ListDialog().show(context, R.string.output_format, formatEntries, new ListDialog.OnItemPicked() {
            @Override
            public void onPicked(int which) {
                OutputFormat format = EncoderFactory.getFormatFromName(context, formatValues[which]);

                // A non-pro user who picks MP4 is sent to purchase, and the profile keeps its old
                // format.
                if (!AdUtil.isProUser(getActivity()) && OutputFormat.MP4.equals(format)) {
                    IAP.startIap(getActivity());
                } else {
                    mProfile.setFormat(format);
                    onProfileChanged(true);
                }
            }
        });
    }

    private void pickSampleRate() {
        final int[] rateValues = EncoderFactory.getSupportedRates(mProfile.getFormat());
        String[] rateEntries = new String[rateValues.length];
        for (int i = 0; i < rateValues.length; i++) {
            rateEntries[i] = Profile.getRateDisplay(rateValues[i]);
        }
        new ListDialog().show(context, R.string.sample_rate, rateEntries, new ListDialog.OnItemPicked() {
            @Override
            public void onPicked(int which) {
                mProfile.rate = rateValues[which];
                onProfileChanged(true);
            }
        });
    }

    private void updateGain(int progress) {
        // Maps seekbar progress 0..2850 linearly onto gain 0.5..5.0; for example, progress 1425
        // gives 1425*4.5/2850 + 0.5 = 2.75.
        float gain = 1f * progress * 4.5f / 2850 + 0.5f;
        gainPref.setSummary(String.format("%.1f", gain));
        mProfile.gain = gain;

        Recorder recorder = PhoneRecorder.getInstance(context);
        // The live gain is changed only during an active calibration recording; otherwise the new
        // value is only stored in the profile.
        if (recorder.isCalibrateMode() && !recorder.isIdle())
            recorder.setGain(gain);

        onProfileChanged(false);
    }

    private void updateSilence() {
        // The progress is read back from the preference, and because the bar's max is the
        // recorder's max decibel, it is used as the threshold in dB directly.
        int silence = skipSilencePref.getProgress();
        skipSilencePref.setSummary(getString(R.string.dB, silence));
        mProfile.silence = silence;

        Recorder recorder = PhoneRecorder.getInstance(context);
        if (recorder.isCalibrateMode() && !recorder.isIdle())
            recorder.setSilenceThreshold(silence);

        onProfileChanged(false);
    }

    private void updateSummary() {
        namePref.setSummary(mProfile.name);
        formatPref.setSummary(mProfile.getFormatDisplay(context));
        sampleRatePref.setSummary(mProfile.getRateDisplay());
        bitRatePref.setSummary(mProfile.getBitrateDisplay());
        channelPref.setSummary(mProfile.getChanelDisplay(context));
        audioSourcePref.setSummary(mProfile.getAudioSourceDisplay(context));

        noiseSuppressorPref.setChecked(mProfile.noiseSuppressor);
        removeEchoPref.setChecked(mProfile.removeEcho);


        float gain = mProfile.gain;
        // Inverse of the mapping in updateGain, truncated to an int; gain 2.75 gives
        // (2.25*2850/4.5) = 1425, while gain 1.0 gives 316.67, which is stored as 316.
        int progress = (int) ((gain - 0.5f) * 2850 / 4.5f);
        gainPref.setProgress(progress);
        gainPref.setSummary(String.format("%.1f", gain));

        int silence = mProfile.silence;
        // These setProgress calls do not write back, because both seekbar listeners act only when
        // fromUser is true.
        skipSilencePref.setProgress(silence);
        skipSilencePref.setSummary(getString(R.string.dB, silence));
    }

    public void addProfile() {
        EditTextDialog dialog = new EditTextDialog();
        // The dialog is prefilled with a free generated name, and the verifier below rejects any
        // name already in use.
        dialog.show(context, R.string.profile_name,
                ProfileManager.get(context).generateProfileName(), new EditTextDialog.Callback() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onTextSelected(String name) {
                        // The new profile becomes the one being edited, reset and calibrated. Its
                        // name must not match any existing profile.
                        Profile profile = new Profile();
                        profile.name = name;
                        ProfileManager.get(context).add(profile, true);

                        mProfile = profile;
                        // The snapshot is reset to the new profile, so resetProfile now returns to
                        // its defaults rather than to the profile shown before.
                        mOriginalProfile = mProfile.duplicate();
                        // Making it the config profile means the rest of this screen and
                        // calibration use it from now on.
                        ProfileManager.get(context).setConfigProfile(mProfile);
                        updateSummary();
                    }
                }, new EditTextDialog.VerifyString() {
                    @Override
                    public boolean canAccepted(String str) {
                        boolean error = ProfileManager.get(context).profileNameExists(str);
                        if (error)
                            Toast.makeText(context, R.string.profile_name_exists, Toast.LENGTH_SHORT).show();
                        return !error;
                    }
                });

    }

    public void applySettings() {
        if (!canCalibrate())
            return;

        // When idle, calibration simply starts. Otherwise the running calibration is stopped and
        // autoStart starts it again in onRecordStopped, so the new settings are picked up.
        if (PhoneRecorder.getInstance(context).isIdle()) {
            PhoneRecordService.start(context, "ACTION_RECORD_START_CALIBRATE");
        } else {
            autoStart = true;
            PhoneRecordService.start(context, "ACTION_RECORD_STOP_CALIBRATE");
        }
    }

    public void deleteProfile() {
        new ConfirmDialog().show(context, R.string.delete_profile, R.string.confirm_delete_profile,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A false result is reported with the at-least-one-profile message; on
                        // success the activity closes, because the profile it was editing is gone.
                        boolean result = ProfileManager.get(context).remove(mProfile);
                        if (!result)
                            Toast.makeText(context, R.string.must_have_at_least_one_profile, Toast.LENGTH_SHORT).show();
                        else
                            getActivity().finish();
                    }

                }
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        profileManager = ProfileManager.get(context);
        mProfile = profileManager.getConfigProfile();

        // With no config profile, the screen closes and returns before preferences are inflated,
        // so no widget field is ever set.
        if (mProfile == null) {
            getActivity().finish();
            FabricHelper.report(this, "onCreate", new NullPointerException("Null profile"));
            return;
        }

        // Opening the editor counts as an access; the timestamp is written to the database at
        // once.
        mProfile.lastAccess = System.currentTimeMillis();
        PhoneDbHelper.get().profileContract.update(mProfile);

        // Snapshot of the values on entry, used by resetProfile.
        mOriginalProfile = mProfile.duplicate();


        addPreferencesFromResource(R.xml.profile);

        namePref = findPreference(getString(R.string.pref_profile_name));
        formatPref = findPreference(getString(R.string.pref_profile_format));
        sampleRatePref = findPreference(getString(R.string.pref_profile_sample_rate));
        bitRatePref = findPreference(getString(R.string.pref_profile_bitrate));
        channelPref = findPreference(getString(R.string.pref_profile_channel));
        audioSourcePref = findPreference(getString(R.string.pref_profile_audio_source));
        gainPref = (SeekbarPreference) findPreference(getString(R.string.pref_profile_gain));
        skipSilencePref = (SeekbarPreference) findPreference(getString(R.string.pref_profile_skip_silence));
        noiseSuppressorPref = (CheckBoxPreference) findPreference(getString(R.string.pref_profile_noise_suppressor));
        removeEchoPref = (CheckBoxPreference) findPreference(getString(R.string.pref_profile_remove_echo));
        originalPref = (SoundWavePreference) findPreference(getString(R.string.pref_profile_sound_original));
        processedPref = (SoundWavePreference) findPreference(getString(R.string.pref_profile_sound_processed));

        namePref.setOnPreferenceClickListener(this);
        formatPref.setOnPreferenceClickListener(this);
        sampleRatePref.setOnPreferenceClickListener(this);
        bitRatePref.setOnPreferenceClickListener(this);
        channelPref.setOnPreferenceClickListener(this);
        audioSourcePref.setOnPreferenceClickListener(this);

        // Must match the 2850 used in the gain formulas of updateGain and updateSummary.
        gainPref.setMax(2850);
        // The silence bar works in decibels up to the recorder's maximum, so progress equals the
        // threshold.
        skipSilencePref.setMax(PhoneRecorder.getInstance(context).getMaxDecibel());

        gainPref.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Changes made by setProgress in updateSummary are not user changes and are
                // skipped here, which avoids a write loop.
                if (fromUser) {
                    updateGain(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        skipSilencePref.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser)
                    updateSilence();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Recorder.OriginalSound sound) {
        originalPref.setSound(sound.normalizedAmplitude);

        // The level in decibels, on the bar whose max is the recorder's max decibel, as the
        // silence threshold is.
        skipSilencePref.setSecondaryProgress(AudioUtil.amplitudeToDecibel(sound.amplitude));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Recorder.Sound sound) {
        // Waveform of the sound after processing, shown next to the original one.
        processedPref.setSound(sound.normalizedAmplitude);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so checkbox changes are handled only while the
        // screen is in front.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (key.equals(namePref.getKey())) {
            editProfileName();
        } else if (key.equals(formatPref.getKey())) {
            pickFormat();
        } else if (key.equals(sampleRatePref.getKey())) {
            pickSampleRate();
        } else if (key.equals(bitRatePref.getKey())) {
            pickBitRate();
        } else if (key.equals(channelPref.getKey())) {
            pickChanel();
        } else if (key.equals(audioSourcePref.getKey())) {
            pickAudioSource();
        } else {
            // Returning false leaves clicks on other keys to default preference handling.
            return false;
        }

        return true;
    }

    public void onRecordStopped() {
        // Clears both waveform previews and the live level marker on the silence bar.
        originalPref.reset();
        processedPref.reset();

        skipSilencePref.setSecondaryProgress(0);

        // Consumes the restart request that applySettings set, so a plain stop does not restart.
        if (autoStart) {
            PhoneRecordService.start(context, "ACTION_RECORD_START_CALIBRATE");
            autoStart = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed before the listener is registered, so that setChecked calls made here are not
        // reported back to onSharedPreferenceChanged.
        updateSummary();

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the two checkboxes write to shared preferences. Their new value is read back, with
        // the profile's current value as the default, and any other key returns without notifying.
        if (key.equals(noiseSuppressorPref.getKey())) {
            mProfile.noiseSuppressor = PrefUtils.getBoolean(context, R.string.pref_profile_noise_suppressor, mProfile.noiseSuppressor);
        } else if (key.equals(removeEchoPref.getKey())) {
            mProfile.removeEcho = PrefUtils.getBoolean(context, R.string.pref_profile_remove_echo, mProfile.removeEcho);
        } else
            return;

        onProfileChanged(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sound events reach the previews only between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public void onTestBtnClicked() {
        if (!canCalibrate())
            return;

        // Toggles calibration. Unlike applySettings, it sets no autoStart, so a stop stays
        // stopped.
        if (PhoneRecorder.getInstance(context).isIdle())
            PhoneRecordService.start(context, "ACTION_RECORD_START_CALIBRATE");
        else
            PhoneRecordService.start(context, "ACTION_RECORD_STOP_CALIBRATE");

    }

    public void playback() {
        try {
            new PlaybackDialog().show(context, R.string.calibrate, FileUtil.getCalibrateFile(context));
        } catch (IOException e) {
            // A failure to get the calibration file is only logged, and no dialog opens.
            LogUtil.e("Error %s", e.getMessage());
        }
    }

    /**
     * The values on entry are shown and stored again.
     */
    public void resetProfile() {
        // Copies the entry snapshot back into the same profile object. The false flag refreshes
        // widgets and notifies the manager with no restart notice.
        mProfile.from(mOriginalProfile);
        onProfileChanged(false);
    }


}
