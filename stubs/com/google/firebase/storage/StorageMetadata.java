package com.google.firebase.storage;

/**
 * Stands in for Firebase Storage's StorageMetadata: the content type of an upload. The local
 * store keeps only the bytes, so nothing reads it back.
 */
public class StorageMetadata {

    private String contentType;

    /** Builds the metadata of an upload. */
    public static class Builder {
        private final StorageMetadata metadata = new StorageMetadata();

        public Builder setContentType(String contentType) {
            metadata.contentType = contentType;
            return this;
        }

        public StorageMetadata build() {
            return metadata;
        }
    }
}
