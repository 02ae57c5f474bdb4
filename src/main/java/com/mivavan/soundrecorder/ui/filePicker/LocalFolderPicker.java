/*
 * Browses the device's file system from "/" for the folder picker and never needs the network.
 * Listings run in an AsyncTask that keeps only subdirectories and hands them back through the
 * callback on the main thread. Browsing starts at the saved output directory, or the root when
 * none is saved. Adding a folder asks for a name, rejects names that already exist, creates the
 * directory and reloads the list. Choosing a folder stores it as the output directory and updates
 * the audio manager and recorder.
 */
package com.mivavan.soundrecorder.ui.filePicker;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.mivavan.soundrecorder.Settings;
import com.mivavan.soundrecorder.core.model.AudioManager;
import com.mivavan.soundrecorder.core.recorder.PhoneRecorder;
import com.mivavan.soundrecorder.dialogs.EditTextDialog;
import com.mivavan.soundrecorder.util.EventBusUtil;
import com.mivavan.soundrecorder.util.FileUtil;
import com.hootapps.soundrecorder.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class LocalFolderPicker extends BaseFolderPicker {

    public LocalFolderPicker(Context context) {
        super(context);
    }

    @Override
    protected boolean needNetWork() {
        return false;
    }

    @Override
    protected String getTitle(BaseFile folder) {
        // A null folder, as in a load that falls back to the root, is titled with the root path.
        return folder == null ? getRootPath() : folder.getPath();
    }

    @Override
    protected void onAddFolder() {
        new EditTextDialog().show(getContext(), R.string.file_name,
                getContext().getString(R.string.new_folder),
                new EditTextDialog.Callback() {
                    @Override
                    public void onTextSelected(String text) {
                        File currentPath = new File(getCurrentPath());
                        // mkdirs creates any missing parents too, so a name such as "a/b" makes
                        // two levels. A false result, such as a failed creation, only shows a
                        // toast and skips the reload.
                        if (new File(currentPath, text).mkdirs()) {
                            reload();
                        } else {
                            Toast.makeText(getContext(), R.string.create_folder_error,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                },
                new EditTextDialog.VerifyString() {
                    @Override
                    public boolean canAccepted(String text) {
                        File currentPath = new File(getCurrentPath());
                        // Names that already exist in the current folder are rejected before the
                        // creation callback runs.
                        if (new File(currentPath, text).exists()) {
                            Toast.makeText(getContext(), R.string.file_name_exists, Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        return true;
                    }
                });
    }

    @Override
    protected BaseFile getParent() {
        // For "/sdcard/Music" this yields ("sdcard", "/sdcard"); at "/" there is no parent, so the
        // root itself is returned and going up stays there.
        File parentFile = new File(mPath).getParentFile();
        if (parentFile != null) return new BaseFile(parentFile.getName(), parentFile.getPath());
        return new BaseFile(getRootPath(), getRootPath());
    }

    @Override
    protected BaseFile getSettingFolder() {
        String output = Settings.getOutputDir(getContext());
        // A null setting falls back to "/", and the same string serves as both the name and the
        // path.
        if (output == null) output = getRootPath();
        return new BaseFile(output, output);
    }

    @Override
    protected String getRootPath() {
        return "/";
    }

    @Override
    protected void doLoadFolders(String loadPath, final LoadFoldersCallback callback) {
        if (loadPath == null) loadPath = getRootPath();
        final String finalLoadPath = loadPath;
        new AsyncTask<String, Void, ArrayList<BaseFile>>() {

            @Override
            protected ArrayList<BaseFile> doInBackground(String... params) {
                ArrayList<BaseFile> list = new ArrayList<>();
                File f = new File(params[0]);
                // A missing path gives an empty list. A null result from listFiles, as for an
                // unreadable directory, also gives an empty list.
                if (f.exists()) {
                    // Only directories pass the filter, and they keep the order listFiles returns
                    // them in, which is unspecified.
                    File[] files = f.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.isDirectory();
                        }
                    });
                    if (files != null) {
                        for (File file : files) {
                            list.add(new BaseFile(file.getName(), file.getPath()));
                        }
                    }
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<BaseFile> list) {
                super.onPostExecute(list);
                if (callback != null) callback.onLoaded(list);
            }
        }.execute(finalLoadPath);
    }

    @Override
    protected void selectPath(String path) {
        Context context = getContext();
        // The directory is saved and the manager reset (its list emptied, then loaded from the new
        // folder) before listeners are notified; then a new file name is generated.
        Settings.setOutputDir(context, path);
        AudioManager.getInstance(context).reset();
        EventBusUtil.get().post(new AudioManager.AudioNotify(4, null), context);
        PhoneRecorder.getInstance(context).setFileName(FileUtil.generateRecordFileName(context));
    }
}
