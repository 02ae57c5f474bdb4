/*
 * Hosts the recorder's main screen: it wires the navigation drawer, the toolbar menu, an action
 * mode for recordings selected in the record fragment's sliding panel, a permission panel and the
 * recent-profile radio buttons around the fragment. Drawer item clicks are only remembered in
 * pendingDrawerAction and are acted on by MainDrawerListener once the drawer has closed. EventBus
 * events from the record service, the file list and the player are received only between onStart
 * and onStop, and they keep the toolbar, the lock overlay and the share intents current. When
 * started by RECORD_SOUND_ACTION, the activity starts recording on resume and finishes with a
 * result once the clip is saved or discarded.
 */
package com.mivavan.soundrecorder.ui;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.core.view.MenuItemCompat;

import com.mivavan.soundrecorder.BaseActivity;
import com.mivavan.soundrecorder.Constant;
import com.mivavan.soundrecorder.Settings;
import com.mivavan.soundrecorder.cloud.googleDrive.GoogleDriveService;
import com.mivavan.soundrecorder.core.database.PhoneDbHelper;
import com.mivavan.soundrecorder.core.encoder.mp4.MuxerWrapper;
import com.mivavan.soundrecorder.core.model.Audio;
import com.mivavan.soundrecorder.core.model.AudioManager;
import com.mivavan.soundrecorder.core.model.Profile;
import com.mivavan.soundrecorder.core.model.ProfileManager;
import com.mivavan.soundrecorder.core.recorder.PhoneRecordService;
import com.mivavan.soundrecorder.core.recorder.PhoneRecorder;
import com.mivavan.soundrecorder.core.recorder.RecordService;
import com.mivavan.soundrecorder.core.recorder.Recorder;
import com.mivavan.soundrecorder.debug.DebugActivity;
import com.mivavan.soundrecorder.dialogs.ConfirmDialog;
import com.mivavan.soundrecorder.dialogs.EditTextDialog;
import com.mivavan.soundrecorder.dialogs.GuideLineDialog;
import com.mivavan.soundrecorder.iap.IAP;
import com.mivavan.soundrecorder.iap.IAPListener;
import com.mivavan.soundrecorder.ui.about.AboutActivity;
import com.mivavan.soundrecorder.ui.profile.ProfileActivity;
import com.mivavan.soundrecorder.ui.settings.CloudSettingsActivity;
import com.mivavan.soundrecorder.ui.settings.SettingsActivity;
import com.mivavan.soundrecorder.ui.theme.ThemeActivity;
import com.mivavan.soundrecorder.ui.views.FileListAdapter;
import com.mivavan.soundrecorder.ui.views.Player;
import com.mivavan.soundrecorder.util.AppturboUnlockTools;
import com.mivavan.soundrecorder.util.EventBusUtil;
import com.mivavan.soundrecorder.util.FileUtil;
import com.mivavan.soundrecorder.util.IntentUtil;
import com.mivavan.soundrecorder.util.ModelUtil;
import com.mivavan.soundrecorder.util.NotificationUtil;
import com.mivavan.soundrecorder.util.PermissionUtil;
import com.mivavan.soundrecorder.util.PrefUtils;
import com.mivavan.soundrecorder.util.ThemeUtil;
import com.hootapps.soundrecorder.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The activity is its own toolbar menu listener, drawer item click listener and sliding panel
 * listener, so those callbacks all arrive in the methods below.
 */
public class MainActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener, Constant, SlidingUpPanelLayout.PanelSlideListener, View.OnClickListener {
    private RecordFragment mRecordFragment;
    private Toolbar mToolbar;
    /**
     * Set only in onCreate for RECORD_SOUND_ACTION. It makes onResume start recording and makes
     * save or discard events finish the activity.
     */
    private boolean fromAction = false; // pick or capture audio action
    /**
     * Stays null until onCreateOptionsMenu runs, so onLockChanged and updateToolbar check it
     * before use.
     */
    private MenuItem lockMenu;
    private MenuItem shareMenu;

    /**
     * The three action-mode items are assigned in onCreateActionMode and are only touched by
     * updateActionMode while mActionMode is non-null.
     */
    private MenuItem mEditMenu_AM;
    private MenuItem mDeleteMenu_AM;
    private MenuItem mShareMenu_AM;
    private ShareActionProvider mShareActionProvider;
    private ShareActionProvider mShareActionProvider_AM;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ActionMode mActionMode;
    private IAP iap;

    private View upgradeBtn;

    /**
     * While true, onLockChanged leaves the lock overlay alone, so the overlay keeps blocking the
     * screen until all permissions are granted.
     */
    private boolean showPermissionPanel;

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getMenuInflater().inflate(R.menu.main_action_mode, menu);
            mEditMenu_AM = menu.findItem(R.id.menu_edit);
            mDeleteMenu_AM = menu.findItem(R.id.menu_delete);
            mShareMenu_AM = menu.findItem(R.id.menu_share);

            // The share item's provider is kept so updateActionMode can replace its intent each
            // time the selection changes.
            mShareActionProvider_AM = (ShareActionProvider) MenuItemCompat.getActionProvider(mShareMenu_AM);
            mShareActionProvider_AM.setShareHistoryFileName("share_history.xml");
            return true;
        }

        // Returning false leaves the menu as it is here; item visibility is set by
        // updateActionMode instead.
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_edit:
                    renameAudio();
                    return true;
                case R.id.menu_delete:
                    deleteSelectedAudio();
                    return true;
                case R.id.menu_select_all:
                    mRecordFragment.getAdapter().selectedAllAudio();
                    return true;
            }
            return false;
        }

        // Collapsing the panel leads to onPanelStateChanged calling stopActionMode. Because
        // mActionMode is already null at that point, no second finish follows.
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            mRecordFragment.getSlidingUpPanel().setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    };

    private void addClickListener(int id) {
        findViewById(id).setOnClickListener(this);
    }

    /**
     * Deletion runs only after the user confirms. The spinner is shown and dismissed on the UI
     * thread around the adapter's delete, and updateActionMode then refreshes the count and items.
     */
    private void deleteSelectedAudio() {
        new ConfirmDialog().show(this, R.string.delete, R.string.confirm_delete_audio, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ProgressDialog pDialog = new ProgressDialog(MainActivity.this);
                pDialog.setMessage(getString(R.string.deleting));
                pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pDialog.show();

                mRecordFragment.getAdapter().deleteSelectedAudio();

                updateActionMode();
                pDialog.dismiss();
            }
        });
    }

    /**
     * Shows one row for each missing permission and requests them all together with request code
     * 3, which onRequestPermissionsResult handles. Example: storage granted and microphone missing
     * gives permissionArr = {RECORD_AUDIO}, with only the record-audio row shown.
     */
    private void enforcePermissions() {
        List<String> permissions = new ArrayList<>();
        if (PermissionUtil.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // With storage readable, the audio list is reset so it reflects the files on storage.
            AudioManager.getInstance(this).reset();
            findViewById(R.id.permission_write_sd_card).setVisibility(View.GONE);
        } else {
            findViewById(R.id.permission_write_sd_card).setVisibility(View.VISIBLE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!PermissionUtil.checkPermission(this, Manifest.permission.RECORD_AUDIO)) {
            findViewById(R.id.permission_record_audio).setVisibility(View.VISIBLE);
            permissions.add(Manifest.permission.RECORD_AUDIO);
        } else {
            findViewById(R.id.permission_record_audio).setVisibility(View.GONE);
        }

        View permissionPanel = findViewById(R.id.permission_panel);
        final View lock = findViewById(R.id.lock);

        if (permissions.isEmpty()) {
            showPermissionPanel = false;
            permissionPanel.setVisibility(View.GONE);
            lock.setVisibility(View.GONE);
            return;
        }

        showPermissionPanel = true;
        permissionPanel.setVisibility(View.VISIBLE);
        lock.setVisibility(View.VISIBLE);
        // The no-op listener makes the overlay consume taps, so the views under it cannot be
        // reached.
        lock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // nothing here
            }
        });

        final String[] permissionArr = new String[permissions.size()];
        permissions.toArray(permissionArr);

        permissionPanel.findViewById(R.id.grant_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PermissionUtil.getPermission(MainActivity.this, permissionArr, 3);
            }
        });
    }

    /**
     * Casts the shared recorder instance, which this screen always treats as a PhoneRecorder.
     */
    private PhoneRecorder getRecorder() {
        return (PhoneRecorder) PhoneRecorder.getInstance(this);
    }

    /**
     * Slot 0 always shows the selected profile. Slots 1 and 2 show entries 1 and 2 of the recent
     * list, once the selected profile is moved to its entry 0. With two profiles, only slot 1 is
     * visible and slot 2 is hidden.
     */
    private RadioButton[] recentProfileRads = new RadioButton[3];

    /**
     * Moves the selected profile to entry 0 of the recent list and fills slots 1 and 2 from the
     * following entries. Example: recent [A, B, C] with C selected becomes [C, A, B], so slot 0
     * shows C, slot 1 shows A and slot 2 shows B.
     */
    private void loadRecentProfile() {
        Profile selected = ProfileManager.get(this).getSelected();
        recentProfileRads[0].setText(selected.name);

        List<Profile> recent = PhoneDbHelper.get().profileContract.getRecent();
        for (int i = 0; i < recent.size(); i++) {
            if (recent.get(i).id == selected.id) {
                recent.add(0, recent.remove(i));
            }
        }
        int size = recent.size();
        for (int i = 1; i < recentProfileRads.length; i++) {
            if (size > i) {
                final Profile profile = recent.get(i);
                recentProfileRads[i].setVisibility(View.VISIBLE);
                recentProfileRads[i].setText(profile.name);
                // Slots 1 and 2 are unchecked on every reload, so only slot 0, which holds the
                // selected profile, ends up checked.
                recentProfileRads[i].setChecked(false);
                recentProfileRads[i].setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ProfileManager.get(getApplicationContext()).setSelected(profile.id);
                        // While the recorder is busy, the new profile is not applied and the user
                        // may be told to restart, unless that dialog was turned off. An idle or
                        // demo recorder is released and started again so the profile takes effect
                        // at once.
                        if (!getRecorder().isIdleOrDemo()) {
                            if (PrefUtils.getBoolean(MainActivity.this, R.string.pref_show_profile_changed_dialog_calibrate, true)) {
                                new GuideLineDialog().show(MainActivity.this, R.string.information, R.string.restart_for_apply_setting, R.string.pref_show_profile_changed_dialog_calibrate);
                            }
                        } else {
                            PhoneRecordService.releaseRecord(MainActivity.this);
                            PhoneRecordService.start(MainActivity.this, "ACTION_RECORD_START");
                        }
                        // Reloading puts the newly selected profile into slot 0 and refills the
                        // other slots.
                        loadRecentProfile();
                        mDrawerLayout.closeDrawer(Gravity.START);
                    }
                });
            } else {
                recentProfileRads[i].setVisibility(View.GONE);
            }
        }

        recentProfileRads[0].setChecked(true);
    }

    /**
     * Mirrors the screen-lock setting: the lock overlay and the menu icon follow it, and the
     * drawer indicator is disabled while locked. Overlay and icon change only once the options
     * menu exists.
     */
    private void onLockChanged() {
        if (showPermissionPanel) {
            return;
        }

        View lock = findViewById(R.id.lock);
        lock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // nothing here
            }
        });

        boolean enable = Settings.isScreenLocked(this);
        if (lockMenu != null) {
            if (enable) {
                lock.setVisibility(View.VISIBLE);
                lockMenu.setIcon(R.drawable.ic_menu_screenunlock);
            } else {
                lock.setVisibility(View.GONE);
                lockMenu.setIcon(R.drawable.ic_menu_screenlock);
            }
        }

        mDrawerToggle.setDrawerIndicatorEnabled(!enable);
    }

    /**
     * Only the first selected recording is renamed. The typed text replaces names[0], and names[1]
     * is appended back unchanged. Empty text leaves the file as it is.
     */
    private void renameAudio() {
        List<Audio> audios = AudioManager.getInstance(this).getSelectedAudio();
        if (audios.isEmpty()) {
            return;
        }

        final Audio audio = audios.get(0);
        final String[] names = FileUtil.splitFileName(audio.getName());
        new EditTextDialog().show(this, R.string.file_name, names[0], new EditTextDialog.Callback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onTextSelected(String text) {
                if (!TextUtils.isEmpty(text)) {
                    String oldName = audio.getName();
                    // The pending record is looked up by the old path before editName changes it,
                    // because after the rename that path no longer matches.
                    Audio pending = PhoneDbHelper.get().audioContract.getByPath(audio.getPath());
                    audio.editName(text + names[1]);
                    // a recording still waiting for its upload is uploaded from its new path
                    if (pending != null) {
                        pending.setName(audio.getName());
                        pending.setPath(audio.getPath());
                        PhoneDbHelper.get().audioContract.update(pending);
                    }
                    mRecordFragment.getAdapter().notifyDataSetChanged();
                    EventBusUtil.get().post(new AudioManager.AudioNotify(3, audio), MainActivity.this);
                    // The share item is given the renamed file.
                    updateActionMode();

                    // oldName was read before editName, so the Drive rename request carries both
                    // the old and the new name.
                    Settings.GoogleApiClient.addPendingRenameRequest(MainActivity.this, oldName, audio.getName(), audio.getSize());
                    GoogleDriveService.renameFile(MainActivity.this);
                }
            }
        }, null);
    }

    /**
     * Does nothing until the options menu exists. A null recording hides the share item rather
     * than sharing nothing.
     */
    private void setActionBarShareIntent(Audio data) {
        if (shareMenu == null) {
            return;
        }

        if (data == null) {
            shareMenu.setVisible(false);
            return;
        }

        shareMenu.setVisible(true);
        Uri uri = ModelUtil.getShareableUri(data, this);
        mShareActionProvider.setShareIntent(IntentUtil.buildShareIntent(uri, FileUtil.guestAudioMimetype(data.getPath())));
    }

    /**
     * Returns at once if an action mode is already running, so repeated panel expansions start
     * only one.
     */
    private void startActionMode() {
        if (mActionMode != null) {
            return;
        }

        mActionMode = startSupportActionMode(mActionModeCallback);
    }

    /**
     * finish() triggers onDestroyActionMode, which clears mActionMode and collapses the panel.
     */
    private void stopActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * The title shows the selection count. Edit appears only for exactly one item, and share uses
     * the single-URI intent for one item and the list intent for more. Example: three selected
     * gives title "3", edit hidden, delete and share shown, and a three-URI intent.
     */
    private void updateActionMode() {
        if (mActionMode == null) {
            return;
        }

        int size = mRecordFragment.getAdapter().getSelectedCount();
        mActionMode.setTitle(String.valueOf(size));

        mDeleteMenu_AM.setVisible(size > 0);
        mEditMenu_AM.setVisible(size == 1);
        mShareMenu_AM.setVisible(size > 0);

        if (size > 0) {
            ArrayList<Uri> uris = new ArrayList<>();
            List<Audio> audios = AudioManager.getInstance(this).getSelectedAudio();

            if (audios.size() > 0) {
                for (Audio audio : audios) {
                    Uri uri = ModelUtil.getShareableUri(audio, this);
                    uris.add(uri);
                }

                if (audios.size() == 1) {
                    mShareActionProvider_AM.setShareIntent(IntentUtil.buildShareIntent(uris.get(0), "audio/*"));
                } else {
                    mShareActionProvider_AM.setShareIntent(IntentUtil.buildShareIntent(uris, "audio/*"));
                }
            }
        }
    }

    /**
     * The lock item is shown only while the recorder reports that it is applying.
     */
    private void updateToolbar() {
        if (lockMenu != null) {
            Recorder recorder = getRecorder();
            lockMenu.setVisible(recorder.isApplying());
        }
    }

    /**
     * The upgrade button is hidden whatever the premium state, and the ad view is refreshed each
     * time this runs.
     */
    private void updateUpgradeState() {
        Settings.isPremium(this);
        upgradeBtn.setVisibility(View.GONE);
        updateAdView();
    }

    /**
     * True only between onResume and onPause.
     */
    private boolean isAdded = false;

    public boolean isAdded() {
        return isAdded;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the one used when ProfileActivity is launched from the drawer, so
        // returning from it refreshes the profile slots.
        if (requestCode == 1) {
            loadRecentProfile();
        }
    }

    /**
     * Holds the id of the drawer item waiting to be opened; 0 means none. It is set by onClick and
     * cleared in onDrawerClosed.
     */
    private int pendingDrawerAction = 0;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Clicks on other views are ignored. The matching screen opens only after the drawer has
        // finished closing.
        if (id == R.id.action_upgrade || id == R.id.action_profile || id == R.id.action_theme || id == R.id.action_uploader || id == R.id.action_settings || id == R.id.action_about) {
            pendingDrawerAction = id;
            mDrawerLayout.closeDrawer(Gravity.START);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so that the inflated views use it.
        setTheme(ThemeUtil.getThemeId(this));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_drawer);
        // Runs after setContentView because it looks up the permission views.
        enforcePermissions();

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.app_name, R.string.app_name);
        // The custom listener forwards every drawer callback to the toggle and adds the
        // pending-action launch and the fragment slide.
        mDrawerLayout.addDrawerListener(new MainDrawerListener());
        mDrawerToggle.syncState();

        Settings.markFirstRanTimestamp(this);

        // starting from action
        Intent intent = getIntent();
        long maxBytes = -1;
        // A busy recorder cannot serve an external capture request, so the caller gets
        // RESULT_CANCELED.
        if (MediaStore.Audio.Media.RECORD_SOUND_ACTION.equals(intent.getAction())) {
            fromAction = true;
            if (!getRecorder().isIdle()) {
                Toast.makeText(this, R.string.recorder_is_busy, Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
            }
            maxBytes = intent.getLongExtra(MediaStore.Audio.Media.EXTRA_MAX_BYTES, -1);
        }
        // -1 is stored when the launch is not a capture request or the extra is missing. The value
        // is cleared after a save.
        PrefUtils.setLong(this, R.string.pref_max_bytes, maxBytes);

        mRecordFragment = (RecordFragment) getSupportFragmentManager().findFragmentById(R.id.recorder);
        mRecordFragment.setSlidingPanelListener(this);

        // The slots must be assigned before loadRecentProfile, which writes to all three.
        recentProfileRads[0] = (RadioButton) findViewById(R.id.profile_1);
        recentProfileRads[1] = (RadioButton) findViewById(R.id.profile_2);
        recentProfileRads[2] = (RadioButton) findViewById(R.id.profile_3);

        upgradeBtn = findViewById(R.id.action_upgrade);

        addClickListener(R.id.action_upgrade);
        addClickListener(R.id.action_profile);
        addClickListener(R.id.action_theme);
        addClickListener(R.id.action_settings);
        addClickListener(R.id.action_about);
        addClickListener(R.id.action_uploader);

        loadRecentProfile();
        updateUpgradeState();

        iap = new IAP(this);
        // Purchases are checked once billing connects, and both a successful and a failed SKU
        // query refresh the upgrade state.
        iap.bind(new IAPListener() {
            @Override
            public void onConnected() {
                iap.verifyPurchasedSkus();
            }

            @Override
            public void onGetSkuSuccess(ArrayList<IAP.Billing> billings) {
                super.onGetSkuSuccess(billings);
                updateUpgradeState();
            }

            @Override
            public void onGetSkuError() {
                super.onGetSkuError();
                updateUpgradeState();
            }
        });

        AppturboUnlockTools.check(this);
        NotificationUtil.createPlaybackChannel(this);
        NotificationUtil.createRecordingChannel(this);
        NotificationUtil.createUploadChannel(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // The lock item starts visible while the recorder is not idle; updateToolbar later
        // switches it by isApplying.
        lockMenu = menu.findItem(R.id.menu_screen_lock).setVisible(!getRecorder().isIdle());

        shareMenu = menu.findItem(R.id.menu_item_share);
        shareMenu.setIcon(R.drawable.ic_menu_share);

        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareMenu);
        mShareActionProvider.setShareHistoryFileName("share_history.xml");

        // Shares the first recording in the list, or hides the share item when the list is empty.
        setActionBarShareIntent(AudioManager.getInstance(this).list().isEmpty() ? null : AudioManager.getInstance(this).get(0));
        onLockChanged();

        menu.findItem(R.id.menu_debug).setVisible(false);

        return true;
    }

    @Override
    protected void onDestroy() {
        // A paused recording is handed to the service to save its state and release. An idle
        // recorder has its output cleared and the muxer released. Any other state is left to the
        // service.
        super.onDestroy();

        if (iap != null) {
            iap.unbind();
        }

        if (getRecorder().isPaused()) {
            PhoneRecordService.start(this, "ACTION_SAVE_STATE_AND_RELEASE");
        } else if (getRecorder().isIdle()) {
            getRecorder().clearOutput();
            MuxerWrapper.releaseInstance();
        }
    }

    /**
     * Save and discard events refresh the lock state. When the activity was started by
     * RECORD_SOUND_ACTION, they also end it. On save, entry 0 of the AudioManager list is taken as
     * the clip just recorded, and its shareable URI is returned with a read grant. If that entry or its path is null, the
     * caller gets RESULT_CANCELED. Any other action only refreshes the toolbar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RecordService.Bus bus) {
        updateToolbar();

        if ("ACTION_RECORD_SAVE".equals(bus.action)) {
            onLockChanged();
            if (!fromAction) {
                return;
            }

            Intent data = new Intent();
            Audio audio = AudioManager.getInstance(this).get(0);
            if (audio != null && audio.getPath() != null) {
                data.setData(ModelUtil.getShareableUri(audio, this));
                data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                setResult(RESULT_OK, data);
            } else {
                setResult(RESULT_CANCELED);
            }
            // The capture size limit from onCreate is cleared only on save. Discard leaves it
            // stored.
            PrefUtils.clearPref(this, R.string.pref_max_bytes);
        } else if ("ACTION_RECORD_DISCARD".equals(bus.action)) {
            onLockChanged();
            if (!fromAction) {
                return;
            }
        } else {
            return;
        }

        // Reached only for a save or discard that came from a capture request.
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FileListAdapter.SelectedAudioChanged event) {
        updateActionMode();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Player.AudioChanged event) {
        setActionBarShareIntent(event.audio);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        // Toggles the screen lock. Debug opens only while the screen is unlocked.
        boolean enable = Settings.isScreenLocked(this);
        if (itemId == R.id.menu_screen_lock) {
            Settings.setScreenLock(this, !enable);
            onLockChanged();
            return true;
        } else if (!enable && itemId == R.id.menu_debug) {
            startActivity(new Intent(this, DebugActivity.class));
            return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toolbar items and options items share one handler.
        return onMenuItemClick(item);
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {

    }

    @Override
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
        if (newState == null) {
            return;
        }

        // Collapsing the panel ends the action mode, and expanding it starts the mode, sets its
        // items and redraws the list.
        if (SlidingUpPanelLayout.PanelState.COLLAPSED.equals(newState)) {
            stopActionMode();
        } else if (SlidingUpPanelLayout.PanelState.EXPANDED.equals(newState)) {
            startActionMode();
            updateActionMode();
            mRecordFragment.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isAdded = false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 3 comes from the grant button. The panel is rebuilt, and once storage is granted
        // the list is reset and the fragment gets a fresh file name.
        if (requestCode == 3) {
            enforcePermissions();
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED && permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AudioManager.getInstance(this).reset();
                    if (mRecordFragment != null) {
                        mRecordFragment.setFilename(FileUtil.generateRecordFileName(this));
                    }
                }
            }
        }
        // Every result is also passed to the fragment, whatever the request code.
        if (mRecordFragment != null) {
            mRecordFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        onLockChanged();
        updateToolbar();
        updateUpgradeState();
        if (fromAction) {
            // Posted, so it runs once the record fragment has resumed (and subscribed to the
            // EventBus) and sent its own start, which would otherwise undo this apply.
            mToolbar.post(new Runnable() {
                public void run() {
                    mRecordFragment.startRecord(true);
                }
            });
        }
        isAdded = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means bus events arrive only while the
        // activity is started.
        EventBus.getDefault().register(this);

        // Pending Drive requests run 2000 ms after start and only when cloud upload is enabled.
        if (Settings.enableCloud(this)) {
            mToolbar.postDelayed(new Runnable() {
                public void run() {
                    GoogleDriveService.invokePendingRequest(getApplicationContext());
                }
            }, 2000);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Forwards each drawer callback to mDrawerToggle so the toolbar indicator follows the drawer.
     */
    class MainDrawerListener implements DrawerLayout.DrawerListener {
        @Override
        public void onDrawerClosed(View drawerView) {
            mDrawerToggle.onDrawerClosed(drawerView);

            // The action is cleared before launching, so a later close of the drawer cannot open
            // the same screen again.
            final int action = pendingDrawerAction;
            pendingDrawerAction = 0;
            if (action == R.id.action_upgrade) {
                IAP.startIap(MainActivity.this);
            } else if (action == R.id.action_profile) {
                startActivityForResult(new Intent(MainActivity.this, ProfileActivity.class), 1);
            } else if (action == R.id.action_theme) {
                startActivity(new Intent(MainActivity.this, ThemeActivity.class));
            } else if (action == R.id.action_settings) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            } else if (action == R.id.action_about) {
                startActivity(new Intent(MainActivity.this, AboutActivity.class));
            } else if (action == R.id.action_uploader) {
                startActivity(new Intent(MainActivity.this, CloudSettingsActivity.class));
            }
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            mDrawerToggle.onDrawerOpened(drawerView);
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
            // The fragment also receives the slide offset so it can follow the drawer while it
            // moves.
            mRecordFragment.onDrawerSlide(slideOffset);
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            mDrawerToggle.onDrawerStateChanged(newState);
        }
    }
}
