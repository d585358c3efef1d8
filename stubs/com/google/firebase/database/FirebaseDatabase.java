package com.google.firebase.database;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Stands in for Firebase's FirebaseDatabase. Every URL leads into the same in-memory tree
 * (LocalDatabase); the first getInstance() also starts the tree's REST endpoint (RestServer)
 * and the task-queue workers (co.welnevo.nelson.server.TaskWorkers).
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    public static synchronized FirebaseDatabase getInstance() {
        // No FirebaseApp is consulted here, whereas the real getInstance throws when the default
        // app has not been initialised.
        if (instance == null) {
            instance = new FirebaseDatabase();
            RestServer.start(LocalDatabase.getInstance());
            co.welnevo.nelson.server.TaskWorkers.start(LocalDatabase.getInstance());
        }
        return instance;
    }

    /** Keeps nothing on disk: the tree lives as long as the process. */
    public void setPersistenceEnabled(boolean isEnabled) {
    }

    /** The location named by the URL's path; its host is ignored. */
    public DatabaseReference getReferenceFromUrl(String url) {
        try {
            String path = new URI(url).getPath();
            return new DatabaseReference(LocalDatabase.parsePath(path == null ? "" : path));
        } catch (URISyntaxException e) {
            throw new DatabaseException("Invalid URL (" + url + ") passed to getReference(): " + e.getMessage());
        }
    }
}
