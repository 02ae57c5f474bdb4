/*
 * Registers the app's three notification channels and puts the Drive upload service into the
 * foreground with a notification on the upload channel. The channel ids "playback", "recording"
 * and "uploading" link the create methods to the notifications built for them. On Android 8.0 and
 * later a notification for one of these ids only shows once the matching channel has been created.
 */
package com.mivavan.soundrecorder.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.mivavan.soundrecorder.cloud.googleDrive.GoogleDriveService;
import com.hootapps.soundrecorder.R;

public class NotificationUtil {

    private static void createChannel(Context context, int nameId, int descId, String channelId, int importance) {
        // Channels exist only from API 26; on older versions the call does nothing and
        // notifications ignore their channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getString(nameId);
            String description = context.getString(descId);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, name, importance);
            notificationChannel.setDescription(description);
            // Creating a channel whose id already exists does not duplicate it, so these methods
            // can run at every start.
            context.getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);
        }
    }

    public static void createPlaybackChannel(Context context) {
        createChannel(context, R.string.playback_channel_name, R.string.playback_channel_desc, "playback", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void createRecordingChannel(Context context) {
        createChannel(context, R.string.channel_name, R.string.channel_desc, "recording", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void createUploadChannel(Context context) {
        // Low importance lets the upload notification appear without sound.
        createChannel(context, R.string.uploading, R.string.upload_channel_desc, "uploading", NotificationManager.IMPORTANCE_LOW);
    }

    public static void startForegroundService(GoogleDriveService googleDriveService) {
        // The channel id must match the one used in createUploadChannel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(googleDriveService, "uploading");
        builder.setSmallIcon(R.drawable.ic_notification_cloundupload);
        builder.setContentTitle(googleDriveService.getString(R.string.app_name));
        builder.setContentText(googleDriveService.getString(R.string.upload_channel_desc));
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // startForeground with the non-zero id 101 shows the notification and marks the service as
        // foreground; that id identifies the notification for later updates.
        googleDriveService.startForeground(101, builder.build());
    }
}
