package com.google.firebase.database;

/**
 * Stands in for Firebase's DatabaseError. The local tree has no security rules, so the only
 * error it reports is a transaction handler that threw.
 */
public class DatabaseError {

    public static final int PERMISSION_DENIED = -3;
    public static final int USER_CODE_EXCEPTION = -11;

    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * The real class also has getMessage and getDetails.
     */
    public int getCode() {
        return code;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }
}
