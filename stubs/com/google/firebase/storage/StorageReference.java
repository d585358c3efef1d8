package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Stands in for Firebase Storage's StorageReference: gs://bucket/path is the file
 * files/firebase-storage/bucket/path of the app, and its download URL is that file's file: URI.
 */
public class StorageReference {

    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        StringBuilder normal = new StringBuilder();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                normal.append(normal.length() == 0 ? "" : "/").append(segment);
            }
        }
        this.bucket = bucket;
        this.path = normal.toString();
    }

    public StorageReference child(String pathString) {
        return new StorageReference(bucket, path + "/" + pathString);
    }

    /**
     * The metadata argument is ignored by both put methods, whereas Firebase stores it with the
     * uploaded object.
     */
    public UploadTask putBytes(final byte[] bytes, StorageMetadata metadata) {
        return new UploadTask(this, bytes.length, new UploadTask.Source() {
            @Override
            public InputStream open() {
                return new ByteArrayInputStream(bytes);
            }
        });
    }

    /** Reads the file or content URI on the upload's own thread. */
    public UploadTask putFile(final Uri uri, StorageMetadata metadata) {
        boolean isFile = "file".equals(uri.getScheme());
        return new UploadTask(this, isFile ? new File(uri.getPath()).length() : -1, new UploadTask.Source() {
            @Override
            public InputStream open() throws IOException {
                return FirebaseApp.getInstance().getApplicationContext().getContentResolver().openInputStream(uri);
            }
        });
    }

    /** The uploads to this location still running in this process. */
    public List<UploadTask> getActiveUploadTasks() {
        return UploadTask.active(toString());
    }

    public Task<Uri> getDownloadUrl() {
        File file = file();
        if (!file.isFile()) {
            // A missing object fails with a plain FirebaseException here, whereas Firebase fails
            // with a StorageException reporting that the object was not found.
            return Tasks.forException(new FirebaseException("Object does not exist at location: " + this));
        }
        return Tasks.forResult(Uri.fromFile(file));
    }

    File file() {
        File root = new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), "firebase-storage");
        return new File(new File(root, bucket), path);
    }

    /** gs://bucket/path */
    @Override
    public String toString() {
        return "gs://" + bucket + "/" + path;
    }
}
