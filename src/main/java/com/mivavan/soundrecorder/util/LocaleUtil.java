/*
 * Stores the app's chosen language in the default shared preferences under the key "language" and
 * applies it. A settings screen calls locale to open a translation page when its "translate" item
 * is clicked, and to hear about later changes of the stored code through Callback. setLocale reads
 * the stored code, builds a Locale from it and pushes it into the context's resources, the system
 * resources and the JVM default. locale only reports a new code and applies nothing itself, so
 * setLocale has to run again for a change to take effect.
 */
package com.mivavan.soundrecorder.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.hootapps.soundrecorder.R;

import java.util.Locale;

public class LocaleUtil {

    public static String LANGUAGE = "language";
    private static String TRANSLATE = "translate";
    private static SharedPreferences.OnSharedPreferenceChangeListener sLanguageListener;

    /**
     * Returns null both for a null context and when no language has been stored; setLocale treats
     * either case as nothing to apply.
     */
    public static String getLangCode(Context context) {
        if (context == null) {
            return null;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getString(LANGUAGE, null);
    }

    /**
     * Each call replaces the change listener of the previous call; the field keeps it, since the
     * preferences hold their listeners only weakly.
     */
    public static void locale(final PreferenceFragment fragment, final Callback callback) {
        // The translate item is optional: a screen without it gets no click handler but still gets
        // the language listener.
        Preference translate = fragment.findPreference(TRANSLATE);
        if (translate != null) translate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent browse = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(fragment.getString(R.string.translation_url)));
                fragment.startActivity(browse);

                // Returning false reports the click as not handled, so the preference's own click
                // behaviour still runs after the browser is started.
                return false;
            }
        });

        PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).unregisterOnSharedPreferenceChangeListener(sLanguageListener);
        PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).registerOnSharedPreferenceChangeListener(sLanguageListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Every preference change reaches this listener, so only the language key triggers
                // the callback, which rereads the value through getLangCode.
                if (LANGUAGE.equals(key)) {
                    if (callback != null)
                        callback.onLanguageSelected(getLangCode(fragment.getActivity()));
                }
            }
        });
    }

    public static void setLocale(Context context) {
        if (context == null) {
            return;
        }

        Locale locale;
        String langCode = getLangCode(context);
        if (TextUtils.isEmpty(langCode)) {
            return;
        }

        // Codes longer than two characters may carry a region after an underscore, so "pt_BR"
        // gives Locale("pt", "BR"). A longer code without exactly one underscore is used whole as
        // the language.
        if (langCode.length() > 2) {
            String[] codes = langCode.split("_");
            if (codes.length == 2) {
                locale = new Locale(codes[0], codes[1]);
            } else {
                locale = new Locale(langCode);
            }
        } else {
            locale = new Locale(langCode);
        }

        Configuration c = new Configuration();
        c.locale = locale;
        context.getResources().updateConfiguration(c, context.getResources().getDisplayMetrics());

        // The system Resources get the same locale so that strings loaded through
        // Resources.getSystem() match the app's language.
        Configuration sc = Resources.getSystem().getConfiguration();
        sc.locale = locale;
        Resources.getSystem().updateConfiguration(sc, Resources.getSystem().getDisplayMetrics());

        // Setting the JVM default makes Locale-dependent formatting, such as String.format without
        // a Locale, follow the chosen language too.
        Locale.setDefault(locale);
    }

    public interface Callback {
        void onLanguageSelected(String langCode);
    }
}
