/*
 * Lets the phone app control playback from outside the service. Static helpers turn start, pause,
 * resume, stop and seek requests into Intents carrying an action string and optional extras, then
 * deliver them with startForegroundService so the parent class can queue them. A file either opens
 * in another app through ACTION_VIEW, when settings choose an external player or the path ends in
 * "mp4", or plays inside the service. The notification reads the shared Playback instance and the
 * currently playing Audio each time it is built. Its buttons send the same pause, resume and stop
 * intents back to the service.
 */
package com.mivavan.soundrecorder.core.playback;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;

import com.mivavan.soundrecorder.Settings;
import com.mivavan.soundrecorder.core.model.Audio;
import com.mivavan.soundrecorder.core.model.AudioManager;
import com.mivavan.soundrecorder.ui.MainActivity;
import com.mivavan.soundrecorder.util.FileUtil;
import com.mivavan.soundrecorder.util.LocaleUtil;
import com.mivavan.soundrecorder.util.LogUtil;
import com.mivavan.soundrecorder.util.NotificationUtil;
import com.mivavan.soundrecorder.util.StringUtil;
import com.hootapps.soundrecorder.R;

import java.io.File;

public class PhonePlaybackService extends PlaybackService {

    /**
     * Every request targets this service class, and the action string selects the branch in the
     * parent's handler. A null bundle adds no extras.
     */
    public static Intent getIntent(Context context, String action, Bundle bundle) {
        Intent intent = new Intent(context, PhonePlaybackService.class);
        intent.setAction(action);
        if (bundle != null)
            intent.putExtras(bundle);

        return intent;
    }

    public static Intent getPauseIntent(Context context) {
        return getIntent(context, "ACTION_PLAYBACK_PAUSE", null);
    }

    /**
     * position is a millisecond offset to seek to before resuming; -1 resumes from where playback
     * paused, which is what the notification's play button sends.
     */
    public static Intent getResumeIntent(Context context, int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("EXTRA_POSITION", position);
        return getIntent(context, "ACTION_PLAYBACK_RESUME", bundle);
    }

    public static Intent getStopIntent(Context context) {
        return getIntent(context, "ACTION_PLAYBACK_STOP", null);
    }

    public static void pausePlayback(Context context) {
        ContextCompat.startForegroundService(context, getPauseIntent(context));
    }

    public static void resumePlayback(Context context, int position) {
        ContextCompat.startForegroundService(context, getResumeIntent(context, position));
    }

    /**
     * Seeks travel the same delivery path, and the service applies them only while a session is
     * playing or paused.
     */
    public static void seekTo(Context context, int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("EXTRA_POSITION", position);
        start(context, "ACTION_SEEK", bundle);
    }

    public static void start(Context context, String action, Bundle bundle) {
        ContextCompat.startForegroundService(context, getIntent(context, action, bundle));
    }

    public static void startPlayback(Context context, String filePath, int currentPosition) {
        // The external path applies to any path whose last three characters are "mp4", whether or
        // not a dot comes before them.
        if (Settings.isExternalPlayer(context) || filePath.endsWith("mp4")) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                File file = new File(filePath);
                // When no MIME type can be guessed from the name, the intent falls back to a
                // generic audio type so any audio viewer can be offered.
                String mimeType = FileUtil.guestAudioMimetype(file.getName());
                if (mimeType == null) {
                    mimeType = "audio/*";
                }
                intent.setDataAndType(Uri.fromFile(file), mimeType);
                LogUtil.debug(Uri.fromFile(file), mimeType);
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Rethrown with a fixed message, so callers see the same error whenever no app can
                // open the file.
                throw new ActivityNotFoundException("No handled app");
            } catch (Throwable t) {
                // Any other failure, such as Android refusing to share a file URI with another
                // app, is retried with a content URI from the app's FileProvider plus a read
                // grant. This retry sets no MIME type, and if it also fails the result is again
                // ActivityNotFoundException.
                try{
                    File file = new File(filePath);
                    Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(intent);
                }
                catch (Throwable tt)
                {
                    throw new ActivityNotFoundException("No handled app");
                }

            }

        } else {

            // In-app playback sends the path and the start position in milliseconds to the service
            // as a start command.
            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_FILE_PATH", filePath);
            bundle.putInt("EXTRA_POSITION", currentPosition);
            start(context, "ACTION_PLAYBACK_START", bundle);
        }
    }

    public static void stopPlayback(Context context) {
        ContextCompat.startForegroundService(context, getStopIntent(context));
    }

    /**
     * Returns unchanged if either argument is null. Otherwise it shows only the button opposite to
     * the current state (play when not playing, pause when playing), and shows the file name
     * without its folders, hiding the name when no file is loaded.
     */
    private static void updateViews(Context context, RemoteViews remoteViews) {
        if (context == null || remoteViews == null) {
            return;
        }
        Playback playback = Playback.getInstance(context);
        if (playback == null) {
            return;
        }

        remoteViews.setViewVisibility(R.id.playback_play,
                playback.isPlaying() ? View.INVISIBLE : View.VISIBLE);
        remoteViews.setViewVisibility(R.id.playback_pause,
                playback.isPlaying() ? View.VISIBLE : View.INVISIBLE);

        if (playback.getFilePath() != null) {
            remoteViews.setViewVisibility(R.id.playback_name_tv, View.VISIBLE);
            String path = playback.getFilePath();
            if (path != null) {
                File file = new File(path);
                String name = file.getName();
                remoteViews.setTextViewText(R.id.playback_name_tv, name);
            }
        } else {
            remoteViews.setViewVisibility(R.id.playback_name_tv, View.INVISIBLE);
        }
    }

    @Override
    protected Notification buildNotification() {
        Context context = getBaseContext();
        Playback playback = Playback.getInstance(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        RemoteViews contentView = new RemoteViews(context.getPackageName(),
                R.layout.playback_notification);
        updateViews(context, contentView);

        // Each button gets its own request code and a service intent, so a tap reaches
        // onStartCommand like any other command.
        PendingIntent pauseIntent = PendingIntent.getService(context, 201,
                getPauseIntent(context), 0);
        contentView.setOnClickPendingIntent(R.id.playback_pause, pauseIntent);

        // The -1 position tells Playback.resume to continue from the paused position without
        // seeking.
        PendingIntent resumeIntent = PendingIntent.getService(context, 202,
                getResumeIntent(context, -1), 0);
        contentView.setOnClickPendingIntent(R.id.playback_play, resumeIntent);

        PendingIntent stopIntent = PendingIntent.getService(context, 203,
                getStopIntent(context), 0);
        contentView.setOnClickPendingIntent(R.id.playback_stop, stopIntent);

        // Maximum and progress are both in milliseconds, so the bar scales to the clip; with no
        // player, both are 0.
        contentView.setProgressBar(R.id.playback_pb, playback.getDuration(),
                playback.getPosition(),
                false);
        Audio playing = AudioManager.getInstance(getApplicationContext()).getPlaying();
        if (playing != null) {
            // The position is cut to whole seconds before formatting, so 75500 ms becomes 75. Both
            // times are shown only while AudioManager reports an audio as playing.
            contentView.setTextViewText(R.id.playback_time_tv, StringUtil.secondToTimeString(context, playback.getPosition()/1000));
            contentView.setTextViewText(R.id.playback_length_tv, playing.getLength(context));
        }

        builder.setSmallIcon(R.drawable.ic_play);
        builder.setContent(contentView);
        builder.setChannelId("playback");

        Intent intent = new Intent(this, MainActivity.class);
        // Tapping the notification opens the main screen in a new task and clears any activities
        // already in it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        builder.setContentIntent(contentIntent);
        builder.setWhen(2L);

        return builder.build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LocaleUtil.setLocale(this);
        NotificationUtil.createPlaybackChannel(this);
    }
}
