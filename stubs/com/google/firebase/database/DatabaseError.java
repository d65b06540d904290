// Stand-in for the Firebase Realtime Database error: what ValueEventListener.onCancelled gets when
// the database file cannot be read or parsed.
package com.google.firebase.database;

import androidx.annotation.NonNull;

/**
 * Why a listener got no data: a code and the exception behind it.
 */
public class DatabaseError {

    /**
     * The database could not be reached; here, its file could not be read or parsed.
     */
    public static final int NETWORK_ERROR = -24;

    private final int code;
    private final Exception cause;

    DatabaseError(int code, Exception cause) {
        this.code = code;
        this.cause = cause;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    public Exception toException() {
        // The SDK returns a DatabaseException here.
        return new Exception("Firebase Database error " + code, cause);
    }
}
