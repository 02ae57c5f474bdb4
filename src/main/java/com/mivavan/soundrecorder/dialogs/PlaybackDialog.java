/*
 * Plays an audio file inside a dialog with play and pause buttons and a seek bar. show prepares a
 * MediaPlayer synchronously and sets the bar's maximum to the duration in milliseconds. Play
 * starts a Timer that moves the bar every 10 ms, pause stops it, and releasing the bar seeks the
 * player. Dismissing stops the timer and releases the player. The timer tick and onDismiss are
 * synchronized on the dialog object so the tick never uses a released player.
 */
package com.mivavan.soundrecorder.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.hootapps.soundrecorder.R;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class PlaybackDialog implements View.OnClickListener, DialogInterface.OnDismissListener, MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Set in show and cleared to null in onDismiss after release.
     */
    private MediaPlayer mediaPlayer;
    private View playBtn, pauseBtn;
    private SeekBar sb;
    private View view;
    private Timer timer;

    private void startTimer(){
        // Cancelling first stops a second press of Play from leaving two timers running.
        stopTimer();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (PlaybackDialog.this) {
                    // Once playback stops through completion or pause, the tick cancels its own
                    // timer.
                    if(mediaPlayer != null && mediaPlayer.isPlaying()){
                        sb.setProgress(mediaPlayer.getCurrentPosition());
                    } else {
                        timer.cancel();
                    }
                }
            }
        }, 10, 10);
    }

    private void stopTimer(){
        if(timer != null){
            timer.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.play_btn:
                mediaPlayer.start();
                playBtn.setVisibility(View.GONE);
                pauseBtn.setVisibility(View.VISIBLE);
                startTimer();
                break;

            case R.id.pause_btn:
                mediaPlayer.pause();
                playBtn.setVisibility(View.VISIBLE);
                pauseBtn.setVisibility(View.GONE);
                stopTimer();
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Resets the buttons and moves the bar to 0; the running timer ends itself on its next
        // tick because the player is no longer playing.
        playBtn.setVisibility(View.VISIBLE);
        pauseBtn.setVisibility(View.GONE);
        sb.setProgress(0);
    }

    @Override
    public synchronized void onDismiss(DialogInterface dialog) {
        // The timer stops before release, and a tick already running ends before it, so no tick
        // reads the player afterward; null marks it released.
        stopTimer();
        if(mediaPlayer != null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Progress is in milliseconds because the bar's maximum is the duration, so a bar at 3000
        // seeks to 3 seconds.
        mediaPlayer.seekTo(sb.getProgress());
    }

    /**
     * Throws IOException when setDataSource or prepare fails, before any dialog is shown.
     */
    public void show(Context context, int title, File file) throws IOException {
        view = LayoutInflater.from(context).inflate(R.layout.playback_dialog, null);
        playBtn = view.findViewById(R.id.play_btn);
        playBtn.setOnClickListener(this);

        pauseBtn = view.findViewById(R.id.pause_btn);
        pauseBtn.setOnClickListener(this);

        pauseBtn.setVisibility(View.GONE);
        playBtn.setVisibility(View.VISIBLE);

        sb = (SeekBar) view.findViewById(R.id.sb);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setView(view);
        builder.setOnDismissListener(this);
        // OK only dismisses, and dismissing triggers onDismiss, which releases the player.
        builder.setPositiveButton(android.R.string.ok, null);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(context, Uri.fromFile(file));
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // prepare blocks the calling thread until the file is ready to play.
        mediaPlayer.prepare();
        mediaPlayer.setOnCompletionListener(this);
        sb.setMax(mediaPlayer.getDuration());
        sb.setOnSeekBarChangeListener(this);
        builder.show();
    }


}
