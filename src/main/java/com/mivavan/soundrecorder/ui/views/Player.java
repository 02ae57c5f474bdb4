/*
 * Shows one recording with its name, length, elapsed time, a seek bar, and play, pause and stop
 * buttons, and keeps them in step with AudioManager, Playback and the playback service through
 * EventBus events. The shown entry lives in mAudio and the position lives in mTime. Most events go
 * through refreshData, which picks the entry with getDisplayAudio. It then hands the entry to
 * onAudioChanged, which switches between the loading, empty and content views and repaints the
 * labels and buttons. The view listens for events only between attach and detach, and it refreshes
 * once on attach. Button presses and seek-bar releases are sent to PhonePlaybackService instead of
 * changing the view directly.
 */
package com.mivavan.soundrecorder.ui.views;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.soundrecorder.Constant;
import com.mivavan.soundrecorder.core.model.Audio;
import com.mivavan.soundrecorder.core.model.AudioManager;
import com.mivavan.soundrecorder.core.playback.PhonePlaybackService;
import com.mivavan.soundrecorder.core.playback.Playback;
import com.mivavan.soundrecorder.core.playback.PlaybackService;
import com.mivavan.soundrecorder.ui.RecordFragment;
import com.mivavan.soundrecorder.util.EventBusUtil;
import com.mivavan.soundrecorder.util.LogUtil;
import com.mivavan.soundrecorder.util.StringUtil;
import com.hootapps.soundrecorder.R;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class Player extends FrameLayout implements View.OnClickListener, Constant {

    private ImageView mPauseBtn;
    private ImageView mPlayBtn;
    private ImageView mStopBtn;
    private SeekBar mTimeSb;
    private TextSwitcher mFileNameTv;
    private TextView mTimeTv;
    private TextView mLengthTv;
    /**
     * The shown entry may be null, in which case onAudioChanged decides between the loading and
     * empty states.
     */
    private Audio mAudio;
    /**
     * onAudioChanged toggles this view and mEmptyView; while loading, both are GONE so neither one
     * shows.
     */
    private View mContent;
    /**
     * This indicator is visible only while playback is not idle.
     */
    private View mPlayingView;
    /**
     * The position is copied from Playback, or set from the seek bar while not playing. The same
     * value is the seek bar progress, and divided by 1000 it feeds the time label. It is also the
     * start or resume point passed to the service.
     */
    private int mTime;
    private View mEmptyView;

    public Player(Context context) {
        super(context);
    }

    public Player(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public Player(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Player(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * While playback is not idle, the playing entry is chosen. Otherwise, once loading has
     * finished, the last played entry is chosen, or else the first in the list. While loading, or
     * with an empty list, the result is null. For example, with playback idle, no last played
     * entry and three loaded entries, get(0) is returned.
     */
    private Audio getDisplayAudio() {
        Playback playback = Playback.getInstance(getContext());
        AudioManager manager = AudioManager.getInstance(getContext());
        if (!playback.isIdle()) {
            return manager.getPlaying();
        }
        if (!manager.isLoading()) {
            if (manager.getLastPlaying() != null) {
                return manager.getLastPlaying();
            } else if (!manager.list().isEmpty()) {
                return manager.get(0);
            }
        }
        return null;
    }

    private void init(Context context, AttributeSet attrs) {
        // Inflates the player layout into this frame, so that onFinishInflate can find the
        // children by id.
        LayoutInflater.from(context).inflate(R.layout.player, this);
    }

    private void onAudioChanged() {
        // Runs under the view's own lock. It posts AudioChanged with the final mAudio in every
        // branch, including null, so listeners also learn of the loading and empty states.
        synchronized (this) {
            if (mAudio == null) {
                if (AudioManager.getInstance(getContext()).isLoading()) {
                    mEmptyView.setVisibility(View.GONE);
                    mContent.setVisibility(View.GONE);
                } else if (!AudioManager.getInstance(getContext()).list().isEmpty()) {
                    mAudio = getDisplayAudio();
                    mEmptyView.setVisibility(View.GONE);
                    mContent.setVisibility(View.VISIBLE);
                    updateLayout();
                } else {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mContent.setVisibility(View.GONE);
                }
            } else {
                mEmptyView.setVisibility(View.GONE);
                mContent.setVisibility(View.VISIBLE);
                updateLayout();
            }

            EventBusUtil.get().post(new AudioChanged(mAudio), getContext());
        }
    }

    private void updateAudioTime() {
        // setMax comes before setProgress so the progress is not clamped against a smaller maximum
        // left over from the previous entry. This requires a non-null mAudio. For example, an
        // mTime of 65400 formats 65 for the label.
        mTimeTv.setText(StringUtil.secondToTimeString(getContext(), mTime / 1000));
        mTimeSb.setMax((int) mAudio.getDuration());
        mTimeSb.setProgress(mTime);
    }

    private void updateButtonState() {
        Playback playback = Playback.getInstance(getContext());
        // INVISIBLE keeps each button's space in the layout. Stop and the playing indicator depend
        // only on playback not being idle, so they stay visible when playback is neither playing
        // nor idle, while play is shown again.
        mPlayBtn.setVisibility(playback.isPlaying() ? INVISIBLE : VISIBLE);
        mPauseBtn.setVisibility(playback.isPlaying() ? VISIBLE : INVISIBLE);
        mStopBtn.setVisibility(!playback.isIdle() ? VISIBLE : INVISIBLE);
        mPlayingView.setVisibility(playback.isIdle() ? GONE : VISIBLE);
    }

    private void updateLayout() {
        // This guard skips the time and button updates, which read mAudio, when nothing is shown.
        if (mAudio == null) {
            LogUtil.debug("updateButtonsLayout: mAudio is null");
            return;
        }

        mFileNameTv.setText(mAudio.getName());
        mLengthTv.setText(mAudio.getLength(getContext()));
        updateAudioTime();
        updateButtonState();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // In the layout editor nothing is registered or loaded.
        if (isInEditMode()) return;
        EventBus.getDefault().register(this);

        // Refreshes once on attach because events posted while the view was detached were not
        // received.
        refreshData();
    }

    @Override
    public void onClick(View v) {
        // When playback is idle, play starts mAudio from mTime, so a position chosen on the seek
        // bar while stopped is used. Otherwise it resumes at mTime. With no entry shown, play does
        // nothing.
        switch (v.getId()) {
            case R.id.playback_play:
                if (Playback.getInstance(getContext()).isIdle()) {
                    if (mAudio != null) {
                        try {
                            PhonePlaybackService.startPlayback(getContext(), mAudio.getPath(), mTime);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getContext(), R.string.no_app_can_handle_this_action, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    PhonePlaybackService.resumePlayback(getContext(), mTime);
                }
                break;
            case R.id.playback_pause:
                PhonePlaybackService.pausePlayback(getContext());
                break;
            case R.id.playback_stop:
                PhonePlaybackService.stopPlayback(getContext());
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Paired with the registration in onAttachedToWindow, so a detached view receives no
        // events.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AudioManager.AudioNotify event) {
        // Action 1 refreshes only if the event's audio is the shown entry. Action 2 picks the
        // first entry only when nothing is shown yet. Action 3 repaints the labels for the shown
        // entry without resolving it again. Action 4 clears the shown entry, lets onAudioChanged
        // resolve the state again, and stops playback if it is running. Other values are ignored.
        switch (event.action) {
            case 1:
                if (event.audio.equals(mAudio)) {
                    refreshData();
                }

                break;
            case 2:
                if (mAudio == null) {
                    LogUtil.i("On Load audio");
                    mAudio = AudioManager.getInstance(getContext()).get(0);
                    onAudioChanged();
                }

                break;
            case 3:
                if (event.audio.equals(mAudio)) {
                    updateLayout();
                }

                break;
            case 4:
                mAudio = null;
                onAudioChanged();
                if (Playback.getInstance(getContext()).isPlaying()) {
                    PhonePlaybackService.stopPlayback(getContext());
                }

                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PlaybackService.Bus event) {
        // ACTION_UPDATE only moves the time label and seek bar, which is the cheap path for
        // position updates. Start reads the position and redraws everything. Stop and completion
        // reset mTime to 0, so the next play begins at the start. Pause and resume redraw for the
        // button states. Other actions are ignored.
        if ("ACTION_UPDATE".equals(event.action)) {
            mTime = Playback.getInstance(getContext()).getPosition();
            updateAudioTime();
        } else if ("ACTION_PLAYBACK_START".equals(event.action)) {
            mTime = Playback.getInstance(getContext()).getPosition();
            refreshData();
        } else if ("ACTION_PLAYBACK_STOP".equals(event.action)
                || "ACTION_PLAYBACK_COMPLETE".equals(event.action)) {
            mTime = 0;
            refreshData();
        } else if (event.action.equals("ACTION_PLAYBACK_PAUSE")
                || event.action.equals("ACTION_PLAYBACK_RESUME")) {
            refreshData();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RecordFragment.Bus event) {
        // Lets the record screen force the shown entry to be resolved again.
        if (event.action.equals("ACTION_REFRESH")) {
            refreshData();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (isInEditMode()) return;

        // Binds every child once; the event handlers and update methods use these fields without
        // null checks.
        mContent = findViewById(R.id.content);
        mPlayingView = findViewById(R.id.playing);
        mEmptyView = findViewById(R.id.player_empty);
        mFileNameTv = (TextSwitcher) findViewById(R.id.playback_name_tv);
        // These two animations run on mFileNameTv whenever its text changes.
        final Animation inAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top);
        final Animation outAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom);
        mFileNameTv.setInAnimation(inAnim);
        mFileNameTv.setOutAnimation(outAnim);
        mTimeTv = (TextView) findViewById(R.id.playback_time_tv);
        mLengthTv = (TextView) findViewById(R.id.playback_length_tv);
        mPauseBtn = (ImageView) findViewById(R.id.playback_pause);
        mStopBtn = (ImageView) findViewById(R.id.playback_stop);
        mPlayBtn = (ImageView) findViewById(R.id.playback_play);
        mTimeSb = (SeekBar) findViewById(R.id.playback_sb);

        mPlayBtn.setOnClickListener(this);
        mPauseBtn.setOnClickListener(this);
        mStopBtn.setOnClickListener(this);

        // Only releasing the seek bar has an effect, so dragging sends nothing until the touch
        // ends.
        mTimeSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int time = seekBar.getProgress();
                // While playing, the seek goes to the service. Otherwise the value is only stored
                // in mTime and shown in the label, and the next play or resume starts from there.
                if (Playback.getInstance(getContext()).isPlaying()) {
                    PhonePlaybackService.seekTo(getContext(), time);
                } else {
                    mTime = time;
                    mTimeTv.setText(StringUtil.secondToTimeString(getContext(), mTime / 1000));
                }
            }
        });
    }

    /**
     * Public entry point that resolves the shown entry again from the managers and redraws; the
     * event handlers use it too.
     */
    public void refreshData() {
        LogUtil.i("Player refresh data");
        mAudio = getDisplayAudio();
        onAudioChanged();
    }

    /**
     * This event is posted after every onAudioChanged, and its audio is null when nothing is
     * shown.
     */
    public static class AudioChanged {
        public Audio audio;

        public AudioChanged(Audio audio) {
            this.audio = audio;
        }
    }

}
