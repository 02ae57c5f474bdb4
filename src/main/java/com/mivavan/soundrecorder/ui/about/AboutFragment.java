/*
 * Shows a preference screen built from the about XML resource and listens for clicks on its credit
 * preference. A click whose key matches that preference opens an AlertDialog with a custom view.
 * The view has two text views, and each is filled from its own string array with one name per
 * line. The dialog's only button, OK, dismisses it.
 */
package com.mivavan.soundrecorder.ui.about;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mivavan.soundrecorder.util.LogUtil;
import com.hootapps.soundrecorder.R;

public class AboutFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.about);
        // The key looked up here is the same string resource that onPreferenceClick compares
        // against, so the two must stay in step.
        findPreference(getString(R.string.pref_about_credit)).setOnPreferenceClickListener(this);
    }

    private void showCreditDialog() {
        LogUtil.e("Show list dialog");
        String[] translators = getResources().getStringArray(R.array.translator);
        String[] reporters = getResources().getStringArray(R.array.reporters);
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.credits);

        // The view is inflated with no parent because the dialog takes ownership of it through
        // setView below.
        View view = LayoutInflater.from(activity).inflate(R.layout.settings_credit_dialog, null);
        TextView translatorsTv = (TextView) view.findViewById(R.id.translators);
        StringBuilder stringBuilder = new StringBuilder();
        // Each entry is followed by a newline, so the text ends with one: for example, {"A", "B"}
        // becomes "A\nB\n".
        for (String translator : translators) {
            stringBuilder.append(translator).append("\n");
        }
        translatorsTv.setText(stringBuilder.toString());

        TextView xdaMembersTv = (TextView) view.findViewById(R.id.xda_members);
        // The builder is reused, so clearing it here keeps the translator names out of the second
        // text view.
        stringBuilder.setLength(0);
        for (String reporter : reporters) {
            stringBuilder.append(reporter).append("\n");
        }
        xdaMembersTv.setText(stringBuilder.toString());

        builder.setView(view);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning true marks the click as handled; any other key returns false and is left to
        // default handling.
        if (preference.getKey().equals(getString(R.string.pref_about_credit))) {
            showCreditDialog();
            return true;
        }
        return false;
    }
}
