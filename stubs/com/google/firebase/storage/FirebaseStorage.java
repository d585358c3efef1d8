package com.google.firebase.storage;

import android.net.Uri;

/**
 * Stands in for Firebase's FirebaseStorage: buckets are folders under the app's files dir
 * (see StorageReference).
 */
public class FirebaseStorage {

    private static FirebaseStorage instance;

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    /** The location of a gs://bucket/path URL. */
    public StorageReference getReferenceFromUrl(String url) {
        Uri uri = Uri.parse(url);
        if (!"gs".equals(uri.getScheme()) || uri.getAuthority() == null) {
            throw new IllegalArgumentException("The storage Uri could not be parsed: " + url);
        }
        return new StorageReference(uri.getAuthority(), uri.getPath() == null ? "" : uri.getPath());
    }
}
