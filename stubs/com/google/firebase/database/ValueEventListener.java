package com.google.firebase.database;

/**
 * Stands in for Firebase's ValueEventListener: told of the whole data at a location or query,
 * once at registration and after each change, on the main looper.
 */
public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
