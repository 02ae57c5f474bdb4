/*
 * Typed reads and writes on the app's default shared preferences, each offered with a String key
 * or with a string-resource id that is resolved to the key. Getters return the given default when
 * the context is null or the key is absent. Setters do nothing for a null context and write
 * through commit, which blocks the calling thread until the value is stored. The resource-id
 * overloads resolve the key before the null check, so they need a non-null context.
 */
package com.mivavan.soundrecorder.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefUtils {

    public static void clearPref(Context context, int strId) {
        clearPref(context, context.getString(strId));
    }

    public static void clearPref(Context context, String key) {
        SharedPreferences pref = getPreferenceManager(context);
        // Removing the key makes later getters return their default values and makes isSet return
        // false.
        pref.edit().remove(key).commit();
    }

    public static boolean getBoolean(Context context, int keyId, boolean defValue) {
        return getBoolean(context, context.getResources().getString(keyId), defValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        if (context == null) {
            return defValue;
        }

        SharedPreferences pref = getPreferenceManager(context);
        // Reading a key stored under another type, such as an int read from a value saved with
        // setString, throws ClassCastException from SharedPreferences.
        return pref.getBoolean(key, defValue);
    }

    public static int getInt(Context context, int keyId, int defValue) {
        return getInt(context, context.getResources().getString(keyId), defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        if (context == null) {
            return defValue;
        }

        SharedPreferences pref = getPreferenceManager(context);
        return pref.getInt(key, defValue);
    }

    public static long getLong(Context context, int keyId, long defValue) {
        return getLong(context, context.getResources().getString(keyId), defValue);
    }

    public static long getLong(Context context, String key, long defValue) {
        if (context == null) {
            return defValue;
        }

        SharedPreferences pref = getPreferenceManager(context);
        return pref.getLong(key, defValue);
    }

    private static SharedPreferences getPreferenceManager(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(Context context, int keyId, String defValue) {
        return getString(context, context.getResources().getString(keyId), defValue);
    }

    public static String getString(Context context, String key, String defValue) {
        if (context == null) {
            return defValue;
        }

        SharedPreferences pref = getPreferenceManager(context);
        return pref.getString(key, defValue);
    }

    /**
     * True as soon as any value is stored, even one equal to a getter's default, which tells an
     * explicit choice from none; context must be non-null.
     */
    public static boolean isSet(Context context, int keyId) {
        SharedPreferences pref = getPreferenceManager(context);
        String key = context.getString(keyId);
        return pref.contains(key);
    }

    public static void setBoolean(Context context, int id, boolean value) {
        setBoolean(context, context.getString(id), value);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        if (context == null) {
            return;
        }
        SharedPreferences pref = getPreferenceManager(context);
        // Each setter opens its own editor and commits one value; the boolean result of commit is
        // not passed back to callers.
        pref.edit().putBoolean(key, value).commit();
    }

    public static void setInt(Context context, int id, int value) {
        setInt(context, context.getString(id), value);
    }

    public static void setInt(Context context, String key, int value) {
        if (context == null) {
            return;
        }
        SharedPreferences pref = getPreferenceManager(context);
        pref.edit().putInt(key, value).commit();
    }

    public static void setLong(Context context, int id, long value) {
        setLong(context, context.getString(id), value);
    }

    public static void setLong(Context context, String key, long value) {
        if (context == null) {
            return;
        }
        SharedPreferences pref = getPreferenceManager(context);
        pref.edit().putLong(key, value).commit();
    }

    public static void setString(Context context, int id, String value) {
        setString(context, context.getString(id), value);
    }

    public static void setString(Context context, String key, String value) {
        if (context == null) {
            return;
        }
        SharedPreferences pref = getPreferenceManager(context);
        pref.edit().putString(key, value).commit();
    }
}
