package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

/**
 * Stands in for Firebase's ServerValue: TIMESTAMP is written as the current time in milliseconds.
 */
public class ServerValue {

    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
