/*
 * Holds one recording's path, name, size, duration and modification time, read from the file when
 * built from a File. It also keeps a PNG waveform image in the graph folder whose name follows the
 * recording's name. Deleting or renaming acts on the recording and its image together, and
 * equality goes by path alone.
 */
package com.mivavan.soundrecorder.core.model;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.mivavan.soundrecorder.util.FileUtil;
import com.mivavan.soundrecorder.util.LogUtil;
import com.mivavan.soundrecorder.util.StringUtil;

import java.io.File;

public class Audio extends BaseModel {
    private Context context;
    private String name;
    private String path;
    private long duration;
    private long size;
    private long lastModified;

    public boolean isSelected = false;

    public Audio() {
    }

    public Audio(Context context, File file) {
        this.context = context;
        path = file.getAbsolutePath();
        name = file.getName();
        size = file.length();
        // Duration is read by opening the file with MediaPlayer, in milliseconds; when create
        // returns null because the file can't be opened, the duration stays 0. The player is
        // released at once, as only the length is needed.
        MediaPlayer mp = MediaPlayer.create(context, Uri.fromFile(file));
        if (mp != null) {
            duration = mp.getDuration();
            mp.release();
        } else {
            LogUtil.e("MP is null");
            duration = 0;
        }
        lastModified = file.lastModified();
    }

    public void delete() {
        new File(path).delete();
        File soundWaveFile = getSoundWaveFile();
        soundWaveFile.delete();
    }

    public void editName(String name) {
        File f = new File(path);
        File parentFile = f.getParentFile();
        f.renameTo(new File(parentFile, name));
        path = new File(parentFile, name).getAbsolutePath();
        // Taken before name changes, so it still points at the old image; the new image name below
        // is built from the new name. Setting the name first would make both files the same, and
        // the image would not move.
        File soundWaveFile = getSoundWaveFile();
        this.name = name;
        File newGraphFile = new File(soundWaveFile.getParentFile(), getSoundWaveFileName());
        soundWaveFile.renameTo(newGraphFile);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Audio) {
            Audio anotherAudio = (Audio) o;
            if (anotherAudio.getPath().equals(getPath())) return true;
        }
        return false;
    }

    public long getDuration() {
        return duration;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getLength(Context context) {
        // Milliseconds are truncated to whole seconds, e.g. 125900 ms gives 125.
        long seconds = getDuration() / 1000;
        return StringUtil.secondToTimeString(context, seconds);
    }

    public CharSequence getLastModified(Context context) {
        return StringUtil.timeToString(context, getLastModified());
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
        File graphFolder = FileUtil.getGraphFolder(context);
        return new File(graphFolder, getSoundWaveFileName());
    }

    /**
     * The image name is the recording name without its extension, plus .png.
     */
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
