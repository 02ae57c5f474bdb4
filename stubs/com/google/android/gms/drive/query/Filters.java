package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.SearchableMetadataField;

/**
 * Stand-in for the Google Drive Android API's query Filters (play-services-drive).
 */
public class Filters {

    /**
     * Matched in-process by equals; the real Drive API's service runs queries.
     */
    public static <T> Filter eq(final SearchableMetadataField<T> field, final T value) {
        return metadata -> value.equals(field.get(metadata));
    }

    public static Filter and(final Filter filter, final Filter... additionalFilters) {
        return metadata -> {
            if (!filter.matches(metadata)) {
                return false;
            }
            for (Filter other : additionalFilters) {
                if (!other.matches(metadata)) {
                    return false;
                }
            }
            return true;
        };
    }
}
