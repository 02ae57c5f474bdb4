package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.SearchableMetadataField;

/**
 * Stand-in for the Google Drive Android API's SearchableField (play-services-drive): the fields
 * the app queries by.
 */
public class SearchableField {
    public static final SearchableMetadataField<String> TITLE = Metadata::getTitle;
    public static final SearchableMetadataField<String> MIME_TYPE = Metadata::getMimeType;
    public static final SearchableMetadataField<Boolean> TRASHED = Metadata::isTrashed;
}
