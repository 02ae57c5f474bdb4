/*
 * Keeps one shared, in-memory list of recordings found in the record folder, plus which one is
 * playing and which played last. load clears the list, then scans and sorts the folder on a
 * background thread and hands each file back to the main thread. There add appends it and posts an
 * AudioNotify event. remove posts the matching event and drops playing references to the removed
 * item. Callers get the instance through getInstance, and list returns the live list, not a copy.
 */
package com.mivavan.soundrecorder.model;

import android.content.Context;
import android.os.AsyncTask;

import com.mivavan.soundrecorder.database.AudioContract;
import com.mivavan.soundrecorder.database.DbHelper;
import com.mivavan.soundrecorder.playback.Playback;
import com.mivavan.soundrecorder.util.EventBusUtil;
import com.mivavan.soundrecorder.util.FileUtil;
import com.mivavan.soundrecorder.util.LogUtil;
import com.hootapps.soundrecorder.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class AudioManager {

	/**
	 * Event posted through EventBusUtil; action 2 means added and action 1 means removed, as used
	 * by add and remove.
	 */
	public static class AudioNotify {
		public int action;
		public Audio audio;

		public AudioNotify(int action, Audio audio) {
			this.action = action;
			this.audio = audio;
		}
	}

	private Audio mPlayingAudio;
	private Audio mLastPlayingAudio;

	private static AudioManager instance;
	private ArrayList<Audio> mAudioList = new ArrayList<>();

	/**
	 * The context passed on the first getInstance call; later calls keep this one.
	 */
	Context mContext;

    boolean isLoading = false;

	private AudioManager(Context context) {
		this.mContext = context;
	}

	public void add(Audio audio, int position) {
		// An item already present by path is ignored and posts no event; a position of -1 appends.
		if (!mAudioList.contains(audio)) {
			if (position == -1) {
				mAudioList.add(audio);
			} else {
				mAudioList.add(position, audio);
			}

			// action 2: audio added
			EventBusUtil.post(new AudioNotify(2, audio), mContext);
		}
	}

	public void addAudioToPendingUpload(Audio audio){
        AudioContract audioContract = DbHelper.getAudioContract(mContext);
        // Looked up by path, so repeated calls insert at most one pending row per file.
        Audio pendingAudio = audioContract.getByPath(audio.getPath());
        if(pendingAudio == null){
            audioContract.insert(audio);
            LogUtil.i("Added audio to pending upload: %s", audio.getPath());
        }else{
            LogUtil.i("Audio is exists in pending list");
        }
	}

	public static synchronized AudioManager getInstance(Context context) {
		if (instance == null)
			instance = new AudioManager(context);
		return instance;
	}

	public Audio get(int position) {
		if (position < 0 || position >= mAudioList.size())
			return null;
		return mAudioList.get(position);
	}

	public Audio getLastPlaying() {
		return mLastPlayingAudio;
	}

	public Audio getPlaying() {
        // Lazily rebuilds the playing item from the Playback file path when playback is active but
        // nothing was set here, and also makes it the last played.
        if(mPlayingAudio == null) {
            Playback playback = Playback.getInstance(mContext);
            if (!playback.isIdle()) {
                mPlayingAudio = new Audio(mContext, new File(playback.getFilePath()));
                mLastPlayingAudio = mPlayingAudio;
            }
        }
		return mPlayingAudio;
	}

	public List<Audio> getSelectedAudio(){
		List<Audio> selected = new ArrayList<Audio>();
		for (Audio item : mAudioList) {
			if(item.isSelected)
				selected.add(item);
		}
		return selected;
	}

    public boolean isLoading() {
        return isLoading;
    }

	public ArrayList<Audio> list() {
		return mAudioList;
	}

	public synchronized void load() {
        // A second call while a scan runs returns at once instead of starting another scan.
        if(isLoading) return;

        isLoading = true;

        LogUtil.i("Load audio list");
		// Cleared on the calling thread before the task starts, so the list is empty until the
		// first file is published.
		mAudioList.clear();
		new AsyncTask<Void, Audio, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				FilenameFilter fileFilter = new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						if (name == null)
							return false;
						name = name.toLowerCase();
						return name.endsWith(mContext.getString(R.string.aac))
								|| name.endsWith(mContext.getString(R.string.wav))
								|| name.endsWith(mContext.getString(R.string.mp3))
								|| name.endsWith(".mp4")
								|| name.endsWith(".flac")
								|| name.endsWith(mContext.getString(R.string.three_gpp))
								|| name.endsWith(mContext.getString(R.string.amr));
					}
				};
				File recordFolder = FileUtil.getRecordFolder(mContext);
				File[] list = (recordFolder) != null ? recordFolder.listFiles(fileFilter) : null;
				if (list != null && list.length > 0) {
					// sort file decrease order
					Arrays.sort(list, new Comparator<File>() {
						@Override
						public int compare(File lhs, File rhs) {
							// Newest first; files with equal timestamps compare equal.
							return lhs.lastModified() > rhs.lastModified() ? -1 : lhs.lastModified() < rhs.lastModified() ? 1 : 0;
						}
					});
						
					for (File file : list) {
						// Audio is built here, off the main thread, since its constructor opens
						// each file with MediaPlayer to read the duration.
						publishProgress(new Audio(mContext, file));
					}
				}
				
				isLoading = false;
				return null;
			}

			@Override
			protected void onProgressUpdate(Audio... progress) {
				super.onProgressUpdate(progress);
				Audio audio = progress[0];
				// Runs on the main thread; appending in publish order keeps the list newest first.
				add(audio, -1);
			}
		}.execute();
	}

	public void remove(Audio audio) {
		if (mAudioList.contains(audio)) {
			mAudioList.remove(audio);
			if (audio.equals(mLastPlayingAudio))
				mLastPlayingAudio = null;
			if (audio.equals(mPlayingAudio))
				mPlayingAudio = null;
			LogUtil.i("On audio removed: %s", audio.getName());
			// action 1: audio removed
			EventBusUtil.post(new AudioNotify(1, audio), mContext);
		}
	}

	public void reset() {
		load();
		// These are cleared right after load starts, while the scan still runs in the background.
		mPlayingAudio = null;
		mLastPlayingAudio = null;
	}

	public void setLastPlaying(Audio audio) {
		mLastPlayingAudio = audio;
	}

	public void setPlayingAudio(String filePath) {
		mPlayingAudio = null;
		if (filePath == null) {
			return;
		}
		for (Audio audio : mAudioList) {
			// Case-insensitive path match; with no match or a null path nothing is playing, but
			// the last played item is left as it was.
			if (audio.getPath().equalsIgnoreCase(filePath)) {
				mPlayingAudio = audio;
				mLastPlayingAudio = audio;
				break;
			}
		}
	}

}
