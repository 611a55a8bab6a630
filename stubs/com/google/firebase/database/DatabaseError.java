/*
 * Part of the Firebase Realtime Database stand-in: an error reported to a listener.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final String mMessage;
    private final String mDetails;

    private DatabaseError(String message, String details) {
        mMessage = message;
        mDetails = details;
    }

    public static DatabaseError fromException(Throwable e) {
        return new DatabaseError(String.valueOf(e.getMessage()), e.toString());
    }

    public String getMessage() {
        return mMessage;
    }

    public String getDetails() {
        return mDetails;
    }

    public DatabaseException toException() {
        // The real class prefixes this message; here it passes unchanged.
        return new DatabaseException(mMessage);
    }
}
