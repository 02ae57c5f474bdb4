package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Google Drive Android API's DriveFolder (play-services-drive): a folder on disk
 * under the local folder of {@link Drive}. Unlike Drive, a folder holds one item per title: a new
 * file replaces one of the same title.
 */
public class DriveFolder extends DriveResource {

    DriveFolder(File file) {
        super(file);
    }

    public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client) {
        return queryChildren(client, new Query.Builder().build());
    }

    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
        Drive.root(client);
        List<Metadata> children = new ArrayList<>();
        File[] files = file.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File child : files) {
                Metadata metadata = new Metadata(child);
                if (query.getFilter().matches(metadata)) {
                    children.add(metadata);
                }
            }
        }
        return new PendingResult<>(new DriveApi.MetadataBufferResult(new Status(0), new MetadataBuffer(children)));
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        Drive.root(client);
        File folder = new File(file, changeSet.title);
        // An existing folder of that title is handed back as if newly made. The real call would
        // create a second folder with the same title.
        return new PendingResult<>(folder.mkdir() || folder.isDirectory()
                ? new DriveFolderResult(new Status(0), new DriveFolder(folder))
                : new DriveFolderResult(new Status(8), null));
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
        Drive.root(client);
        File target = new File(file, changeSet.title);
        try {
            // Null contents throw a NullPointerException here, whereas the real createFile accepts
            // null contents and makes an empty file.
            Files.move(contents.file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new PendingResult<>(new DriveFileResult(new Status(0), new DriveFile(target)));
        } catch (IOException e) {
            return new PendingResult<>(new DriveFileResult(new Status(8), null));
        }
    }

    public static class DriveFolderResult implements Result {
        private final Status status;
        private final DriveFolder folder;

        DriveFolderResult(Status status, DriveFolder folder) {
            this.status = status;
            this.folder = folder;
        }

        public DriveFolder getDriveFolder() {
            return folder;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    public static class DriveFileResult implements Result {
        private final Status status;
        private final DriveFile driveFile;

        DriveFileResult(Status status, DriveFile driveFile) {
            this.status = status;
            this.driveFile = driveFile;
        }

        public DriveFile getDriveFile() {
            return driveFile;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }
}
