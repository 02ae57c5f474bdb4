/*
 * Static accessors over the app's preferences, each read or write delegated to PrefUtils with a
 * key taken from a string resource or a literal string. Each getter supplies its own default for
 * an unset key, so that default is what callers see before the setting is ever written. The nested
 * classes group low-battery and low-storage auto-save flags and widget bookkeeping. They also hold
 * a queue of pending Google Drive rename requests, stored as one JSON array string that the add,
 * get and clear methods rewrite as a whole.
 */
package com.mivavan.soundrecorder;

import android.content.Context;
import android.text.TextUtils;

import com.mivavan.soundrecorder.util.PrefUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings {
    /**
     * Removing the key makes getCloudFolder return its null default again.
     */
    public static void clearCloudFolder(Context context) {
        PrefUtils.clearPref(context, com.mivavan.soundrecorder.common.R.string.pref_cloud_path);
    }

    public static void clearGoogleAccount(Context context) {
        PrefUtils.clearPref(context, com.mivavan.soundrecorder.common.R.string.pref_google_account);
    }

    public static boolean enableCloud(Context context) {
        // Cloud sync is off until enabled, while the sound graph below defaults to on.
        return PrefUtils.getBoolean(context, com.mivavan.soundrecorder.common.R.string.pref_cloud, false);
    }

    public static boolean enableSoundGraph(Context context) {
        return PrefUtils.getBoolean(context, com.mivavan.soundrecorder.common.R.string.pref_enable_sound_graph, true);
    }

    public static String getCloudFolder(Context context) {
        return PrefUtils.getString(context, com.mivavan.soundrecorder.common.R.string.pref_cloud_path, null);
    }

    /**
     * Zero means no timestamp was ever stored; markFirstRanTimestamp relies on that.
     */
    public static long getFirstRanTimestamp(Context context) {
        return PrefUtils.getLong(context, com.mivavan.soundrecorder.common.R.string.pref_first_ran_timestamp, 0l);
    }

    public static String getGoogleAccount(Context context) {
        return PrefUtils.getString(context, com.mivavan.soundrecorder.common.R.string.pref_google_account, null);
    }

    public static String getOutputDir(Context context) {
        return PrefUtils.getString(context, com.mivavan.soundrecorder.common.R.string.pref_output_dir, null);
    }

    public static boolean isDatetimeFileNaming(Context context) {
        return PrefUtils.getBoolean(context, com.mivavan.soundrecorder.common.R.string.pref_datetime_filename, false);
    }

    public static boolean isExternalPlayer(Context context) {
        return PrefUtils.getBoolean(context, com.mivavan.soundrecorder.common.R.string.pref_external_player, false);
    }

    public static boolean isGoogleDriveChargingOnly(Context context) {
        return PrefUtils.getBoolean(context, com.mivavan.soundrecorder.common.R.string.pref_google_drive_charging_only, false);
    }

    public static boolean isGoogleDriveRoaming(Context context) {
        // Roaming upload defaults to allowed, unlike the Wi-Fi-only and charging-only limits,
        // which default to off.
        return PrefUtils.getBoolean(context, com.mivavan.soundrecorder.common.R.string.pref_google_drive_roaming, true);
    }

    public static boolean isGoogleDriveWifiOnly(Context context) {
        return PrefUtils.getBoolean(context, com.mivavan.soundrecorder.common.R.string.pref_google_drive_wifi_only, false);
    }

    public static boolean isHideMediaPlayer(Context context) {
        // This is one of three flags here that default to true, along with the sound graph and
        // Drive roaming.
        return PrefUtils.getBoolean(context, com.mivavan.soundrecorder.common.R.string.pref_hide_from_media_player, true);
    }

    public static boolean isHideRecordingNotification(Context context) {
        return PrefUtils.getBoolean(context, com.mivavan.soundrecorder.common.R.string.pref_hide_recording_notif_on_lock_screen, false);
    }

    public static boolean isPremium(Context context) {
        return PrefUtils.getBoolean(context, com.mivavan.soundrecorder.common.R.string.pref_premium, false);
    }

    public static boolean isScreenLocked(Context context) {
        return PrefUtils.getBoolean(context, com.mivavan.soundrecorder.common.R.string.pref_screen_lock, false);
    }

    public static void markFirstRanTimestamp(Context context) {
        // Writes only while the stored value is still zero, so the first call wins: once 5000 is
        // stored, later calls read 5000 and leave it untouched.
        if (getFirstRanTimestamp(context) == 0) {
            PrefUtils.setLong(context, com.mivavan.soundrecorder.common.R.string.pref_first_ran_timestamp, System.currentTimeMillis());
        }
    }

    public static void setCloudFolder(Context context, String folder) {
        PrefUtils.setString(context, com.mivavan.soundrecorder.common.R.string.pref_cloud_path, folder);
    }

    public static void setEnableCloud(Context context, boolean enable) {
        PrefUtils.setBoolean(context, com.mivavan.soundrecorder.common.R.string.pref_cloud, enable);
    }

    public static void setGoogleAccount(Context context, String accountName) {
        PrefUtils.setString(context, com.mivavan.soundrecorder.common.R.string.pref_google_account, accountName);
    }

    public static void setOutputDir(Context context, String dir) {
        PrefUtils.setString(context, com.mivavan.soundrecorder.common.R.string.pref_output_dir, dir);
    }

    public static void setPremium(Context context, boolean premium) {
        PrefUtils.setBoolean(context, com.mivavan.soundrecorder.common.R.string.pref_premium, premium);
    }

    public static void setScreenLock(Context context, boolean lock) {
        PrefUtils.setBoolean(context, com.mivavan.soundrecorder.common.R.string.pref_screen_lock, lock);
    }

    public static void setRecordingActive(Context context, boolean active) {
        // These two flags use keys from the app module's R class instead of the common one, and
        // this class has no getter for them.
        PrefUtils.setBoolean(context, com.hootapps.soundrecorder.R.string.pref_recording_active, active);
    }

    public static void setRecordingPaused(Context context, boolean paused) {
        PrefUtils.setBoolean(context, com.hootapps.soundrecorder.R.string.pref_recording_paused, paused);
    }

    public static class Battery {
        /**
         * Keys here are literal strings rather than resource ids, so the exact text is the stored
         * key; any change to it leaves earlier saved values unreachable.
         */
        public static String getAutoSaveFileName(Context context) {
            return PrefUtils.getString(context, "AUTO_SAVE_FILE_NAME", null);
        }

        public static boolean needShowLowBatteryAutoSaveNotify(Context context) {
            return PrefUtils.getBoolean(context, "SHOW_LOW_BATTERY_AUTO_SAVE_NOTIFY", false);
        }

        public static void setAutoSaveFileName(Context context, String fileName) {
            PrefUtils.setString(context, "AUTO_SAVE_FILE_NAME", fileName);
        }

        public static void setShowLowBatteryAutoSaveNotify(Context context, boolean show) {
            PrefUtils.setBoolean(context, "SHOW_LOW_BATTERY_AUTO_SAVE_NOTIFY", show);
        }
    }

    public static class GoogleApiClient {
        public static void addPendingRenameRequest(Context context, String oldFileName, String fileName, long fileSize) {
            // Reads the queue as a JSON array string, appends one object with OLD_FILE_NAME,
            // FILE_NAME and FILE_SIZE, and writes the whole array back. With nothing stored,
            // adding (a.wav, b.wav, 1024) stores an array holding that single object, and a second
            // call makes it two entries in call order.
            String pendingRenameRequest = PrefUtils.getString(context, "GOOGLE_API_CLIENT" + "PENDING_RENAME_REQUEST", "");
            JSONArray array;

            if (TextUtils.isEmpty(pendingRenameRequest)) {
                array = new JSONArray();
            } else {
                try {
                    array = new JSONArray(pendingRenameRequest);
                } catch(JSONException ex) {
                    // A stored string that fails to parse is replaced by a fresh array, so its
                    // earlier entries are dropped on the next write.
                    array = new JSONArray();
                    ex.printStackTrace();
                }
            }

            try {
                JSONObject object = new JSONObject();
                object.put("OLD_FILE_NAME", oldFileName);
                object.put("FILE_NAME", fileName);
                object.put("FILE_SIZE", fileSize);

                array.put(object);

                // Because the queue is persisted only after the entry is built, a JSONException
                // leaves the stored queue as it was.
                PrefUtils.setString(context,
                        "GOOGLE_API_CLIENT" + "PENDING_RENAME_REQUEST",
                        array.toString());
            } catch(JSONException ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Stores the given array as the new queue, so callers pass the entries still pending. Null
         * or empty removes the key entirely, which getPendingRenameRequest then reports as null.
         */
        public static void clearPendingRenameRequest(Context context, JSONArray array) {
            if(array != null && array.length() > 0) {
                PrefUtils.setString(context,
                        "GOOGLE_API_CLIENT" + "PENDING_RENAME_REQUEST",
                        array.toString());

            } else {
                PrefUtils.clearPref(context, "GOOGLE_API_CLIENT" + "PENDING_RENAME_REQUEST");
            }
        }

        /**
         * Returns null both when nothing is stored and when the string fails to parse, never an
         * empty array, so callers must check for null.
         */
        public static JSONArray getPendingRenameRequest(Context context) {
            String pendingRenameRequest = PrefUtils.getString(context, "GOOGLE_API_CLIENT" + "PENDING_RENAME_REQUEST", "");
            JSONArray array = null;

            if(!TextUtils.isEmpty(pendingRenameRequest)) {
                try {
                    array = new JSONArray(pendingRenameRequest);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return array;
        }

        public static boolean hasPendingSignOutRequest(Context context) {
            return PrefUtils.getBoolean(context,  "GOOGLE_API_CLIENT" + "PENDING_SIGN_OUT_REQUEST", false);
        }

        public static boolean needExecutePendingRenameRequest(Context context) {
            // True only when cloud is enabled and the queue holds at least one entry.
            boolean enable = Settings.enableCloud(context);
            JSONArray array = getPendingRenameRequest(context);

            return enable && array != null && array.length() > 0;
        }

        public static void setPendingSignOutRequest(Context context, boolean pending) {
            // The sign-out flag shares the GOOGLE_API_CLIENT key prefix and reads as false when
            // unset.
            PrefUtils.setBoolean(context,  "GOOGLE_API_CLIENT" + "PENDING_SIGN_OUT_REQUEST", pending);
        }
    }

    public static class Storage {
        public static boolean needShowLowStorageAutoSaveNotify(Context context) {
            return PrefUtils.getBoolean(context, "SHOW_LOW_STORAG_AUTO_SAVE_NOTIFY", false);
        }

        public static void setShowLowStoragAutoSaveNotify(Context context, boolean show) {
            PrefUtils.setBoolean(context, "SHOW_LOW_STORAG_AUTO_SAVE_NOTIFY", show);
        }
    }

    public static class Widget {
        public static int getWidgetCount(Context context) {
            // The count is zero when it was never set.
            return PrefUtils.getInt(context, "WIDGET_COUNT" , 0);
        }

        public static void increaseWidgetCount(Context context) {
            // Reads the current count, defaulting to 0, and stores it plus one: an unset count
            // becomes 1, and a stored 2 becomes 3.
            PrefUtils.setInt(context, "WIDGET_COUNT" , PrefUtils.getInt(context, "WIDGET_COUNT" , 0)+ 1);
        }

        public static boolean isWidgetEnable(Context context, String id) {
            // Each widget has its own key made by appending the id, so id 7 reads WIDGET_ENABLE7;
            // an unknown id yields false.
            return PrefUtils.getBoolean(context, "WIDGET_ENABLE" + id, false);
        }

        public static void setWidgetEnable(Context context, String id, boolean enable) {
            PrefUtils.setBoolean(context, "WIDGET_ENABLE" + id, enable);
        }
    }
}
