package com.mivavan.soundrecorder.util;

import android.app.Activity;
import android.content.Intent;

import com.mivavan.soundrecorder.ui.MainActivity;

public class AppUtil {

    /**
     * Opens the main screen in a fresh task, so every screen is built again with the current
     * theme and language.
     */
    public static void relaunch(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
