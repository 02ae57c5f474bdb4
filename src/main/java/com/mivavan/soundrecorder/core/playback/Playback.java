/*
 * Holds the app's single playback session: one AudioPlayer, the path of the file being played, and
 * a status of idle, playing or paused. play builds a fresh backend for each file, while pause,
 * resume, seekTo and stop act only in the states they check for. Every change is broadcast through
 * EventBusUtil as a PlaybackService.Bus action. While the session is playing, a Timer posts
 * ACTION_UPDATE at a fixed period so listeners can refresh progress. isPlaying, isPaused and
 * isIdle answer from the status field, not from the backend.
 */
package com.mivavan.soundrecorder.core.playback;

import android.content.Context;
import android.net.Uri;

import com.mivavan.soundrecorder.Constant;
import com.mivavan.soundrecorder.util.EventBusUtil;
import com.mivavan.soundrecorder.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class Playback implements Constant {

    private static Playback instance;

    private Context mContext;

    private String mFilePath;

    private AudioPlayer audioPlayer;
    private Status mStatus;


    /**
     * A new Timer is created each time playback starts; cancelling it ends its background thread.
     */
    private Timer mTimer;

    private Playback() {
    }

    /**
     * Restarts the backend from its current position, then the progress ticks.
     */
    private void doResume() {
        audioPlayer.start();
        mStatus = Status.STATUS_PLAYING;
        EventBusUtil.get().post(new PlaybackService.Bus("ACTION_PLAYBACK_START"), mContext);
        startTimer();
    }

    /**
     * Creation is synchronized on the class, so two threads cannot create two instances. The
     * Context from the first call is kept for building players and posting events, and contexts
     * passed later are ignored.
     */
    public static Playback getInstance(Context context) {
        synchronized (Playback.class) {
            if (instance == null) {
                instance = new Playback();
                instance.mContext = context;
                instance.reset();
            }

            return instance;
        }
    }

    private void startTimer() {
        stopTimer();
        // Tick period in milliseconds: 100 for clips of at most one minute, 1000 for longer ones.
        // A 90000 ms clip ticks once a second, and a 45000 ms clip ten times a second.
        int period = 100;
        if (audioPlayer != null && audioPlayer.getDuration() > 60000) {
            period = 1000;
        }
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread and posts nothing unless the status is playing.
                if (audioPlayer != null && isPlaying()) {
                    PlaybackService.Bus busObject = new PlaybackService.Bus("ACTION_UPDATE");
                    EventBusUtil.get().post(busObject, mContext);
                }
            }
        }, period, period);
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    public int getDuration() {

        if (audioPlayer != null) {
            try {
                return audioPlayer.getDuration();
            } catch (IllegalStateException exc) {
                return 0;
            }
        }
        return 0;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public int getPosition() {

        if (audioPlayer != null) {
            try {
                return audioPlayer.getCurrentPosition();
            } catch (IllegalStateException exc) {
                return 0;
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

        // Acts only when the backend itself reports playing, so a pause sent while the library
        // backend is still buffering leaves the status unchanged.
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            stopTimer();

            LogUtil.i("Pause playback at %s", getPosition());

            audioPlayer.pause();
            mStatus = Status.STATUS_PAUSED;
            EventBusUtil.get().post(new PlaybackService.Bus("ACTION_PLAYBACK_PAUSE"), mContext);
        }
    }

    public boolean play(String filePath, int startPosition) {
        LogUtil.i("Start new session playback %s", filePath);

        // Ends any current session first, which releases its player. A player left by a clip that
        // played to its end is released too.
        if (isPlaying() || isPaused()) {
            stop();
        }
        release();

        reset();
        try {
            Uri uri= Uri.fromFile(new File(filePath));
            audioPlayer = AudioPlayer.build(mContext, filePath);
            audioPlayer.setAudio(uri);
            // Completion returns to idle and stops the timer but leaves the player in place, until
            // the next play.
            audioPlayer.setAudioPlayerCompleteListener(new AudioPlayer.AudioPlayerCompleteListener() {
                @Override
                public void onCompleted() {
                    reset();
                    stopTimer();
                    EventBusUtil.get().post(new PlaybackService.Bus("ACTION_PLAYBACK_COMPLETE"), mContext);
                    LogUtil.i("Play complete ");
                }
            });

            // The status must leave idle before seekTo is called, because seekTo ignores seeks
            // while idle, and reset just above set it to idle.
            mStatus = Status.STATUS_PLAYING;
            mFilePath = filePath;
            // Playback starts only from the seek callback, so the backend reaches startPosition
            // first. With the library backend, this callback runs before seekTo returns.
            this.seekTo(startPosition, new AudioPlayer.SeekCompleteListener() {
                @Override
                public void onSeekComplete() {
                    audioPlayer.start();
                    startTimer();
                    EventBusUtil.get().post(new PlaybackService.Bus("ACTION_PLAYBACK_START"), mContext);
                }
            });


            // true means the backend was loaded and the seek and start were requested, not that
            // sound has already begun.
            return true;
        } catch (IOException e) {
            LogUtil.e("Error start playback %s", e.getMessage());
        } catch (IllegalStateException ex) {
            LogUtil.e("Error start playback %s", ex.getMessage());
        }
        // A failure while building or loading the backend happens before the status changes, so
        // the session stays idle with no file path.
        return false;
    }

    /**
     * The backend is stopped before it is released. An IllegalStateException from either call is
     * ignored, and the reference is always cleared, so the next play builds a new backend.
     */
    public void release() {
        if (audioPlayer != null) {
            try {
                audioPlayer.stop();
                audioPlayer.release();
            } catch (IllegalStateException ignored) {
            } finally {
                audioPlayer = null;
            }
        }
    }

    /**
     * Clears only the session fields; the player and the timer are handled by release and
     * stopTimer.
     */
    public void reset() {
        mStatus = Status.STATUS_IDLE;
        mFilePath = null;
    }

    /**
     * Does nothing unless paused. A position of -1 resumes in place; any other value seeks there
     * first and resumes once the seek is reported done.
     */
    public void resume(int position) {
        if (isPaused()) {
            LogUtil.i("Resume playback at %s", position);
            if (position != -1) {
                this.seekTo(position, new AudioPlayer.SeekCompleteListener() {
                    @Override
                    public void onSeekComplete() {
                        doResume();
                    }
                });
            } else {
                doResume();
            }
        }
    }

    public void seekTo(final int position, final AudioPlayer.SeekCompleteListener callback) {
        // Seeks are dropped when there is no player or the status is idle, which includes after
        // completion. The wrapper posts ACTION_UPDATE before calling callback, which may be null.
        // Because the listener is replaced on each call, only the latest callback runs.
        if (audioPlayer != null && !isIdle()) {
            audioPlayer.setSeekCompleteListener(new AudioPlayer.SeekCompleteListener() {
                @Override
                public void onSeekComplete() {
                    PlaybackService.Bus busObject = new PlaybackService.Bus("ACTION_UPDATE");
                    EventBusUtil.get().post(busObject, mContext);
                    if (callback != null) {
                        callback.onSeekComplete();
                    }
                }
            });
            audioPlayer.seekTo(position);
        }
    }

    public void stop() {
        // The timer is cancelled even when idle, but the rest runs only for a live session. The
        // status is reset before release, so a tick already running sees the session as not
        // playing.
        stopTimer();
        if (audioPlayer != null && !isIdle()) {
            LogUtil.i("Stop playback");
            reset();
            release();
            EventBusUtil.get().post(new PlaybackService.Bus("ACTION_PLAYBACK_STOP"), mContext);
        }
    }

    public enum Status {
        STATUS_IDLE,
        STATUS_PLAYING,
        STATUS_PAUSED
    }
}
