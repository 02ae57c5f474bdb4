/*
 * Builds and shows an AppCompat alert in one call, taking the title and message as string resource
 * ids and using the platform's own OK and Cancel labels.
 */
package com.mivavan.soundrecorder.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class ConfirmDialog {

    /**
     * onConfirm runs only when OK is pressed; cancel just closes.
     */
    public void show(Context context, int title, int msg, DialogInterface.OnClickListener onConfirm) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, onConfirm);
        builder.setNegativeButton(android.R.string.cancel, null);
        // show both creates and displays the dialog; nothing is returned, so callers have no
        // handle to dismiss it.
        builder.show();
    }
}
