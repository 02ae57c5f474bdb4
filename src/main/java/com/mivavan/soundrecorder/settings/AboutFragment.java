/*
 * Shows the about screen from a preference XML and opens a credits dialog when its credit entry is
 * clicked. onCreate loads the preferences and registers the fragment as the click listener for
 * that entry. onPreferenceClick matches the key and calls showCreditDialog, which fills two text
 * views from string arrays, one name per line, and shows them in a themed AlertDialog with a
 * single OK button.
 */
package com.mivavan.soundrecorder.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mivavan.soundrecorder.util.LogUtil;
import com.mivavan.soundrecorder.util.ThemeUtil;
import com.hootapps.soundrecorder.R;

public class AboutFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.about);

        // The credit key must exist in R.xml.about; otherwise findPreference yields null and this
        // line throws.
        findPreference(getString(R.string.pref_about_credit)).setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        // Returning true marks the click as handled; any other key returns false and gets the
        // default preference handling.
        if (key.equals(getString(R.string.pref_about_credit))) {
            showCreditDialog();
            return true;
        }
        return false;
    }

    private void showCreditDialog() {
        LogUtil.e("Show list dialog");

        String[] translators = getResources().getStringArray(R.array.translator);
        String[] reporters = getResources().getStringArray(R.array.reporters);

        Activity activity = getActivity();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, ThemeUtil.getTheme(activity));
        dialogBuilder.setTitle(R.string.credits);

        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated with a null root because the view has no parent yet; setView below attaches it
        // to the dialog.
        View mainView = inflater.inflate(R.layout.settings_credit_dialog, null);

        TextView tvTr = (TextView) mainView.findViewById(R.id.translators);
        StringBuilder sb = new StringBuilder();
        // Every name, the last one included, is followed by a newline, so ["A", "B"] becomes
        // "A\nB\n".
        for (String trans : translators) {
            sb.append(trans).append("\n");
        }
        tvTr.setText(sb.toString());

        TextView tvXda = (TextView) mainView.findViewById(R.id.xda_members);
        sb = new StringBuilder();
        for (String reporter : reporters) {
            sb.append(reporter).append("\n");
        }
        tvXda.setText(sb.toString());

        dialogBuilder.setView(mainView);

        // The only button just closes the dialog; nothing is saved.
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }

}
