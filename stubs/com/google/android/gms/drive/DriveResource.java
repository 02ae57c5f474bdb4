package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;

/**
 * Stand-in for the Google Drive Android API's DriveResource (play-services-drive): a file or
 * folder in the local folder of {@link Drive}. A new title renames it on disk.
 */
public class DriveResource {
    final File file;

    DriveResource(File file) {
        this.file = file;
    }

    public DriveId getDriveId() {
        // Each call wraps the file in a new DriveId, and the DriveId here does not override
        // equals. So two ids of one file are unequal, unlike real DriveIds, which compare by id.
        return new DriveId(file);
    }

    public PendingResult<MetadataResult> updateMetadata(GoogleApiClient client, MetadataChangeSet changeSet) {
        Drive.root(client);
        File target = changeSet.title == null ? file : new File(file.getParentFile(), changeSet.title);
        if (target.equals(file) || file.renameTo(target)) {
            return new PendingResult<>(new MetadataResult(new Status(0), new Metadata(target)));
        }
        return new PendingResult<>(new MetadataResult(new Status(8), null));
    }

    public static class MetadataResult implements Result {
        private final Status status;
        private final Metadata metadata;

        MetadataResult(Status status, Metadata metadata) {
            this.status = status;
            this.metadata = metadata;
        }

        public Metadata getMetadata() {
            return metadata;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }
}
