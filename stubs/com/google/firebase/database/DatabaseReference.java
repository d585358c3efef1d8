package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for Firebase's DatabaseReference: a location in the process's one database tree
 * (LocalDatabase). Writes apply at once; listeners and completion listeners hear of them on the
 * main looper.
 */
public class DatabaseReference extends Query {

    /** Told on the main looper that a write is done (error is always null here). */
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(List<String> path) {
        super(path, null, null, null, 0, false);
    }

    /** The location at pathString below this one; keys may not hold . # $ [ or ]. */
    public DatabaseReference child(String pathString) {
        if (pathString.matches(".*[.#$\\[\\]].*")) {
            throw new DatabaseException("Invalid Firebase Database path: " + pathString
                    + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
        }
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(LocalDatabase.parsePath(pathString));
        return new DatabaseReference(childPath);
    }

    /** A child with a new time-ordered unique key; nothing is written. */
    public DatabaseReference push() {
        return child(LocalDatabase.getInstance().pushKey());
    }

    /** The last key of the path, null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /**
     * This returns nothing, whereas the real setValue(Object) returns a Task<Void>. Here the write
     * is already applied when the call returns.
     */
    public void setValue(Object value) {
        LocalDatabase.getInstance().set(path, value);
    }

    public void setValue(Object value, CompletionListener listener) {
        setValue(value);
        complete(listener);
    }

    /**
     * Only the listener form exists here; the real class also has a removeValue() that returns a
     * Task.
     */
    public void removeValue(CompletionListener listener) {
        setValue(null, listener);
    }

    /**
     * Runs handler.doTransaction on the calling thread with the current value and writes its
     * result if the value has not changed meanwhile, else runs it again with the new value.
     */
    public void runTransaction(final Transaction.Handler handler) {
        LocalDatabase db = LocalDatabase.getInstance();
        // This retries without limit while the value keeps changing. The real client gives up
        // after a fixed number of retries and reports a max-retries error.
        while (true) {
            Object current = db.read(path);
            Transaction.Result result;
            try {
                result = handler.doTransaction(new MutableData(current));
            } catch (RuntimeException e) {
                finish(handler, new DatabaseError(DatabaseError.USER_CODE_EXCEPTION,
                        "User code called from the Firebase Database runloop threw an exception:\n" + e), false, current);
                return;
            }
            if (db.compareAndSet(path, current, result.node)) {
                finish(handler, null, true, result.node);
                return;
            }
        }
    }

    private void finish(final Transaction.Handler handler, final DatabaseError error,
                        final boolean committed, Object node) {
        final DataSnapshot snapshot = new DataSnapshot(this, node, null);
        LocalDatabase.post(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(error, committed, snapshot);
            }
        });
    }

    private void complete(final CompletionListener listener) {
        if (listener != null) {
            LocalDatabase.post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(null, DatabaseReference.this);
                }
            });
        }
    }
}
