/*
 * Shows a text-input dialog prefilled with a name and reports the result through a Callback. The
 * OK and Cancel handlers are attached in the show listener rather than the builder, so OK can keep
 * the dialog open when VerifyString rejects the text. The soft keyboard is requested visible when
 * the dialog opens.
 */
package com.mivavan.soundrecorder.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.hootapps.soundrecorder.R;

public class EditTextDialog {

    public void show(final Context context, int title, String name, final Callback callback, final VerifyString verifyString) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_edittext, null);
        final EditText editText = (EditText) dialogView.findViewById(R.id.et);
        editText.setText(name);

        builder.setView(dialogView);
        builder.setTitle(title);
        // Left null here because a builder listener would always dismiss; the real handler is
        // attached in onShow.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);

        final AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        DialogInterface.OnShowListener showListener;
        showListener = new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton returns the buttons only once the dialog has been shown, which is why
                // this runs inside onShow.
                Button okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String s = editText.getText().toString();
                        // A null verifier accepts any text, including empty text. Rejected text
                        // leaves the dialog open and calls no callback.
                        if(verifyString == null || verifyString.canAccepted(s)) {
                            alertDialog.dismiss();
                            if(callback != null) {
                                callback.onTextSelected(s);
                            }
                        }
                    }
                });
                Button cancelButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only this button calls onCancel; closing the dialog with back or an
                        // outside tap reports nothing.
                        alertDialog.dismiss();
                        if(callback != null) {
                            callback.onCancel();
                        }
                    }
                });
            }
        };

        alertDialog.setOnShowListener(showListener);
        alertDialog.show();
    }

    /**
     * Returns true when the entered text may be accepted.
     */
    public interface VerifyString {
        boolean canAccepted(String s);
    }

    public interface Callback {
        void onTextSelected(String text);
        void onCancel();
    }
}
