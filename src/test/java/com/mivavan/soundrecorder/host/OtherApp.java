package com.mivavan.soundrecorder.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

/**
 * Another app that opens the phone app for a result: its intent is -Daction with an extra for each
 * -Dextra.NAME=value (a whole number goes as a long, anything else as a string); once the screen
 * finishes, it prints the result code and data handed back, and reads the data's file.
 */
public class OtherApp {

    /** The intent of -Daction, or null without it. */
    public static Intent intent() {
        String action = System.getProperty("action");
        if (action == null || action.isEmpty()) {
            return null;
        }
        Intent intent = new Intent(action);
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("extra.")) {
                String value = System.getProperty(name);
                if (value.matches("-?[0-9]+")) {
                    intent.putExtra(name.substring(6), Long.parseLong(value));
                } else {
                    intent.putExtra(name.substring(6), value);
                }
            }
        }
        return intent;
    }

    /** Prints what the screen it opened handed back, once that screen has finished. */
    public static void result(Activity opened) throws Exception {
        if (!opened.isFinishing()) {
            return;
        }
        Intent data = shadowOf(opened).getResultIntent();
        System.out.println("== result " + shadowOf(opened).getResultCode() + " " + data);
        Uri uri = data == null ? null : data.getData();
        if (uri != null) {
            // left open: Robolectric closes a file descriptor only where java.io is opened to it
            InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri);
            System.out.println("== read " + in.readAllBytes().length + " bytes from " + uri);
        }
    }
}
