package com.google.android.gms.drive;

/**
 * Stand-in for the Google Drive Android API's MetadataChangeSet (play-services-drive). Only the
 * title takes effect: the local folder keeps no MIME type or star.
 */
public final class MetadataChangeSet {
    final String title;

    private MetadataChangeSet(String title) {
        this.title = title;
    }

    public static class Builder {
        private String title;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            return this;
        }

        public Builder setStarred(boolean starred) {
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title);
        }
    }
}
