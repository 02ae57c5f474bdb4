package com.mivavan.soundrecorder.util;

import android.app.Activity;

public class AppturboUnlockTools {

    /**
     * The promotion unlock cannot be verified here, so it grants nothing: pro stays what the
     * purchase check keeps.
     */
    public static void check(Activity activity) {
    }
}
