package com.google.firebase.database;

/**
 * Stands in for Firebase's Transaction: the handler of DatabaseReference.runTransaction and the
 * result it returns.
 */
public class Transaction {

    /** Computes the new value from the current one, and is told the outcome on the main looper. */
    public interface Handler {

        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    /** What doTransaction returns: the value to write. */
    public static class Result {
        final Object node;

        Result(Object node) {
            this.node = node;
        }
    }

    public static Result success(MutableData resultData) {
        return new Result(resultData.node);
    }
}
