/*
 * A language list preference built from R.array.display_language_values, with each code turned
 * into a localized name and the current language as summary. init makes one Lang pair of code and
 * display name per code, sorts the pairs by display name ignoring case, then copies them into
 * entries and entry values in the same order so their indices line up. The dialog gets a cancel
 * button and a translate button that opens the translation URL.
 */
package com.mivavan.soundrecorder.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.mivavan.soundrecorder.util.LocaleUtil;
import com.hootapps.soundrecorder.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class LanguagePreference extends ListPreference {

    private String mSelectedLang;

    public LanguagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LanguagePreference(Context context) {
        super(context);
        init(context);
    }

    private void init(final Context c) {
        // An empty code means the default language and gives the summary the "default" string.
        mSelectedLang = LocaleUtil.getLangCode(c);
        String summary = "";

        if (TextUtils.isEmpty(mSelectedLang)) {
            summary = c.getString(R.string.default_);
        }
        setTitle(R.string.language);
        setDialogTitle(R.string.language);
        final String[] langs = c.getResources().getStringArray(R.array.display_language_values);
        List<Lang> langInfos = new ArrayList();

        if (langs != null) {
            for (String lang : langs) {
                Locale locale = null;
                // Codes with an underscore are split into language and country, e.g. "pt_BR"
                // becomes Locale("pt", "BR"); "pt_" splits to one part, since split drops trailing
                // empties, and becomes Locale("pt").
                if (lang.contains("_")) {
                    String[] pair = lang.split("_");
                    if (pair.length == 1)
                        locale = new Locale(pair[0]);
                    else if (pair.length > 1)
                        locale = new Locale(pair[0], pair[1]);
                }
                else
                    locale = new Locale(lang);
                // Codes whose split gives no parts leave locale null and get no entry.
                if (locale != null) {
                    // The language is named in its own language, e.g. "de" gives "Deutsch"; an
                    // empty code gives an empty name, which is replaced by the "default" string.
                    String display = locale.getDisplayLanguage(locale);
                    if (TextUtils.isEmpty(display)) {
                        display = c.getString(R.string.default_);
                    }
                    // The country name uses the device locale rather than the entry's own, so
                    // "pt_BR" can read "português (Brazil)".
                    String country = locale.getDisplayCountry();
                    if (!TextUtils.isEmpty(country)) {
                        display += (" (" + country + ")");
                    }
                    // Only the first character is upper-cased, e.g. "español" becomes "Español".
                    if (display.length() >= 1)
                        display = display.substring(0, 1).toUpperCase() + display.substring(1);
                    // The summary becomes the display name of the entry whose code equals the
                    // stored code.
                    if (mSelectedLang != null && mSelectedLang.equals(lang)) {
                        summary = display;
                    }

                    langInfos.add(new Lang(lang, display));
                }
            }
        }

        try {
            // Sorted with compareToIgnoreCase, not with the Collator in Lang; exceptions from the
            // sort are swallowed.
            Collections.sort(langInfos, new Comparator<Lang>() {
                @Override
                public int compare(Lang lhs, Lang rhs) {
                    int result = 0;
                    try {
                        result = lhs.display.compareToIgnoreCase(rhs.display);
                    } catch (Throwable t) {
                    }

                    return result;
                }
            });
        } catch (Throwable t) {
        }

        // Parallel arrays: names[i] is shown for values[i], both from the same sorted Lang.
        String[] names = new String[langInfos.size()];
        String[] values = new String[langInfos.size()];

        // The summary stays empty when the stored code is set but matches no entry.
        setSummary(summary);

        for (int i = 0, size = names.length; i < size; i++) {
            Lang lang = langInfos.get(i);
            names[i] = lang.display;
            values[i] = lang.code;
        }

        setEntries(names);
        setEntryValues(values);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // The empty listener still gives a cancel button, which closes the dialog without changing
        // the value.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Added after super.onPrepareDialogBuilder so these buttons are the ones the dialog ends
        // up with.
        builder.setPositiveButton(R.string.translate, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getContext().getString(R.string.translation_url)));
                getContext().startActivity(i);
            }
        });
    }

    /**
     * Holds one code and its display name; natural order compares display names with the shared
     * Collator, and toString returns the display name for list use.
     */
    static class Lang implements Comparable {
        String code;
        String display;

        static Collator sCollator = Collator.getInstance();

        public Lang(String code, String display) {
            this.code = code;
            this.display = display;
        }

        @Override
        public int compareTo(Object o) {
            return sCollator.compare(display, ((Lang) o).display);
        }

        @Override
        public String toString() {
            return display;
        }
    }
}
