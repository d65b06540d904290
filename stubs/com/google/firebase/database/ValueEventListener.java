// Stand-in for the Firebase Realtime Database value listener: the callback a Query calls with the
// data at its location, or with the reason the data could not be read.
package com.google.firebase.database;

import androidx.annotation.NonNull;

/**
 * Receives the data at a query's location. One of the two methods is called on the main thread
 * after the listener is added, unless it is removed first.
 */
public interface ValueEventListener {

    /**
     * Called with the data at the query's location; the snapshot does not exist if there is none.
     */
    void onDataChange(@NonNull DataSnapshot snapshot);

    /**
     * Called instead of onDataChange when the data could not be read.
     */
    void onCancelled(@NonNull DatabaseError error);
}
