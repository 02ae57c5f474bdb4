package com.google.android.gms.drive;

import java.io.File;
import java.net.URLConnection;

/**
 * Stand-in for the Google Drive Android API's Metadata (play-services-drive), read from the file
 * on disk: title is the file name; a folder has the Drive folder MIME type, and a file the MIME
 * type its name suggests (the local folder keeps no other); nothing is ever trashed.
 */
public class Metadata {
    private final File file;

    Metadata(File file) {
        this.file = file;
    }

    public String getTitle() {
        return file.getName();
    }

    public long getFileSize() {
        return file.isDirectory() ? 0 : file.length();
    }

    public String getMimeType() {
        return file.isDirectory() ? "application/vnd.google-apps.folder" : URLConnection.guessContentTypeFromName(file.getName());
    }

    public boolean isTrashed() {
        return false;
    }

    public DriveId getDriveId() {
        return new DriveId(file);
    }
}
