package com.mivavan.soundrecorder.ui.filePicker;

/**
 * A folder the picker lists: the name it shows and the path it opens.
 */
public class BaseFile {
    private String name;
    private String path;

    public BaseFile(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
