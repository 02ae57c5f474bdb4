/*
 * Runs Drive uploads and renames one intent at a time on the IntentService worker thread;
 * uploadPending and renameFile start it with the ACTION_UPLOAD and ACTION_RENAME actions. Uploads
 * take every recording in the audio table, write each one into the app's Drive folder and delete
 * its row when done. Renames take the JSON requests stored in Settings and retitle the matching
 * files in that folder. Both paths use the shared client from GoogleDrive; when it is not
 * connected they only call connect(2), leaving their work stored so that onConnected can start it
 * again through invokePendingRequest. The folder is found through the resource id kept in
 * Settings, then by title, and is created when neither finds it.
 */
package com.mivavan.soundrecorder.cloud.googleDrive;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.mivavan.soundrecorder.Constant;
import com.mivavan.soundrecorder.Settings;
import com.mivavan.soundrecorder.core.database.PhoneDbHelper;
import com.mivavan.soundrecorder.core.model.Audio;
import com.mivavan.soundrecorder.util.FileUtil;
import com.mivavan.soundrecorder.util.LogUtil;
import com.mivavan.soundrecorder.util.NetworkUtil;
import com.mivavan.soundrecorder.util.NotificationUtil;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.hootapps.soundrecorder.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDriveService extends IntentService implements Constant {

    /**
     * Static, so shared by every run in the process: isUploading guards the upload loop, and
     * hasPendingUpload records that another upload was asked for while that loop ran.
     */
    private static boolean isUploading = false;
    private static boolean hasPendingUpload = false;

    /**
     * Filled on the first upload call and reused for later intents handled by the same service
     * instance.
     */
    GoogleApiClient googleApiClient = null;

    public GoogleDriveService() {
        super(GoogleDriveService.class.getSimpleName());
    }

    /**
     * Reuses the first folder in the getRootFolder() root that matches the app-name title and the folder MIME
     * type, and creates one if none matches. Returns null if getRootFolder() throws IllegalStateException or
     * if anything else throws.
     */
    public static DriveFolder createUploadFolder(Context context, GoogleApiClient googleApiClient) {
        try {
            String title = context.getString(R.string.app_name);
            DriveFolder rootFolder;
            try {
                rootFolder = Drive.DriveApi.getRootFolder(googleApiClient);
            } catch (IllegalStateException e) {
                return null;
            }
            // The trashed filter keeps a folder in the trash from being reused; the title comes
            // from the app name string.
            Query query = new Query.Builder()
                    .addFilter(Filters.and(
                            Filters.eq(SearchableField.TITLE, title),
                            Filters.eq(SearchableField.MIME_TYPE, "application/vnd.google-apps.folder"),
                            Filters.eq(SearchableField.TRASHED, false)))
                    .build();
            DriveApi.MetadataBufferResult folderListResult =
                    rootFolder.queryChildren(googleApiClient, query).await();
            // An existing folder found here is returned without its id being stored in Settings,
            // so later lookups with no stored id run this query again.
            if (folderListResult.getMetadataBuffer().getCount() > 0) {
                LogUtil.i("Drive folder with same title is exists");
                DriveFolder folder = folderListResult.getMetadataBuffer().get(0).getDriveId().asDriveFolder();
                folderListResult.release();
                return folder;
            } else {
                LogUtil.i("Create new drive folder");
                MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                        .setTitle(title)
                        .build();
                DriveFolder.DriveFolderResult result =
                        rootFolder.createFolder(googleApiClient, changeSet).await();
                DriveFolder folder = null;
                // A failed create returns null and stores nothing; upload treats that as no folder
                // and calls connect(2).
                if (result.getStatus().isSuccess()) {
                    folder = result.getDriveFolder();
                    Settings.setCloudFolder(context, folder.getDriveId().getResourceId());
                }
                folderListResult.release();
                return folder;
            }
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Blocks on a sync, then fetches the stored folder resource id; a missing id or a failed fetch
     * falls back to createUploadFolder. Every step awaits, and the shown callers are upload and
     * rename, both on the worker thread.
     */
    public static DriveFolder getUploadFolder(Context context, GoogleApiClient googleApiClient) {
        Drive.DriveApi.requestSync(googleApiClient).await();

        String driveFolderId = Settings.getCloudFolder(context);
        if (driveFolderId != null) {
            DriveApi.DriveIdResult folderResult = Drive.DriveApi
                    .fetchDriveId(googleApiClient, driveFolderId).await();
            if (folderResult.getStatus().isSuccess()) {
                return folderResult.getDriveId().asDriveFolder();
            } else {
                return createUploadFolder(context, googleApiClient);
            }
        } else {
            return createUploadFolder(context, googleApiClient);
        }
    }

    /**
     * Queues two separate intents, upload first; IntentService handles them one after the other in
     * that order.
     */
    public static void invokePendingRequest(Context context) {
        uploadPending(context);
        renameFile(context);
    }

    /**
     * True only when cloud upload is enabled in Settings and the audio table has at least one row;
     * upload deletes a row once its recording is handled.
     */
    public static boolean needExecutePendingUploadRequest(Context context) {
        return Settings.enableCloud(context) && PhoneDbHelper.get().audioContract.getAll().size() > 0;

    }

    /**
     * Requests are matched against the upload folder listing by old title, ignoring case, and by
     * equal size. Only requests whose rename returned a failed status go into errorRequests, or
     * every request when the listing failed.
     */
    private void rename() {
        if (Settings.GoogleApiClient.needExecutePendingRenameRequest(this)) {
            GoogleApiClient googleApiClient = GoogleDrive.get(getBaseContext())
                    .getGoogleApiClient();
            // When isConnected() is false nothing else happens here; the requests stay stored, and
            // onConnected calls invokePendingRequest again.
            if (!googleApiClient.isConnected()) {
                //Connect to google api
                googleApiClient.connect(2);
            } else {
                LogUtil.i("do rename google drive");
                // A null array means no stored requests, and then nothing is cleared.
                JSONArray pendingRequestArray = Settings.GoogleApiClient.getPendingRenameRequest(this);
                if (pendingRequestArray != null) {
                    int requestCount = pendingRequestArray.length();
                    // A null folder leaves the stored requests untouched, so they are tried again
                    // on a later run.
                    DriveFolder folder = getUploadFolder(this, googleApiClient);
                    if (folder != null) {
                        DriveApi.MetadataBufferResult result = folder.listChildren(googleApiClient)
                                .await(30, TimeUnit.SECONDS);
                        // When the listing fails, fileCount is 0 and errorRequests is the stored
                        // array itself, so the loop renames nothing and every request is passed
                        // back as it was.
                        int fileCount = result.getStatus().isSuccess() ? result.getMetadataBuffer().getCount() : 0;
                        JSONArray errorRequests = result.getStatus().isSuccess() ? new JSONArray() : pendingRequestArray;

                        long fileSize;
                        String oldFileName = null;
                        String fileName;
                        // Walks the requests from last to first. Example: a request with
                        // OLD_FILE_NAME "take1.m4a" and FILE_SIZE 2048 matches a listed file
                        // titled "TAKE1.M4A" of 2048 bytes; because of the break below, only the
                        // first such file is renamed.
                        for (int j = requestCount - 1; j >= 0; j--) {
                            try {
                                JSONObject renameRequest = pendingRequestArray.getJSONObject(j);
                                oldFileName = renameRequest.getString("OLD_FILE_NAME");
                                fileName = renameRequest.getString("FILE_NAME");
                                fileSize = renameRequest.getLong("FILE_SIZE");
                                // A request with no matching file, or one that throws
                                // JSONException, is left out of errorRequests, unlike a rename
                                // whose status failed.
                                if (fileCount > 0) {
                                    for (int x = 0; x < fileCount; x++) {
                                        Metadata metaData = result.getMetadataBuffer().get(x);
                                        String title = metaData.getTitle();
                                        long size = metaData.getFileSize();
                                        if (oldFileName.equalsIgnoreCase(title) && fileSize == size) {
                                            LogUtil.i("rename from %s, to %s", oldFileName, fileName);
                                            DriveFile driveFile = metaData.getDriveId().asDriveFile();
                                            // The renamed file is also starred.
                                            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                                    .setStarred(true)
                                                    .setTitle(fileName)
                                                    .build();
                                            DriveFile.MetadataResult renameResult =
                                                    driveFile.updateMetadata(googleApiClient, changeSet)
                                                            .await(30, TimeUnit.SECONDS);
                                            Status renameStatus = renameResult.getStatus();
                                            if (renameStatus.isSuccess()) {
                                                LogUtil.i("rename from %s, to %s success", oldFileName, fileName);
                                            } else {
                                                LogUtil.i("rename from %s, to %s error", oldFileName, fileName);
                                                errorRequests.put(renameRequest);
                                            }
                                            break;
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The buffer is released only after the loop because every Metadata read
                        // above comes from it; errorRequests is then handed to
                        // clearPendingRenameRequest.
                        result.release();
                        Settings.GoogleApiClient.clearPendingRenameRequest(this, errorRequests);
                    }
                }
            }
        }
    }

    /**
     * Queues an ACTION_RENAME intent; the work itself runs later in rename on the worker thread.
     */
    public static void renameFile(Context context) {
        Intent intent = new Intent(context, GoogleDriveService.class);
        intent.setAction("ACTION_RENAME");
        ContextCompat.startForegroundService(context, intent);
    }

    private void upload() {
        // Rows are read here before the enable check, and needExecutePendingUploadRequest reads
        // them once more.
        ArrayList<Audio> recordings = PhoneDbHelper.get().audioContract.getAll();

        // hasError stays true unless isConnected() is true and an upload folder was found; in every other
        // case connect(2) is called below.
        boolean hasError = true;
        if (needExecutePendingUploadRequest(this)) {
            LogUtil.i("Upload pending audio");
            if (googleApiClient == null) {
                googleApiClient = GoogleDrive.get(this)
                        .getGoogleApiClient();
            }
            if (!googleApiClient.isConnected()) {
                hasError = true;
            } else {
                LogUtil.i("GoogleApiClient is connected");
                DriveFolder folder = getUploadFolder
                        (this, googleApiClient);
                if (folder != null) {
                    // When isUploading is already set, this call only sets hasPendingUpload. The
                    // pass holding the flag clears it after its loop and calls upload again, and
                    // that nested call reads the audio table again.
                    if (!isUploading) {
                        isUploading = true;
                        for (Audio rec : recordings) {
                            uploadAudio(rec, googleApiClient, folder);
                        }
                        isUploading = false;
                        if (hasPendingUpload) {
                            LogUtil.i("Has a pending upload");
                            upload();
                        }
                    } else {
                        hasPendingUpload = true;
                    }
                    // Cleared whenever a folder was found, even when this call only set
                    // hasPendingUpload.
                    hasError = false;
                }
            }
            if (hasError) {
                LogUtil.e("GoogleApiClient has not connected yet");
                //Connect to google api
                googleApiClient.connect(2);
            }
        }
    }

    /**
     * The row stays in place for a later upload when there is no network, an argument is null, an
     * exception is thrown or Drive reports a failed create; in every other case it is deleted.
     */
    private void uploadAudio(Audio audio, GoogleApiClient googleApiClient, DriveFolder folder) {
        if (NetworkUtil.isNetworkAvailable(this) == false)
            return;
        if (audio == null || googleApiClient == null || folder == null)
            return;

        try {
            String filename = audio.getName();
            String mimeType = FileUtil.guestAudioMimetype(filename);

            DriveApi.DriveContentsResult createContentsResult =
                    Drive.DriveApi.newDriveContents(googleApiClient).await();
            OutputStream outputStream = createContentsResult
                    .getDriveContents().getOutputStream();

            // A file missing on disk skips createFile entirely and falls through to the delete
            // below.
            File content = new File(audio.getPath());
            if (content.exists()) {
                FileInputStream in = new FileInputStream(content);
                // Copies in 1024-byte chunks: a 2500-byte file is written as 1024, 1024 and 452
                // bytes, and the next read returns -1.
                byte[] buf = new byte[1024];
                int bytesRead;
                while ((bytesRead = in.read(buf)) != -1) {
                    outputStream.write(buf, 0, bytesRead);
                }
                outputStream.flush();

                in.close();
                outputStream.close();

                //build metadata with file name and mime type
                MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                        .setTitle(filename)
                        .setMimeType(mimeType)
                        .build();
                //create new file in Google Drive
                DriveFolder.DriveFileResult createResult =
                        folder.createFile(googleApiClient, changeSet,
                        createContentsResult.getDriveContents())
                        .await();

                // Only this status decides whether the row is kept, since a failure returns before
                // the delete.
                boolean fileUploadSuccess = createResult.getStatus().isSuccess();
                if (fileUploadSuccess) {
                    LogUtil.i("Upload file success %s", filename);
                } else {
                    LogUtil.e("Error upload file %s", filename);
                }
                if (fileUploadSuccess == false) return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }
        // uploaded or missing on disk: remove the pending entry
        PhoneDbHelper.get().audioContract.delete(audio.id);
    }

    /**
     * Queues an ACTION_UPLOAD intent through ContextCompat.startForegroundService; on Android 8
     * and later that requires the service to enter the foreground soon after it starts.
     */
    public static void uploadPending(Context context) {
        Intent intent = new Intent(context, GoogleDriveService.class);
        intent.setAction("ACTION_UPLOAD");
        ContextCompat.startForegroundService(context, intent);
    }

    @Override
    public void onCreate() {
        // Creates the upload notification channel once per service instance, before any intent is
        // handled.
        super.onCreate();
        NotificationUtil.createUploadChannel(this);
        LogUtil.e("GoogleDriveService onCreate()");
    }

    @Override
    public void onDestroy() {
        // IntentService stops itself when its queue is empty; stopForeground(true) also removes
        // the notification.
        super.onDestroy();
        stopForeground(true);
        LogUtil.e("GoogleDriveService onDestroy()");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        // Runs for every intent before any Drive call, since both uploadPending and renameFile
        // start this service through startForegroundService.
        NotificationUtil.startForegroundService(this);
        String action = intent.getAction();
        // These action strings have to match the ones set in uploadPending and renameFile; any
        // other action is only logged.
        if ("ACTION_UPLOAD".equals(action)) {
            upload();
        } else if ("ACTION_RENAME".equals(action)) {
            rename();
        } else {
            LogUtil.e("Unknown action");
        }
    }

}
