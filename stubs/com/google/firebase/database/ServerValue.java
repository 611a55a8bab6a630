/*
 * Part of the Firebase Realtime Database stand-in: a placeholder the database replaces with its
 * current time in milliseconds when the value is written.
 */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
