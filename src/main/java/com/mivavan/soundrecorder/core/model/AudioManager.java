/*
 * Keeps one shared, in-memory list of recordings and tracks which one is playing and which played
 * last. load scans the record folder in a background task for files with the accepted audio
 * extensions, newest first, and hands each Audio to the main thread. There add skips paths already
 * listed and posts an ADDED event, while remove posts REMOVED and clears any playing references
 * that match. Because Audio equality is by path, contains, remove and the playing checks all
 * compare paths.
 */
package com.mivavan.soundrecorder.core.model;

import android.content.Context;
import android.os.AsyncTask;

import com.mivavan.soundrecorder.core.R;
import com.mivavan.soundrecorder.core.database.AudioContract;
import com.mivavan.soundrecorder.core.database.DbHelper;
import com.mivavan.soundrecorder.core.playback.Playback;
import com.mivavan.soundrecorder.util.EventBusUtil;
import com.mivavan.soundrecorder.util.FileUtil;
import com.mivavan.soundrecorder.util.LogUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class AudioManager {
    private static AudioManager instance;

    private ArrayList<Audio> mAudioList = new ArrayList<>();
    private boolean isLoading = false;
    private boolean isLoaded;
    private Audio mLastPlayingAudio;
    private Audio mPlayingAudio;
    private Context mContext;

    private AudioManager(Context context) {
        mContext = context;
    }

    /**
     * The first caller's Context is kept for the whole process; later calls return the same
     * instance whatever Context they pass.
     */
    public static AudioManager getInstance(Context context) {
        synchronized (AudioManager.class) {
            if (instance == null)
                instance = new AudioManager(context);
            return instance;
        }
    }

    /**
     * An index of -1 appends and any other index inserts there. A recording whose path is already
     * listed is ignored, with no event.
     */
    public void add(Audio audio, int index) {
        if (!mAudioList.contains(audio)) {
            if (index == -1)
                mAudioList.add(audio);
            else
                mAudioList.add(index, audio);

            LogUtil.i("On audio added %s", audio.getName());
            EventBusUtil.get().post(new AudioNotify(AudioNotify.ADDED, audio), mContext);
        }
    }

    /**
     * Stores the recording in the audio table only when no row with its path exists, so repeated
     * calls add it once.
     */
    public void addAudioToPendingUpload(Audio audio) {
        AudioContract audioContract = DbHelper.get().audioContract;
        Audio a = audioContract.getByPath(audio.getPath());
        if (a == null) {
            audioContract.insert(audio);
            LogUtil.i("Added audio to pending upload: %s", audio.getPath());
        } else
            LogUtil.i("Audio is exists in pending list");
    }

    public Audio get(int position) {
        if (position >= 0 && position < mAudioList.size())
            return mAudioList.get(position);
        return null;
    }

    public Audio getLastPlaying() {
        return mLastPlayingAudio;
    }

    /**
     * A cached playing recording is returned as is. Otherwise, when Playback is busy with a file,
     * a fresh Audio is built from that path rather than taken from the list, and kept as both
     * playing and last playing. Returns null when playback is idle and nothing is cached.
     */
    public Audio getPlaying() {
        if (mPlayingAudio != null)
            return mPlayingAudio;

        Playback playback = Playback.getInstance(mContext);
        if (!playback.isIdle()) {
            String path = playback.getFilePath();
            if (path != null) {
                mPlayingAudio = new Audio(mContext, new File(path));
                mLastPlayingAudio = mPlayingAudio;
            }
        }
        return mPlayingAudio;
    }

    public List<Audio> getSelectedAudio() {
        List<Audio> list = new ArrayList<>();
        for (Audio audio : mAudioList) {
            if (audio.isSelected) list.add(audio);
        }
        return list;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public ArrayList<Audio> list() {
        return mAudioList;
    }

    /**
     * A call while a load is running returns at once without clearing; otherwise the list is
     * emptied right away and refilled as the task publishes each file.
     */
    public void load() {
        synchronized (this) {
            if (isLoading) return;
            isLoading = true;
            LogUtil.i("Load audio list");
            mAudioList.clear();

            new AsyncTask<Void, Audio, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Matches names case-insensitively against the extension strings held in
                    // resources.
                    FilenameFilter filter = new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            if (name == null) return false;
                            name = name.toLowerCase();
                            return (name.endsWith(mContext.getString(R.string.aac))
                                    || name.endsWith(mContext.getString(R.string.wav))
                                    || name.endsWith(mContext.getString(R.string.mp3))
                                    || name.endsWith(mContext.getString(R.string.mp4))
                                    || name.endsWith(mContext.getString(R.string.flac))
                                    || name.endsWith(mContext.getString(R.string.three_gpp))
                                    || name.endsWith(mContext.getString(R.string.amr))
                                    || name.endsWith(mContext.getString(R.string.ogg)));
                        }
                    };


                    File recordFolder = FileUtil.getRecordFolder(mContext);
                    File[] files = null;
                    if (recordFolder != null) {
                        files = recordFolder.listFiles(filter);
                    }
                    // A missing record folder, or one with no matching files, leaves the list
                    // empty.
                    if (files != null && files.length > 0) {
                        try {
                            // Newest first; files of the same time compare equal. If sorting
                            // throws, the exception is swallowed and the files keep their
                            // listFiles order.
                            Arrays.sort(files, new Comparator<File>() {
                                @Override
                                public int compare(final File object1, final File object2) {
                                    if (object1.lastModified() > object2.lastModified())
                                        return -1;
                                    else if (object1.lastModified() < object2.lastModified())
                                        return 1;
                                    else
                                        return 0;
                                }
                            });
                        } catch (Throwable ignored) {
                        }

                        for (File f : files) {
                            // Each Audio is built here, off the main thread, since its constructor
                            // opens the file with MediaPlayer to read the duration.
                            Audio a = new Audio(mContext, f);
                            publishProgress(a);
                        }
                    }
                    isLoading = false;
                    return null;
                }

                @Override
                protected void onProgressUpdate(Audio... values) {
                    super.onProgressUpdate(values);
                    Audio audio = values[0];
                    add(audio, -1);
                    isLoaded = true;
                }
            }.execute();
        }
    }

    public void remove(Audio audio) {
        if (mAudioList.contains(audio)) {
            mAudioList.remove(audio);
            if (audio.equals(mLastPlayingAudio)) mLastPlayingAudio = null;
            if (audio.equals(mPlayingAudio)) mPlayingAudio = null;
            LogUtil.i("On audio removed: %s", audio.getName());
            EventBusUtil.get().post(new AudioNotify(AudioNotify.REMOVED, audio), mContext);
        }

    }

    /**
     * Unless a load is already running, the list is empty when this returns and fills in later.
     */
    public void reset() {
        load();
        mPlayingAudio = null;
        mLastPlayingAudio = null;
    }

    public void setLastPlaying(Audio audio) {
        mLastPlayingAudio = audio;
    }

    /**
     * Picks the listed recording whose path matches case-insensitively and makes it both playing
     * and last playing. A null or unmatched path leaves nothing playing and the last playing one
     * unchanged.
     */
    public void setPlayingAudio(String path) {
        mPlayingAudio = null;
        if (path != null) {
            for (Audio a : mAudioList) {
                if (a != null && a.getPath().equalsIgnoreCase(path)) {
                    mPlayingAudio = a;
                    mLastPlayingAudio = a;
                    return;
                }
            }
        }
    }

    /**
     * Event posted through EventBusUtil; action is one of the four constants, and this class
     * itself posts only ADDED and REMOVED.
     */
    public static class AudioNotify {
        public static final int REMOVED = 1;
        public static final int ADDED = 2;
        public static final int RENAMED = 3;
        public static final int FOLDER_CHANGED = 4;
        public Audio audio;
        public int action;

        public AudioNotify(int action, Audio audio) {
            this.action = action;
            this.audio = audio;
        }
    }
}
