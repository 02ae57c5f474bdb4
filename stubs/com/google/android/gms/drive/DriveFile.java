package com.google.android.gms.drive;

import java.io.File;

/**
 * Stand-in for the Google Drive Android API's DriveFile (play-services-drive): a file on disk
 * under the local folder of {@link Drive}.
 */
public class DriveFile extends DriveResource {

    DriveFile(File file) {
        super(file);
    }
}
