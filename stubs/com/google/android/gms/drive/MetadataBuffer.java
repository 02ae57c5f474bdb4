package com.google.android.gms.drive;

import java.util.List;

/**
 * Stand-in for the Google Drive Android API's MetadataBuffer (play-services-drive).
 */
public class MetadataBuffer {
    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Metadata get(int index) {
        return items.get(index);
    }
}
