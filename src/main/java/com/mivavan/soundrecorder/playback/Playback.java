/*
 * Wraps a single MediaPlayer in a process-wide singleton that keeps its own idle, playing or
 * paused status and announces each change as a Bus event through EventBusUtil. play() ends any
 * earlier session and prepares a new player for a file. It then seeks to the requested position
 * and starts playback only once the seek completes; resume() follows the same seek-then-start path
 * unless it is given -1. While playing, a Timer posts ACTION_UPDATE ticks so listeners can refresh
 * progress, and pause, stop and completion cancel it. reset() only clears status and path while
 * release() frees the player, so stop() and the completion listener call both.
 */
package com.mivavan.soundrecorder.playback;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.mivavan.soundrecorder.playback.PlaybackService.Bus;
import com.mivavan.soundrecorder.util.EventBusUtil;
import com.mivavan.soundrecorder.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class Playback {
    /**
     * Created once by getInstance and kept for the life of the process, so all callers share its
     * player, status and file path.
     */
    private static Playback instance;
    /**
     * Null until play() creates it and again after release(), so most methods check for null
     * before using it.
     */
    MediaPlayer mMediaPlayer;
    /**
     * Set from the first getInstance call and passed to EventBusUtil and setDataSource; later
     * calls with another context do not replace it.
     */
    Context mContext;
    private Timer mTimer;

    private String mFilePath;

    /**
     * Kept separately from MediaPlayer.isPlaying() and read by isPlaying, isPaused, isIdle and
     * seekTo; reset() returns it to STATUS_IDLE.
     */
    private Status mStatus;

    private Playback() {

    }

    /**
     * Shared by both branches of resume(): starts the paused player, marks it playing, announces
     * the start and restarts the progress timer.
     */
    final void doResume() {
        mMediaPlayer.start();
        mStatus = Status.STATUS_PLAYING;
        EventBusUtil.post(new Bus(PlaybackService.ACTION_PLAYBACK_START), mContext);
        startTimer();
    }

    /**
     * Synchronized so two threads cannot both create an instance; a new instance starts idle via
     * reset().
     */
    public static synchronized Playback getInstance(Context context) {
        if (instance == null) {
            instance = new Playback();
            instance.mContext = context;
            instance.reset();
        }

        return instance;
    }

    /**
     * Cancels any earlier timer first so only one ticks at a time. The tick period is 100 ms, or
     * 1000 ms once the track is longer than one minute: a 90000 ms recording ticks every second,
     * while a 30000 ms one ticks ten times a second.
     */
    final void startTimer() {
        stopTimer();
        int delay = 100;

        if (mMediaPlayer != null) {
            long duration = mMediaPlayer.getDuration();
            if (duration > 60 * 1000) {
                delay = 1000;
            }
        }

        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, and ticks are skipped unless status is playing.
                if (mMediaPlayer != null && isPlaying()) {
                    EventBusUtil.post(new Bus(PlaybackService.ACTION_UPDATE), mContext);
                }
            }
        }, delay, delay);
    }

    /**
     * A cancelled Timer cannot be rescheduled, so startTimer always builds a fresh one after
     * calling this.
     */
    final void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * Gives the duration in milliseconds, or 0 when there is no player or the player throws
     * IllegalStateException in its current state.
     */
    public int getDuration() {
        if (mMediaPlayer != null) {
            try {
                return mMediaPlayer.getDuration();
            } catch (IllegalStateException e) {
            }
        }

        return 0;
    }

    public String getFilePath() {
        return mFilePath;
    }

    /**
     * Gives the current position in milliseconds, with the same fallback to 0 as getDuration.
     */
    public int getPosition() {
        if (mMediaPlayer != null) {
            try {
                return mMediaPlayer.getCurrentPosition();
            } catch (IllegalStateException e) {

            }
        }

        return 0;
    }

    public boolean isIdle() {
        return mStatus == Status.STATUS_IDLE;
    }

    public boolean isPaused() {
        return mStatus == Status.STATUS_PAUSED;
    }

    public boolean isPlaying() {
        return mStatus == Status.STATUS_PLAYING;
    }

    public void pause() {
        // Acts only while the player itself reports playing, so a second pause does nothing. The
        // timer stops first so no update tick follows the pause event.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            stopTimer();
            LogUtil.i("Pause playback at %s", getPosition());
            mMediaPlayer.pause();
            mStatus = Status.STATUS_PAUSED;
            EventBusUtil.post(new Bus(PlaybackService.ACTION_PLAYBACK_PAUSE), mContext);
        }
    }

    /**
     * Returns true once the player is prepared and the seek is requested, because the actual start
     * happens later in the seek callback. On IOException or IllegalStateException it logs the
     * error and returns false.
     */
    public boolean play(final String filePath, int position) {
        boolean ok = true;
        LogUtil.i("Start new session playback");

        // An active session is stopped first so its player is released and a stop event is posted
        // before the new one begins.
        if (isPlaying() || isPaused()) {
            stop();
        }

        reset();
        try {
            Uri fileUri = Uri.fromFile(new File(filePath));
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDataSource(mContext, fileUri);
            mMediaPlayer.prepare();
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // On completion the status returns to idle, the player is released and the
                    // timer stops, so no more update ticks are posted.
                    reset();
                    release();
                    stopTimer();
                    EventBusUtil.post(new Bus(PlaybackService.ACTION_PLAYBACK_COMPLETE), mContext);
                    LogUtil.i("Play complete ");
                }
            });
            // Status must leave idle before seekTo is called, because seekTo ignores calls while
            // idle. The player has not started yet at this point.
            mStatus = Status.STATUS_PLAYING;
            mFilePath = filePath;

            // The start is deferred to the seek callback so playback begins at the requested
            // position; even position 0 goes through a seek.
            seekTo(position, new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mediaPlayer) {
                    mMediaPlayer.start();
                    startTimer();
                    EventBusUtil.post(new Bus(PlaybackService.ACTION_PLAYBACK_START), mContext);
                }
            });
        } catch (IOException e) {
            LogUtil.e("Error start playback %s", e.getMessage());
            ok = false;
        } catch (IllegalStateException e) {
            LogUtil.e("Error start playback %s", e.getMessage());
            ok = false;
        }

        return ok;

    }

    /**
     * Stops and frees the player and drops the reference without touching status or path, which is
     * why callers pair it with reset().
     */
    public void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Clears status and path only; the player, if any, stays alive.
     */
    public void reset() {
        mStatus = Status.STATUS_IDLE;
        mFilePath = null;
    }

    /**
     * Ignored unless paused. A position of -1, as sent by the notification's play button, resumes
     * where the player paused; any other value seeks there first and resumes once the seek
     * completes.
     */
    public void resume(int position) {
        if (isPaused()) {
            LogUtil.i("Resume playback at %s", position);
            if (position != -1) {
                seekTo(position, new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mediaPlayer) {
                        doResume();
                    }
                });
            } else {
                doResume();
            }


        }
    }

    /**
     * Does nothing without a player or while idle. Each call replaces any seek listener set by an
     * earlier seek, and ACTION_UPDATE is posted before the caller's listener runs so progress
     * views show the new position.
     */
    public void seekTo(int position, final MediaPlayer.OnSeekCompleteListener listener) {
        if (mMediaPlayer != null && !isIdle()) {

            mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mediaPlayer) {
                    EventBusUtil.post(new Bus(PlaybackService.ACTION_UPDATE), mContext);
                    if (listener != null) {
                        listener.onSeekComplete(mediaPlayer);
                    }
                }
            });
            mMediaPlayer.seekTo(position);
        }
    }

    /**
     * The timer is cancelled even when nothing is playing. reset() runs before release(), so
     * status already reads idle when the stop event is posted.
     */
    public void stop() {
        stopTimer();
        if (mMediaPlayer != null && !isIdle()) {
            LogUtil.i("Stop playback");
            reset();
            release();
            EventBusUtil.post(new Bus(PlaybackService.ACTION_PLAYBACK_STOP), mContext);
        }
    }

    /*================================Inner classes=======================================*/

    public enum Status {STATUS_IDLE, STATUS_PLAYING, STATUS_PAUSED}


}
