/*
 * Represents one recording file on disk, holding its path, name, size, modification time and play
 * length, all read once when built from a File. Rename and delete act on the audio file together
 * with a matching sound wave PNG in the graph folder. That image's name is derived from the
 * current name, so the name must change only after the old image path is taken. Equality is by
 * absolute path.
 */
package com.mivavan.soundrecorder.model;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.mivavan.soundrecorder.util.FileUtil;
import com.mivavan.soundrecorder.util.LogUtil;
import com.mivavan.soundrecorder.util.StringUtil;

import java.io.File;

public class Audio extends BaseModel {

    private Context context;

    private long size;
    private long duration;
    private String name;
    private String path;
    private long lastModified;

    /**
     * Selection flag read by AudioManager.getSelectedAudio; it plays no part in equality.
     */
    public boolean isSelected = false;

    public Audio() {
        super();
    }

    public Audio(Context context, File f) {
        this.context = context;
        this.path = f.getAbsolutePath();
        this.name = f.getName();
        this.size = f.length();
        // MediaPlayer.create returns null when the file cannot be opened, so duration falls back
        // to 0; the player is released at once because only the duration in milliseconds is
        // needed.
        MediaPlayer mp = MediaPlayer.create(context, Uri.fromFile(f));
        if (mp != null) {
            duration = mp.getDuration();
            mp.release();
        } else {
            LogUtil.e("MP is null");
            duration = 0;
        }

        lastModified = f.lastModified();
    }

    public void delete() {
        File file = new File(path);
        file.delete();
        //Delete sound wave image
        getSoundWaveFile().delete();
    }

    public void editName(String newName) {
        File file = new File(path);
        file.renameTo(new File(file.getParentFile(), newName));
        path = new File(file.getParentFile(), newName).getAbsolutePath();
        //Edit sound wave image
        File soundWaveFile = getSoundWaveFile();
        name = newName;
        soundWaveFile.renameTo(new File(soundWaveFile.getParentFile(), getSoundWaveFileName()));
    }

    @Override
    public boolean equals(Object obj) {
        // Two Audio objects match when their absolute paths are equal, which is what
        // AudioManager's contains and remove rely on.
        return (obj instanceof Audio && ((Audio) obj).getPath().equals(getPath()));
    }

    public long getDuration() {
        return duration;
    }

    public long getLastModified() {
        return lastModified;
    }

    public CharSequence getLastModified(Context context) {
        return StringUtil.timeToString(context, lastModified);
    }

    public String getLength(Context context) {
        // Integer division drops the remainder: 65400 ms gives 65 seconds.
        long length = duration / 1000;
        return StringUtil.secondToTimeString(context, length);
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public String getSize(Context context) {
        return FileUtil.fileSizeToString(context, size);
    }

    public File getSoundWaveFile() {
        return new File(FileUtil.getGraphFolder(context), getSoundWaveFileName());
    }

    public String getSoundWaveFileName() {
        return FileUtil.getNameWithoutExtension(name) + ".png";
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
