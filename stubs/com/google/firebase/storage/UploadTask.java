/*
 * Copies the source's bytes on a daemon thread into the local file that StorageReference.file()
 * names, where the SDK would send them to Cloud Storage, and its snapshots lack the SDK's
 * metadata. Progress goes to the main looper about every 256 KiB and once at the end, and the task
 * stays in ACTIVE under its reference string until it ends.
 */
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for Firebase Storage's UploadTask (a Task in the real SDK; here only the listener
 * methods the app calls). A background thread copies the bytes into the reference's file;
 * progress, then success or failure, reach the listeners on the main looper.
 */
public class UploadTask {

    /** Where the bytes come from; opened on the upload thread. */
    interface Source {
        InputStream open() throws IOException;
    }

    /** The state of the upload at one moment. */
    public class TaskSnapshot {
        private final long transferred;
        private final long total;

        TaskSnapshot(long transferred, long total) {
            this.transferred = transferred;
            this.total = total;
        }

        public long getBytesTransferred() {
            return transferred;
        }

        /** -1 while the size of a content URI is unknown. */
        public long getTotalByteCount() {
            return total;
        }

        public StorageReference getStorage() {
            return ref;
        }
    }

    private static final Map<String, List<UploadTask>> ACTIVE = new HashMap<>();
    private static final int PROGRESS_STEP = 256 * 1024;

    private final StorageReference ref;
    private final TaskCompletionSource<TaskSnapshot> result = new TaskCompletionSource<>();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    UploadTask(StorageReference ref, final long size, final Source source) {
        this.ref = ref;
        synchronized (ACTIVE) {
            if (!ACTIVE.containsKey(ref.toString())) {
                ACTIVE.put(ref.toString(), new ArrayList<UploadTask>());
            }
            ACTIVE.get(ref.toString()).add(this);
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                upload(size, source);
            }
        }, "firebase-storage-upload");
        thread.setDaemon(true);
        thread.start();
    }

    static List<UploadTask> active(String ref) {
        synchronized (ACTIVE) {
            List<UploadTask> tasks = ACTIVE.get(ref);
            return tasks != null ? new ArrayList<>(tasks) : new ArrayList<UploadTask>();
        }
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        result.getTask().addOnSuccessListener(listener);
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        result.getTask().addOnFailureListener(listener);
        return this;
    }

    private void upload(long size, Source source) {
        long transferred = 0;
        try {
            File file = ref.file();
            File parent = file.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            InputStream in = source.open();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[64 * 1024];
                long reported = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    transferred += n;
                    if (transferred - reported >= PROGRESS_STEP) {
                        reported = transferred;
                        progress(new TaskSnapshot(transferred, size));
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            TaskSnapshot done = new TaskSnapshot(transferred, transferred);
            // Leaving ACTIVE first means listeners told of the end no longer find this task
            // through active().
            finished();
            progress(done);
            result.setResult(done);
        } catch (IOException | RuntimeException e) {
            finished();
            result.setException(e);
        }
    }

    private void finished() {
        synchronized (ACTIVE) {
            List<UploadTask> tasks = ACTIVE.get(ref.toString());
            tasks.remove(this);
            if (tasks.isEmpty()) {
                ACTIVE.remove(ref.toString());
            }
        }
    }

    private void progress(final TaskSnapshot snapshot) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnProgressListener<? super TaskSnapshot> listener : progressListeners) {
                    listener.onProgress(snapshot);
                }
            }
        });
    }
}
