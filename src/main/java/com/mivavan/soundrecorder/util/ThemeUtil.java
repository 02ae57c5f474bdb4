/*
 * Reads values from the current theme and chooses the app theme from a stored preference. The get
 * methods resolve one attribute against the context's theme. getThemeId maps the integer saved
 * under the theme preference to a style resource.
 */
package com.mivavan.soundrecorder.util;

import android.content.Context;
import android.content.res.TypedArray;

import com.hootapps.soundrecorder.R;

public class ThemeUtil {

    public static int getColor(Context context, int attr) {
        // A one-element attribute array puts the value at index 0; recycle returns the TypedArray
        // for reuse, so it must come after the read.
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        // 0 is returned when the theme does not define the attribute.
        int ret = a.getColor(0, 0);
        a.recycle();
        return ret;
    }

    public static int getInt(Context c, int attr, int defaultValue) {
        TypedArray a = c.getTheme().obtainStyledAttributes(new int[]{attr});
        int ret = a.getInt(0, defaultValue);
        a.recycle();
        return ret;
    }

    public static int getResId(Context context, int attr) {
        // 0 stands for no resource, since resource ids are never 0.
        return getResId(context, attr, 0);
    }

    public static int getResId(Context context, int attr, int defaultValue) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        int ret = a.getResourceId(0, defaultValue);
        a.recycle();
        return ret;
    }

    public static int getTheme(Context context) {
        // -1 means no theme has been stored yet.
        return PrefUtils.getInt(context, R.string.pref_theme, -1);
    }

    public static int getThemeId(Context context) {
        int theme = PrefUtils.getInt(context, R.string.pref_theme, -1);
        // Logs the stored value together with the caller's name.
        LogUtil.debug(theme);
        // The stored numbers come in groups (0–8, 11–16, 100, 110–115, 130–135, 200–204); for
        // example, 3 selects AppTheme_Cyan and 132 selects AppTheme_Light_Simplistic_Green.
        switch (theme) {
            case 100:
                return R.style.AppTheme_Dark_Sense;
            case 0:
                return R.style.AppTheme;
            case 1:
                return R.style.AppTheme_Dark;
            case 2:
                return R.style.AppTheme_Blue;
            case 3:
                return R.style.AppTheme_Cyan;
            case 4:
                return R.style.AppTheme_Pink;
            case 5:
                return R.style.AppTheme_Light_PureWhite;
            case 6:
                return R.style.AppTheme_Light_SoundFest;
            case 7:
                return R.style.AppTheme_Light_LightBlue;
            case 8:
                return R.style.AppTheme_Light_Simple;
            case 110:
                return R.style.AppTheme_Simplistic_Dark_Main;
            case 111:
                return R.style.AppTheme_Simplistic_Dark_Blue;
            case 112:
                return R.style.AppTheme_Simplistic_Dark_Green;
            case 113:
                return R.style.AppTheme_Simplistic_Dark_Orange;
            case 114:
                return R.style.AppTheme_Simplistic_Dark_Pink;
            case 115:
                return R.style.AppTheme_Simplistic_Dark_Violet;
            case 130:
                return R.style.AppTheme_Light_Simplistic_Main;
            case 131:
                return R.style.AppTheme_Light_Simplistic_Blue;
            case 132:
                return R.style.AppTheme_Light_Simplistic_Green;
            case 133:
                return R.style.AppTheme_Light_Simplistic_Orange;
            case 134:
                return R.style.AppTheme_Light_Simplistic_Pink;
            case 135:
                return R.style.AppTheme_Light_Simplistic_Violet;
            case 11:
                return R.style.AppTheme_Flat_Cyan;
            case 12:
                return R.style.AppTheme_Flat_Blue;
            case 13:
                return R.style.AppTheme_Flat_BlueGray;
            case 14:
                return R.style.AppTheme_Flat_Green;
            case 15:
                return R.style.AppTheme_Flat_Pink;
            case 16:
                return R.style.AppTheme_Flat_Violet;
            case 200:
                return R.style.AppTheme_Simplistic_Color_Pink;
            case 201:
                return R.style.AppTheme_Simplistic_Color_Blue;
            case 202:
                return R.style.AppTheme_Simplistic_Color_BlueGray;
            case 203:
                return R.style.AppTheme_Simplistic_Color_Green;
            case 204:
                return R.style.AppTheme_Simplistic_Color_Violet;
            // An unset preference (-1), or any number not listed, falls back to the same style as
            // 111.
            default:
                return R.style.AppTheme_Simplistic_Dark_Blue;
        }
    }
}
