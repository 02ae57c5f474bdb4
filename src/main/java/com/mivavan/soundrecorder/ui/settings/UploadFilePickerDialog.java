/*
 * Lets the user pick which local recordings to upload to Drive. onViewCreated calls loadFiles,
 * which connects the API client first if needed and retries once connected. A background task
 * drops recordings that match a file in the Drive upload folder by case-insensitive name and exact
 * size. An empty result closes the dialog; otherwise the rest are listed. OK stores the chosen
 * recordings in the database and starts pending uploads.
 */
package com.mivavan.soundrecorder.ui.settings;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivavan.soundrecorder.cloud.googleDrive.GoogleDrive;
import com.mivavan.soundrecorder.cloud.googleDrive.GoogleDriveService;
import com.mivavan.soundrecorder.core.database.PhoneDbHelper;
import com.mivavan.soundrecorder.core.model.Audio;
import com.mivavan.soundrecorder.core.model.AudioManager;
import com.mivavan.soundrecorder.util.LogUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.hootapps.soundrecorder.R;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class UploadFilePickerDialog extends DialogFragment implements View.OnClickListener {
    View loader;
    RecyclerView list;
    FileAdapter adapter;
    Context context;

    /**
     * Shared with CloudSettingsFragment, which sets it before showing the dialog. It is cleared
     * only in onDismiss.
     */
    public static boolean isShowing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.upload_file_picker_dialog, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        isShowing = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back and outside touches cannot close the dialog. It closes only through its buttons, an
        // empty result or a suspended connection.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The background task also reads this context.
        context = getActivity();

        view.findViewById(R.id.toggle_all).setOnClickListener(this);
        view.findViewById(R.id.ok_btn).setOnClickListener(this);
        view.findViewById(R.id.cancel_btn).setOnClickListener(this);

        loader = view.findViewById(R.id.loader);

        list = (RecyclerView) view.findViewById(R.id.list);
        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(context));
        adapter = new FileAdapter();
        list.setAdapter(adapter);

        loadFiles();
    }

    /**
     * A one-shot callback that unregisters itself after the first connect or suspension, so later
     * connections do not trigger another load.
     */
    private GoogleApiClient.ConnectionCallbacks pendingCallback = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            // The client is connected by now, so this call goes straight to the background task
            // instead of registering again.
            loadFiles();
            GoogleDrive.get(getActivity()).getGoogleApiClient().unregisterConnectionCallbacks(this);
        }

        @Override
        public void onConnectionSuspended(int i) {
            LogUtil.e("onConnectionSuspended");
            dismiss();
            GoogleDrive.get(getActivity()).getGoogleApiClient().unregisterConnectionCallbacks(this);
        }
    };

    private void loadFiles() {
        final GoogleApiClient googleApiClient = GoogleDrive.get(getActivity()).getGoogleApiClient();
        if (!googleApiClient.isConnected()) {
            googleApiClient.registerConnectionCallbacks(pendingCallback);
            // Returns at once, and the list is filled when onConnected runs.
            googleApiClient.connect(2);
            return;
        }
        // The Drive calls block, up to 30 seconds on the listing, so they run off the main thread.
        new AsyncTask<Void, Void, ArrayList<Audio>>() {
            @Override
            protected ArrayList<Audio> doInBackground(Void... params) {
                // Keep only local recordings not already in the Drive upload folder (same name and size)
                ArrayList<Audio> audios = new ArrayList<>(AudioManager.getInstance(context).list());
                GoogleApiClient googleApiClient = GoogleDrive.get(context).getGoogleApiClient();
                DriveFolder root = GoogleDriveService.getUploadFolder(context, googleApiClient);
                // Without an upload folder, every local recording is offered.
                if (root != null) {
                    DriveApi.MetadataBufferResult metadata = root.listChildren(googleApiClient).await(30L, TimeUnit.SECONDS);
                    // A failed listing has no buffer; every local recording is then offered.
                    int count = metadata.getStatus().isSuccess() ? metadata.getMetadataBuffer().getCount() : 0;
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            Metadata meta = metadata.getMetadataBuffer().get(i);
                            String name = meta.getTitle();
                            long size = meta.getFileSize();
                            for (Audio audio : audios) {
                                // Example: a local "a.m4a" of 1000 bytes matches a Drive "A.M4A"
                                // of 1000 bytes and is dropped. A local file of the same name but
                                // 999 bytes stays.
                                if (audio.getName().equalsIgnoreCase(name) && audio.getSize() == size) {
                                    LogUtil.i("Check local %s %s, drive %s %s, result %s", audio.getName(), audio.getSize(), name, size, true);
                                    // Each Drive file removes at most one local match. The break
                                    // right after the removal stops the for-each from advancing
                                    // over the changed list.
                                    audios.remove(audio);
                                    break;
                                } else {
                                    LogUtil.i("Check local %s %s, drive %s %s, result %s", audio.getName(), audio.getSize(), name, size, false);
                                }
                            }
                        }
                    }
                    // The listing result is released on both the success and the failure path.
                    metadata.release();
                }
                return audios;
            }

            @Override
            protected void onPostExecute(ArrayList<Audio> audios) {
                super.onPostExecute(audios);
                // The dialog may have been dismissed while the task ran. In that case its views
                // are left untouched.
                if (!isAdded()) {
                    return;
                } else if (audios.isEmpty()) {
                    // With nothing left to upload, the dialog closes. Otherwise the loader stays
                    // visible until data arrives.
                    dismiss();
                } else {
                    loader.setVisibility(View.GONE);
                    adapter.setData(audios);
                }
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_btn:
                dismiss();
                break;
            case R.id.toggle_all:
                adapter.toggleAll();
                break;
            case R.id.ok_btn:
                loader.setVisibility(View.VISIBLE);
                for (Audio audio : adapter.selectedAudios) {
                    // Each selected recording is inserted into the database, and then
                    // GoogleDriveService.uploadPending is called.
                    PhoneDbHelper.get().audioContract.insert(audio);
                }
                GoogleDriveService.uploadPending(context);
                dismiss();
                break;
        }
    }

    /**
     * Clicking the whole row toggles the selection. The checkbox only mirrors the adapter's
     * selection when the row is bound.
     */
    class FileHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tv;
        AppCompatCheckBox cb;

        public FileHolder(View view) {
            super(view);
            cb = (AppCompatCheckBox) view.findViewById(R.id.cb);
            tv = (TextView) view.findViewById(R.id.text);
            view.setOnClickListener(this);
        }

        public void bind(Audio audio) {
            tv.setText(audio.getName());
            cb.setChecked(adapter.selectedAudios.contains(audio));
        }

        @Override
        public void onClick(View v) {
            adapter.toggle(getAdapterPosition());
        }
    }

    class FileAdapter extends RecyclerView.Adapter<FileHolder> {

        private ArrayList<Audio> data = new ArrayList<>();
        /**
         * Selection is matched with contains and remove, so it relies on Audio equality. setData
         * does not clear it.
         */
        private ArrayList<Audio> selectedAudios = new ArrayList<>();

        @Override
        public void onBindViewHolder(FileHolder holder, int position) {
            holder.bind(data.get(position));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        @Override
        public FileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FileHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.upload_file_picker_holder, parent, false));
        }

        public void setData(ArrayList<Audio> audios) {
            // Takes the caller's list as is, without copying it.
            this.data = audios;
            notifyDataSetChanged();
        }

        public void toggle(int position) {
            Audio audio = data.get(position);
            if (selectedAudios.contains(audio)) {
                selectedAudios.remove(audio);
            } else {
                selectedAudios.add(audio);
            }
            notifyItemChanged(position);
        }

        public void toggleAll() {
            // Selects all unless everything is already selected. Example: with 3 rows and 1
            // selected, all 3 become selected; with all 3 selected, none remain.
            if (selectedAudios.size() == data.size()) {
                selectedAudios.clear();
            } else {
                selectedAudios.clear();
                selectedAudios.addAll(data);
            }
            notifyDataSetChanged();
        }


    }
}
