package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

/**
 * Stand-in for the Google Drive Android API's query Filter (play-services-drive): a test on an
 * item's metadata.
 */
public interface Filter {
    boolean matches(Metadata metadata);
}
