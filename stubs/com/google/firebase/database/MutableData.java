package com.google.firebase.database;

/**
 * Stands in for Firebase's MutableData: the value a transaction handler reads and replaces.
 */
public class MutableData {

    /** The stored form of the value (see LocalDatabase.toNode). */
    Object node;

    MutableData(Object node) {
        this.node = node;
    }

    public void setValue(Object value) {
        node = LocalDatabase.toNode(value, System.currentTimeMillis());
    }
}
