// Stand-in for the Firebase Realtime Database reference: a Query at a path of the JSON tree that
// can name a child path.
package com.google.firebase.database;

import androidx.annotation.NonNull;

import java.util.Arrays;

/**
 * A location in the tree: all of its data, and the starting point for child locations.
 */
public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String[] path) {
        super(database, path, 0);
    }

    @NonNull
    public DatabaseReference child(@NonNull String key) {
        String[] childPath = Arrays.copyOf(path, path.length + 1);
        // Unlike the SDK, "a/b" stays one key here.
        childPath[path.length] = key;
        return new DatabaseReference(database, childPath);
    }

    /**
     * Every listener reads the database file when it is added, so there is no local copy to keep
     * up to date.
     */
    public void keepSynced(boolean keepSynced) {
    }
}
