/*
 * Shows a titled list of items and reports the index of the tapped item to OnItemPicked; with a
 * null listener a tap just closes the dialog.
 */
package com.mivavan.soundrecorder.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;


public class ListDialog {
    public void show(Context context, int titleRes, String[] items, final OnItemPicked onItemPicked){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleRes);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(onItemPicked != null) {
                    // which is the position in items, for example 0 for the first entry.
                    onItemPicked.onPicked(which);
                }
            }
        });
        builder.show();
    }

    public interface OnItemPicked {
        void onPicked(int pos);
    }
}
