// Plain stand-in for Google Drive's MetadataChangeSet (storage service, not rebuilt): a new file's title and type.
package com.google.android.gms.drive;

public class MetadataChangeSet {
    private String title;
    /**
     * Never read here, while Drive's change set exposes the mime type and applies it.
     */
    private String mimeType;

    public String getTitle() {
        return title;
    }

    public static class Builder {
        private final MetadataChangeSet changeSet = new MetadataChangeSet();

        public Builder setTitle(String title) {
            changeSet.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            changeSet.mimeType = mimeType;
            return this;
        }

        public MetadataChangeSet build() {
            return changeSet;
        }
    }
}
