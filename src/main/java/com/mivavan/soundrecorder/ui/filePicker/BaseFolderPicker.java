/*
 * An abstract dialog that lets the user browse folders and pick one. Subclasses supply the root
 * and start folders, the listing (which may finish later, through a callback), the parent lookup,
 * the title text and what to do with the chosen path. All navigation goes through loadFolders: the
 * first listing, opening a row, the up row and reload. It checks the network when the subclass
 * needs it, shows a loader and asks the subclass for the folder list. When the list arrives, it
 * fills the adapter, hides the loader and only then records the new current path and title.
 */
package com.mivavan.soundrecorder.ui.filePicker;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivavan.soundrecorder.util.NetworkUtil;
import com.hootapps.soundrecorder.R;

import java.util.ArrayList;

public abstract class BaseFolderPicker extends Dialog implements View.OnClickListener, FileAdapter.FileClickListener {

    protected TextView mTitleTv;
    protected RecyclerView mRecyclerView;
    protected FileAdapter mAdapter;
    protected View mLoader;
    /**
     * Holds the folder currently on screen; it changes only inside the load callback, so while a
     * listing is pending it still holds the previous folder.
     */
    protected String mPath;

    public BaseFolderPicker(Context context) {
        super(context);
        mPath = getRootPath();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, or the window rejects the
        // request.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.file_picker);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.add_btn).setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        findViewById(R.id.ok_btn).setOnClickListener(this);

        mLoader = findViewById(R.id.loader);
        mTitleTv = (TextView) findViewById(R.id.title_tv);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new FileAdapter(getContext(), new ArrayList<BaseFile>());
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setFileClickListener(this);

        // The first listing starts at the subclass's saved folder, not at mPath.
        loadFolders(getSettingFolder());
    }

    protected abstract BaseFile getSettingFolder();

    protected abstract String getRootPath();

    protected abstract void onAddFolder();

    protected abstract BaseFile getParent();

    protected abstract void selectPath(String path);

    protected abstract void doLoadFolders(String path, LoadFoldersCallback callback);

    protected abstract boolean needNetWork();

    protected abstract String getTitle(BaseFile folder);

    protected String getCurrentPath() {
        if (mPath == null) {
            mPath = getRootPath();
        }
        return mPath;
    }

    /**
     * Lists the current folder again, for example after creating a subfolder; the wrapper has an
     * empty name and only its path matters for loading.
     */
    protected void reload() {
        loadFolders(new BaseFile("", mPath));
    }

    @Override
    public void onBack() {
        // The parent is derived from mPath, so pressing the up row while a load is pending goes up
        // from the folder still shown.
        loadFolders(getParent());
    }

    @Override
    public void onSelect(BaseFile folder) {
        selectPath(folder.getPath());
        dismiss();
    }

    @Override
    public void onClick(BaseFile folder) {
        loadFolders(folder);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // There is no break here: after the current path is handed to selectPath, execution
            // falls through to dismiss like cancel and back.
            case R.id.ok_btn:
                selectPath(mPath);
            case R.id.cancel_btn:
            case R.id.back_btn:
                dismiss();
                break;
            case R.id.add_btn:
                onAddFolder();
                break;
        }
    }

    private void hideLoader() {
        mRecyclerView.setVisibility(View.VISIBLE);
        mLoader.setVisibility(View.INVISIBLE);
    }

    private void showLoader() {
        mRecyclerView.setVisibility(View.INVISIBLE);
        mLoader.setVisibility(View.VISIBLE);
    }

    /**
     * When the network is needed but unavailable, only a toast is shown and the loader, list and
     * path stay as they were; a null folder loads the root path.
     */
    protected void loadFolders(final BaseFile folder) {
        if (needNetWork() && !NetworkUtil.isNetworkAvailable(getContext())) {
            Toast.makeText(getContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
            return;
        }
        showLoader();
        final String loadPath;
        if (folder != null) loadPath = folder.getPath();
        else loadPath = getRootPath();

        doLoadFolders(loadPath, new LoadFoldersCallback() {
            @Override
            public void onLoaded(ArrayList<BaseFile> folders) {
                mAdapter.setData(folders);
                hideLoader();
                // The path is committed only after results arrive; the title is taken from the
                // requested folder, which may be null.
                mPath = loadPath;
                mTitleTv.setText(getTitle(folder));
            }
        });
    }

    public interface LoadFoldersCallback {
        void onLoaded(ArrayList<BaseFile> folders);
    }
}
