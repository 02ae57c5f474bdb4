package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for the Google Drive Android API's DrivePreferencesApi (play-services-drive): the
 * upload preferences are kept for this process (the stand-in uploads at once, whatever they say).
 */
public class DrivePreferencesApi {
    private static FileUploadPreferences stored = new FileUploadPreferences();

    DrivePreferencesApi() {
    }

    public PendingResult<FileUploadPreferencesResult> getFileUploadPreferences(GoogleApiClient client) {
        Drive.root(client);
        synchronized (DrivePreferencesApi.class) {
            return new PendingResult<>(new FileUploadPreferencesResult(new FileUploadPreferences(stored)));
        }
    }

    public PendingResult<Status> setFileUploadPreferences(GoogleApiClient client, FileUploadPreferences preferences) {
        Drive.root(client);
        synchronized (DrivePreferencesApi.class) {
            stored = new FileUploadPreferences(preferences);
        }
        return new PendingResult<>(new Status(0));
    }

    public static class FileUploadPreferencesResult implements Result {
        private final FileUploadPreferences preferences;

        FileUploadPreferencesResult(FileUploadPreferences preferences) {
            this.preferences = preferences;
        }

        public FileUploadPreferences getFileUploadPreferences() {
            return preferences;
        }

        @Override
        public Status getStatus() {
            // Always success in this stub, whereas the real result's status reports whether the
            // preferences could be read.
            return new Status(0);
        }
    }
}
