package com.google.firebase.database;

/**
 * Stands in for Firebase's DatabaseException: a failed database operation or a value that
 * cannot be converted.
 */
public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }
}
