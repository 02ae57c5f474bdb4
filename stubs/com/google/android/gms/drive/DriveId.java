package com.google.android.gms.drive;

import java.io.File;

/**
 * Stand-in for the Google Drive Android API's DriveId (play-services-drive). Its resource id is
 * the path below the local folder of {@link Drive}.
 */
public class DriveId {
    private final File file;

    DriveId(File file) {
        this.file = file;
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(file);
    }

    public DriveFile asDriveFile() {
        return new DriveFile(file);
    }

    public String getResourceId() {
        return Drive.dir().toPath().relativize(file.getAbsoluteFile().toPath()).toString();
    }
}
