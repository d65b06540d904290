// Stand-in for the Firebase Realtime Database error: a code and a message handed to
// ValueEventListener.onCancelled when the database file cannot be read or parsed.
package com.google.firebase.database;

import androidx.annotation.NonNull;

/**
 * Why a listener got no data: a code (NETWORK_ERROR for a database file that cannot be read or
 * parsed) and the reason as message.
 */
public class DatabaseError {

    /**
     * The database could not be reached; here, its file could not be read or parsed.
     */
    public static final int NETWORK_ERROR = -24;

    private final int code;
    private final String message;
    private final Throwable cause;

    DatabaseError(int code, String message, Throwable cause) {
        this.code = code;
        this.message = message;
        this.cause = cause;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the error as an exception carrying the message and, if there is one, the exception
     * that caused it.
     */
    @NonNull
    public Exception toException() {
        return new Exception("Firebase Database error (" + code + "): " + message, cause);
    }

    @NonNull
    @Override
    public String toString() {
        return "DatabaseError{code=" + code + ", message='" + message + "'}";
    }
}
