/*
 * Shows the recordings listed by AudioManager and handles selecting, deleting and playing them.
 * Each row binds the name, date, size, length, a selection checkbox and, when present and enabled,
 * a waveform image loaded with Picasso; the playing file's name gets the accent color. The
 * checkbox toggles the Audio's isSelected flag and a running count that is announced with a
 * SelectedAudioChanged event, while tapping the row body starts, pauses or resumes playback
 * through PhonePlaybackService. deleteSelectedAudio and refreshData both fetch mData from
 * AudioManager again.
 */
package com.mivavan.soundrecorder.ui.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.mivavan.soundrecorder.Settings;
import com.mivavan.soundrecorder.core.model.Audio;
import com.mivavan.soundrecorder.core.model.AudioManager;
import com.mivavan.soundrecorder.core.playback.PhonePlaybackService;
import com.mivavan.soundrecorder.core.playback.Playback;
import com.mivavan.soundrecorder.util.EventBusUtil;
import com.mivavan.soundrecorder.util.LogUtil;
import com.mivavan.soundrecorder.util.ThemeUtil;
import com.hootapps.soundrecorder.R;

import java.io.File;
import java.util.ArrayList;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.Holder> {
	private ArrayList<Audio> mData;
	private Context mContext;
	/**
	 * Path set by setPlayingFile; while it is null no row is colored as playing.
	 */
	private String mPlayingFile;
	private final int textColorPlaying;
	private final int textColorNormal;

	/**
	 * Number of selected rows, kept by the checkbox handler and selectedAllAudio and reset to 0 by
	 * deleteSelectedAudio; refreshData leaves it as it is.
	 */
	private int selectCount = 0;

	public class SelectedAudioChanged {
		public SelectedAudioChanged(int selectedCount) {
		}
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty.
		return mData == null ? 0 : mData.size();
	}

	public FileListAdapter(Context context) {
		mContext = context;
		mData = AudioManager.getInstance(context).list();
		textColorNormal = ThemeUtil.getColor(mContext, R.attr.textColorPlayerPrimary);
		textColorPlaying = ThemeUtil.getColor(mContext, R.attr.colorAccent);
	}

	public void deleteSelectedAudio() {
		Playback player = Playback.getInstance(mContext);
		// Walks from the end; if mData is the manager's own list, removing an item leaves the
		// lower, unvisited indices in place.
		for (int i = mData.size() - 1; i >= 0; i--) {
			Audio audio = mData.get(i);
			if (audio.isSelected) {
				// A selected file that the player has loaded is stopped before its file is
				// deleted, comparing paths while ignoring case.
				if (!player.isIdle()) {
					if (player.getFilePath().equalsIgnoreCase(audio.getPath())) {
						PhonePlaybackService.stopPlayback(mContext);
					}
				}
				audio.delete();

				AudioManager.getInstance(mContext).remove(audio);
			}
		}
		// All selected items were removed, so the count starts again at 0 before the list is
		// reloaded.
		selectCount = 0;
		refreshData();
	}

	public int getSelectedCount() {
		return selectCount;
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		Audio audio = mData.get(position);
		holder.fileName.setText(audio.getName());
		holder.createdDate.setText(audio.getLastModified(mContext));
		holder.size.setText(audio.getSize(mContext));
		holder.length.setText(audio.getLength(mContext));
		holder.mSelect.setChecked(audio.isSelected);
		// A row counts as playing only if its path matches ignoring case and the player is
		// actually playing, so a paused file keeps the normal color.
		boolean bPlaying = mPlayingFile != null
				&& audio.getPath().equalsIgnoreCase(mPlayingFile)
				&& Playback.getInstance(mContext).isPlaying();
		holder.fileName.setTextColor(bPlaying ? textColorPlaying : textColorNormal);

		File waveFile = audio.getSoundWaveFile();
		if (waveFile.exists() && Settings.enableSoundGraph(mContext)) {
			holder.wave.setVisibility(View.VISIBLE);
			// Cancels any load still pending on a recycled holder so an earlier row's waveform
			// cannot land here; skipping the memory cache makes Picasso read the file itself.
			Picasso.with(mContext).cancelRequest(holder.wave);
			RequestCreator creator = Picasso.with(mContext).load(waveFile);
			creator.skipMemoryCache();
			creator.into(holder.wave);
		} else {
			holder.wave.setVisibility(View.GONE);
		}
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View view = LayoutInflater.from(mContext).inflate(R.layout.file_list_item,
				parent, false);
		return new Holder(view);
	}

	public void refreshData() {
		mData = AudioManager.getInstance(mContext).list();
		notifyDataSetChanged();
	}

	public void selectedAllAudio() {
		// Toggles everything: if every item is selected, all are cleared, otherwise all are
		// selected. For example 3 of 5 selected gives 5 selected and selectCount 5; an empty list
		// counts as all selected and leaves the count at 0.
		synchronized (mData) {
			boolean isAllSelected = true;
			for (Audio audio : mData)
				if (!audio.isSelected) {
					isAllSelected = false;
					break;
				}

			boolean isWantToSelected = !isAllSelected;

			for (Audio audio : mData) {
				audio.isSelected = isWantToSelected;
			}
			selectCount = isWantToSelected ? mData.size() : 0;
		}
		notifyDataSetChanged();

		EventBusUtil.get().post(new SelectedAudioChanged(selectCount), mContext);
	}

	class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public TextView fileName;
		public TextView length;
		public TextView createdDate;
		public TextView size;
		public CheckBox mSelect;
		public ImageView wave;

		public Holder(View v) {
			super(v);
			fileName = (TextView) v.findViewById(R.id.file_name_tv);
			length = (TextView) v.findViewById(R.id.length_tv);
			createdDate = (TextView) v.findViewById(R.id.created_time_tv);
			size = (TextView) v.findViewById(R.id.file_size_tv);
			mSelect = (CheckBox) v.findViewById(R.id.select);
			wave = (ImageView) v.findViewById(R.id.wave_img);

			// The row body and the checkbox share this listener and are told apart by view id.
			v.findViewById(R.id.click).setOnClickListener(this);
			mSelect.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.select: {
					// A holder that is not laid out reports -1, so such clicks and stale positions
					// are logged and ignored.
					Integer position = getLayoutPosition();
					if (position < 0 || position >= mData.size()) {
						LogUtil.e("Error onClick position %s", position);
					} else {
						Audio audio = mData.get(position);
						audio.isSelected = !audio.isSelected;
						if (audio.isSelected) {
							selectCount++;
						} else {
							selectCount--;
						}
						EventBusUtil.get().post(new SelectedAudioChanged(selectCount),
								mContext);
					}
					break;
				}

				case R.id.click: {
					if (getLayoutPosition() < 0 || getLayoutPosition() >= mData.size()) {
						break;
					}
					Audio audio = mData.get(getLayoutPosition());
					Playback player = Playback.getInstance(mContext);
					// If this row is the player's file, the tap toggles between pause and resume;
					// any other file starts playing from position 0.
					if (audio.getPath().equalsIgnoreCase(player.getFilePath())) {
						if (player.isPaused()) {
							PhonePlaybackService.resumePlayback(mContext, -1);
						} else {
							PhonePlaybackService.pausePlayback(mContext);
						}
					} else {
						try {
							PhonePlaybackService.startPlayback(mContext, audio.getPath(),
									0);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(mContext, R.string.no_app_can_handle_this_action,
									Toast.LENGTH_SHORT).show();
						}
					}
					break;
				}
			}
			// Every click redraws all rows so the checkboxes and the playing color match the new
			// state.
			notifyDataSetChanged();
		}
	}

	public void setPlayingFile(String playingFile) {
		// FileList calls this on each playback change; all rows are redrawn to move the highlight.
		mPlayingFile = playingFile;
		notifyDataSetChanged();
	}
}
