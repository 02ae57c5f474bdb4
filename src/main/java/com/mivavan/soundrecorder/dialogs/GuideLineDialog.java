/*
 * Shows a message dialog with a checkbox. Pressing OK with the box checked writes false to the
 * boolean preference identified by prefRes.
 */
package com.mivavan.soundrecorder.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mivavan.soundrecorder.util.PrefUtils;
import com.hootapps.soundrecorder.R;

public class GuideLineDialog {

    public void show(final Context context, int title, int msg, final int prefRes) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);

        final View dialogView = LayoutInflater.from(context).inflate(R.layout.guideline_dialog, null);
        ((TextView) dialogView.findViewById(R.id.tv)).setText(msg);
        final CheckBox cb = (CheckBox) dialogView.findViewById(R.id.cb);

        builder.setView(dialogView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An unchecked box, or closing the dialog without OK, leaves the preference
                // unchanged.
                if (cb.isChecked()) {
                    PrefUtils.setBoolean(context, prefRes, false);
                }
            }
        });
        builder.show();
    }
}
