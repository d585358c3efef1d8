package com.google.firebase.database;

/**
 * Stands in for Firebase's ChildEventListener: told of each child of a location or query that
 * is added, changed, removed or moved, on the main looper. previousChildName is the key of the
 * child before it in the query's order (null for the first).
 */
public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
