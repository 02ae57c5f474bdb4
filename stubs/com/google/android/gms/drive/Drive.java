package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.io.File;

/**
 * Stand-in for the Google Drive Android API's entry point (play-services-drive). This Drive keeps
 * its folders and files in a local folder: the one the Java system property
 * stubs.google.drive.dir names, else "stubs-google-drive" under java.io.tmpdir. Its root folder is
 * that folder; a title is a file name there.
 */
public final class Drive {
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Api<Void> API = new Api<>("Drive.API");
    public static final DriveApi DriveApi = new DriveApi();
    public static final DrivePreferencesApi DrivePreferencesApi = new DrivePreferencesApi();

    private Drive() {
    }

    static File dir() {
        String dir = System.getProperty("stubs.google.drive.dir",
                new File(System.getProperty("java.io.tmpdir"), "stubs-google-drive").getPath());
        return new File(dir).getAbsoluteFile();
    }

    /** As with the real API, a call on a client that is not connected throws. */
    static File root(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        File root = dir();
        root.mkdirs();
        return root;
    }
}
