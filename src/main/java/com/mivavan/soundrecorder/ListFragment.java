/*
 * Shows AudioManager's list through an ArrayAdapter, so the page displays whatever load and remove
 * leave in that list, and it redraws on each AudioNotify event while started. A tap starts
 * AudioDetail with the recording's path, using the row's position as the request code.
 * onActivityResult looks the recording up again by that position and carries out the action the
 * detail screen returned.
 */
package com.mivavan.soundrecorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavan.soundrecorder.core.model.Audio;
import com.mivavan.soundrecorder.core.model.AudioManager;
import com.mivavan.soundrecorder.core.playback.WearPlaybackService;
import com.mivavan.soundrecorder.core.recorder.TransferService;
import com.hootapps.soundrecorder.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The watch's list page: its recordings (the recordings list of its record folder), newest first.
 * A tap opens AudioDetail, whose answer plays the recording on the watch (WearPlaybackService),
 * sends it to the phone (TransferService) or deletes it.
 */
public class ListFragment extends android.app.ListFragment {
    /**
     * Made in onActivityCreated; onStart and onEvent call notifyDataSetChanged on it, so they rely
     * on onActivityCreated having run first.
     */
    private ArrayAdapter<Audio> adapter;

    private AudioManager audios() {
        return AudioManager.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getString(R.string.watch_no_recordings));
        adapter = new ArrayAdapter<Audio>(getActivity(), android.R.layout.simple_list_item_1, audios().list()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // By default ArrayAdapter writes each item's toString into the row, so the text is
                // replaced with the recording's name.
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setText(getItem(position).getName());
                return row;
            }
        };
        setListAdapter(adapter);
        audios().load();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position doubles as the request code, which onActivityResult passes to audios().get
        // to find the same recording again.
        startActivityForResult(new Intent(getActivity(), AudioDetail.class)
                .putExtra("EXTRA_FILE_PATH", adapter.getItem(position).getPath()), position);
    }

    /** requestCode is the recording's position; EXTRA_POSITION the id of the action tapped. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Audio audio = audios().get(requestCode);
        // Nothing happens if the detail screen was left without RESULT_OK, returned no data, or
        // the position no longer gives a recording.
        if (resultCode != Activity.RESULT_OK || data == null || audio == null) {
            return;
        }
        // A missing extra reads as 0, which matches no resource id, so no action runs.
        switch (data.getIntExtra("EXTRA_POSITION", 0)) {
            case R.id.action_play:
                WearPlaybackService.startPlayback(getActivity(), audio.getPath(), 0);
                break;
            case R.id.action_tophone:
                TransferService.startTransfer(getActivity(), audio.getPath());
                break;
            case R.id.action_delete:
                // The file is deleted first, then its entry is taken out of the manager's list
                // that the adapter shows.
                audio.delete();
                audios().remove(audio);
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // Redraws on every start, because AudioNotify events posted while the page was stopped
        // were not delivered to it.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AudioManager.AudioNotify notify) {
        adapter.notifyDataSetChanged();
    }
}
