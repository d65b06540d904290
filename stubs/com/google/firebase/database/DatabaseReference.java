// Stand-in for the Firebase Realtime Database reference: a Query at a path of the JSON tree that
// can name a child path.
package com.google.firebase.database;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A location in the tree: all of its data, and the starting point for child locations.
 */
public class DatabaseReference extends Query {

    private boolean synced;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, false, 0);
    }

    /**
     * Returns the reference at the given path below this one; the path may name several levels
     * separated by '/'.
     */
    @NonNull
    public DatabaseReference child(@NonNull String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                childPath.add(segment);
            }
        }
        return new DatabaseReference(database, Collections.unmodifiableList(childPath));
    }

    /**
     * Asks for the data here to be kept up to date locally. Every listener already reads the
     * database file when it is added, so there is no copy to keep; the wish is only recorded.
     */
    public void keepSynced(boolean keepSynced) {
        synced = keepSynced;
    }
}
