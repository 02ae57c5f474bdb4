/*
 * Static accessors over PrefUtils, each pairing one preference key resource with the default value
 * passed on a read. Defaults are true for roaming, hiding from the media player, the sound graph
 * and date-time file names, null for strings and false or 0 for the rest. Setters and the clear
 * methods write the same keys, and the connected wear count is a counter that is never stored
 * below zero.
 */
package com.mivavan.soundrecorder.settings;

import android.content.Context;

import com.mivavan.soundrecorder.util.PrefUtils;
import com.hootapps.soundrecorder.R;

public class Settings {

    /**
     * CloudSettingsActivity.updateLayout reads this same pref_cloud key directly through PrefUtils
     * with the same false default.
     */
    public static boolean enableCloud(Context c) {
        return PrefUtils.getBoolean(c, R.string.pref_cloud, false);
    }

    public static void setEnableCloud(Context c, boolean enable) {
        PrefUtils.setBoolean(c, R.string.pref_cloud, enable);
    }

    public static boolean isGoogleDriveWifiOnly(Context c) {
        return PrefUtils.getBoolean(c, R.string.pref_google_drive_wifi_only, false);
    }

    public static void setGoogleDriveWifiOnly(Context c, boolean wifiOnly) {
        PrefUtils.setBoolean(c, R.string.pref_google_drive_wifi_only, wifiOnly);
    }

    public static boolean isGoogleDriveChargingOnly(Context c) {
        return PrefUtils.getBoolean(c, R.string.pref_google_drive_charging_only, false);
    }

    public static void setGoogleDriveChargingOnly(Context c, boolean chargingOnly) {
        PrefUtils.setBoolean(c, R.string.pref_google_drive_charging_only, chargingOnly);
    }

    public static boolean isGoogleDriveRoaming(Context c) {
        // Roaming defaults to true, unlike the other drive conditions.
        return PrefUtils.getBoolean(c, R.string.pref_google_drive_roaming, true);
    }

    public static void setGoogleDriveRoaming(Context c, boolean roaming) {
        PrefUtils.setBoolean(c, R.string.pref_google_drive_roaming, roaming);
    }

    public static String getGoogleAccount(Context c) {
        // Null when no account is stored; CloudSettingsActivity then leaves its email label
        // unchanged.
        return PrefUtils.getString(c, R.string.pref_google_account, null);
    }

    public static void setGoogleAccount(Context c, String account) {
        PrefUtils.setString(c, R.string.pref_google_account, account);
    }

    /**
     * Clears the key through clearPref instead of writing a value.
     */
    public static void clearGoogleAccount(Context c) {
        PrefUtils.clearPref(c, R.string.pref_google_account);
    }

    public static String getCloudFolder(Context c) {
        return PrefUtils.getString(c, R.string.pref_cloud_path, null);
    }

    public static void setCloudFolder(Context c, String path) {
        PrefUtils.setString(c, R.string.pref_cloud_path, path);
    }

    public static void clearCloudFolder(Context c) {
        PrefUtils.clearPref(c, R.string.pref_cloud_path);
    }


    public static boolean isHideMediaPlayer(Context context) {
        return PrefUtils.getBoolean(context, R.string.pref_hide_from_media_player, true);
    }

    public static boolean isHideRecordingNotification(Context context) {
        return PrefUtils.getBoolean(context, R.string.pref_hide_recording_notif_on_lock_screen, false);
    }

    public static boolean isScreenLocked(Context context) {
        return PrefUtils.getBoolean(context, R.string.pref_screen_lock, false);
    }

    public static void setScreenLock(Context context, boolean value) {
        PrefUtils.setBoolean(context, R.string.pref_screen_lock, value);
    }

    public static boolean isExternalPlayer(Context context) {
        return PrefUtils.getBoolean(context, R.string.pref_external_player, false);
    }

    public static boolean enableSoundGraph(Context context) {
        return PrefUtils.getBoolean(context, R.string.pref_enable_sound_graph, true);
    }

    public static String getOutputDir(Context context) {
        // Null when no output directory has been chosen.
        return PrefUtils.getString(context, R.string.pref_output_dir, null);
    }

    public static void setOutputDir(Context context, String value) {
        PrefUtils.setString(context, R.string.pref_output_dir, value);
    }

    public static boolean isDatetimeFileNaming(Context context) {
        return PrefUtils.getBoolean(context, R.string.pref_datetime_filename, true);
    }

    public static int getConnectWear(Context context) {
        return PrefUtils.getInt(context, R.string.pref_connected_wear, 0);
    }

    /**
     * Read, add one, write back: a stored 2 becomes 3.
     */
    public static void increaseConnectedWear(Context context) {
        int count = getConnectWear(context);
        count++;
        PrefUtils.setInt(context, R.string.pref_connected_wear, count);
    }

    public static void decreaseConnectedWear(Context context) {
        int count = getConnectWear(context);
        count--;
        // Clamped at zero, so decreasing a stored 0 writes 0 rather than -1.
        count = Math.max(0, count);
        PrefUtils.setInt(context, R.string.pref_connected_wear, count);
    }
}
