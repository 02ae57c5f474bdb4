package com.google.android.gms.drive.metadata;

import com.google.android.gms.drive.Metadata;

/**
 * Stand-in for the Google Drive Android API's SearchableMetadataField (play-services-drive): a
 * metadata field, read from an item's metadata.
 */
public interface SearchableMetadataField<T> {
    T get(Metadata metadata);
}
