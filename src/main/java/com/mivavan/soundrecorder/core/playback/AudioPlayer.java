/*
 * Wraps two playback backends behind one interface. A static factory picks the bundled ExoPlayer
 * library for some file extensions and the platform MediaPlayer for all others. Callers load a Uri
 * with setAudio, then start, pause, seek and stop, and read position and duration in milliseconds.
 * Each backend turns its own end and seek events into the shared onCompleted and onSeekComplete
 * hooks, which forward them to the listeners stored here. Setting a listener replaces the previous
 * one.
 */
package com.mivavan.soundrecorder.core.playback;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;

import com.mivavan.soundrecorder.core.R;
import com.mivavan.soundrecorder.util.FileUtil;
import com.mivavan.soundrecorder.util.LogUtil;

import java.io.IOException;

public abstract class AudioPlayer {
    protected Context context;

    /**
     * Playback.seekTo replaces this on every seek; while it is null, seek completions reach no
     * one.
     */
    protected SeekCompleteListener seekCompleteListener;
    protected AudioPlayerCompleteListener audioPlayerCompleteListener;

    protected AudioPlayer(Context context) {
        this.context = context;
    }

    /**
     * Chooses the backend from the file name alone, not from the file's content. The second
     * element returned by FileUtil.splitFileName has every dot removed, so ".wav" becomes "wav",
     * and is then compared with five string resources using equals, so case must match exactly.
     * Any match selects ExoAudioPlayer, and no match falls back to AndroidAudioPlayer.
     */
    public static AudioPlayer build(Context context, String filePath) {
        String extension = FileUtil.splitFileName(filePath)[1].replace(".", "");
        boolean useExoPlayer = context.getString(R.string.wav).equals(extension) ||
                context.getString(R.string.mp3).equals(extension) ||
                context.getString(R.string.mp4).equals(extension) ||
                context.getString(R.string.flac).equals(extension) ||
                context.getString(R.string.ogg).equals(extension);

        if (useExoPlayer) {
            LogUtil.i("ExoPlayer");
            return new ExoAudioPlayer(context);
        } else {
            LogUtil.i("AndroidPlayer");
            return new AndroidAudioPlayer(context);
        }
    }

    /**
     * Both backends report position and duration in milliseconds and return 0 when their player
     * field is null.
     */
    public abstract int getCurrentPosition();

    public abstract int getDuration();

    public abstract boolean isPlaying();

    /**
     * A backend calls this when its clip reaches the end; nothing happens if no listener is set.
     */
    protected void onCompleted() {
        if (audioPlayerCompleteListener != null) {
            audioPlayerCompleteListener.onCompleted();
        }
    }

    /**
     * A backend calls this once it reports a seek as done; nothing happens if no listener is set.
     */
    protected void onSeekComplete() {
        if (seekCompleteListener != null) {
            seekCompleteListener.onSeekComplete();
        }
    }

    public abstract void pause();

    public abstract void release();

    public abstract void seekTo(int position);


    /**
     * Only loads the media so that start can follow; neither backend begins playing here.
     */
    public abstract void setAudio(Uri uri) throws IOException;

    public void setAudioPlayerCompleteListener(
            AudioPlayerCompleteListener audioPlayerCompleteListener) {
        this.audioPlayerCompleteListener = audioPlayerCompleteListener;
    }


    public void setSeekCompleteListener(SeekCompleteListener seekCompleteListener) {
        this.seekCompleteListener = seekCompleteListener;
    }

    public abstract void start();
    public abstract void stop();

    public interface SeekCompleteListener {
        void onSeekComplete();
    }

    public interface AudioPlayerCompleteListener {
        void onCompleted();
    }

    /**
     * Backend built on the bundled player library. It receives player events through the Player.EventListener
     * callbacks, and only the ended state is acted on.
     */
    public static class ExoAudioPlayer extends AudioPlayer implements Player.EventListener {

        private ExoPlayer exoPlayer;

        protected ExoAudioPlayer(Context context) {
            super(context);
            new Handler();
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            AdaptiveTrackSelection.Factory factory = new AdaptiveTrackSelection.Factory();
            exoPlayer = new SimpleExoPlayer.Builder(context).setTrackSelector(new DefaultTrackSelector(factory)).setBandwidthMeter(bandwidthMeter).build();
            // Playback drives the player on the service thread and reads its position on the main
            // thread too, which this version refuses unless told otherwise.
            ((SimpleExoPlayer) exoPlayer).setThrowsWhenUsingWrongThread(false);
            // The player is built once per AudioPlayer and reports its state changes to this
            // object through onPlayerStateChanged.
            exoPlayer.addListener(this);
        }

        /**
         * The library reports a long millisecond value that is cast to int here; an int holds up
         * to 2147483647 ms, about 24.8 days.
         */
        @Override
        public int getCurrentPosition() {
            int result = 0;
            if (exoPlayer != null)
                result = (int) exoPlayer.getCurrentPosition();

            return result;
        }

        @Override
        public int getDuration() {
            int result = 0;
            if (exoPlayer != null)
                result = (int) exoPlayer.getDuration();

            return result;
        }

        @Override
        public boolean isPlaying() {
            boolean result = false;
            if (exoPlayer != null) {
                // Playing requires both the ready state and playWhenReady, so a player that is
                // still buffering, or paused through setPlayWhenReady(false), reports false.
                result = exoPlayer.getPlaybackState() == Player.STATE_READY
                        && exoPlayer.getPlayWhenReady();
            }
            return result;
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (playbackState == Player.STATE_ENDED) {
                onCompleted();
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void pause() {
            if (exoPlayer != null) {
                // Only clears playWhenReady, so the player keeps its loaded media and position,
                // and start can continue from there.
                exoPlayer.setPlayWhenReady(false);
            }
        }

        @Override
        public void release() {
            if (exoPlayer != null) {
                try {
                    // Any exception from release is swallowed so the caller's teardown continues.
                    exoPlayer.release();
                } catch (Exception ignored) {

                }
            }
        }

        @Override
        public void seekTo(int position) {
            // Only requests the seek. onSeekComplete then fires on the same thread before this
            // method returns, not when the player has reached the new position, so a listener that
            // starts playback runs at once.
            exoPlayer.seekTo((long) position);
            onSeekComplete();
        }

        @Override
        public void setAudio(Uri uri) {
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            DefaultDataSourceFactory dataSourceFactory =
                    new DefaultDataSourceFactory(context, Util.getUserAgent(context, context.getString(R.string.app_name)), bandwidthMeter);
// Produces Extractor instances for parsing the media data.
            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
// This is the MediaSource representing the media to be played.
            ProgressiveMediaSource audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(uri));
            // prepare loads the source asynchronously; nothing is heard until start sets
            // playWhenReady to true.
            exoPlayer.prepare(audioSource);
        }

        @Override
        public void start() {
            // Playback begins as soon as the player is ready, or at once if it already is.
            exoPlayer.setPlayWhenReady(true);
        }

        @Override
        public void stop() {
            if (exoPlayer != null) {
                // Unlike release, stop leaves the player instance usable for a new prepare.
                exoPlayer.stop();
            }
        }
    }

    /**
     * Backend built on the platform MediaPlayer, used for extensions the factory does not route to
     * the library. It registers itself for completion and seek-complete callbacks, which
     * MediaPlayer delivers when a clip ends or a seek finishes.
     */
    public static class AndroidAudioPlayer extends AudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener {

        private MediaPlayer mediaPlayer;

        protected AndroidAudioPlayer(Context context) {
            super(context);
            mediaPlayer = new MediaPlayer();
            // The output stream type has to be set before the data source is prepared; here it is
            // set right after construction.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
        }


        @Override
        public int getCurrentPosition() {
            int result = 0;
            if (mediaPlayer != null)
                result = mediaPlayer.getCurrentPosition();

            return result;
        }

        @Override
        public int getDuration() {
            int result = 0;
            if (mediaPlayer != null)
                result = mediaPlayer.getDuration();

            return result;
        }

        @Override
        public boolean isPlaying() {
            boolean result = false;
            if (mediaPlayer != null)
                result = mediaPlayer.isPlaying();

            return result;
        }

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            onCompleted();
        }

        /**
         * Unlike the library backend, this is called by MediaPlayer only after the seek has
         * actually finished, so any start chained to it waits for the seek.
         */
        @Override
        public void onSeekComplete(MediaPlayer mediaPlayer) {
            onSeekComplete();
        }

        @Override
        public void pause() {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
        }

        @Override
        public void release() {
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.release();
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public void seekTo(int position) {
            mediaPlayer.seekTo(position);
        }

        @Override
        public void setAudio(Uri uri) throws IOException {
            // prepare is synchronous and blocks the calling thread until the file is ready. It
            // throws IOException for a source that cannot be read.
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.prepare();
        }

        @Override
        public void start() {
            // Valid after prepare or pause; once stop has been called, MediaPlayer throws
            // IllegalStateException here until it is prepared again.
            mediaPlayer.start();
        }

        @Override
        public void stop() {
            if (mediaPlayer != null)
                mediaPlayer.stop();
        }
    }
}
