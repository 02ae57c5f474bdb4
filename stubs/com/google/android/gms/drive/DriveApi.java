package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the Google Drive Android API's DriveApi (play-services-drive), on the local folder
 * of {@link Drive}. A resource id is the path below that folder.
 */
public class DriveApi {

    DriveApi() {
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(Drive.root(client));
    }

    /** Nothing to sync: the local folder is the Drive. */
    public PendingResult<Status> requestSync(GoogleApiClient client) {
        // The real call asks the Drive service to sync with the server and is rate-limited. Here
        // nothing is synced, and success comes back every time.
        Drive.root(client);
        return new PendingResult<>(new Status(0));
    }

    /** Fails with 1502 (DRIVE_RESOURCE_NOT_AVAILABLE) when nothing is at that id. */
    public PendingResult<DriveIdResult> fetchDriveId(GoogleApiClient client, String resourceId) {
        File file = new File(Drive.root(client), resourceId);
        return new PendingResult<>(file.exists() ? new DriveIdResult(new Status(0), new DriveId(file))
                : new DriveIdResult(new Status(1502), null));
    }

    /** New contents are written to a temporary file until createFile moves them into a folder. */
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        Drive.root(client);
        try {
            return new PendingResult<>(new DriveContentsResult(new Status(0),
                    new DriveContents(File.createTempFile("drive", ".contents"))));
        } catch (IOException e) {
            return new PendingResult<>(new DriveContentsResult(new Status(8), null));
        }
    }

    public static class DriveContentsResult implements Result {
        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        public DriveContents getDriveContents() {
            return contents;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    public static class DriveIdResult implements Result {
        private final Status status;
        private final DriveId driveId;

        DriveIdResult(Status status, DriveId driveId) {
            this.status = status;
            this.driveId = driveId;
        }

        public DriveId getDriveId() {
            return driveId;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    public static class MetadataBufferResult implements Result {
        private final Status status;
        private final MetadataBuffer buffer;

        MetadataBufferResult(Status status, MetadataBuffer buffer) {
            this.status = status;
            this.buffer = buffer;
        }

        public MetadataBuffer getMetadataBuffer() {
            return buffer;
        }

        /**
         * Empty in this stub, unlike the real MetadataBufferResult, whose release() frees the
         * MetadataBuffer it holds.
         */
        public void release() {
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }
}
