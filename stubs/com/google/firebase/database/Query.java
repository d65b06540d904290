// Stand-in for the Firebase Realtime Database query: a path into the JSON tree with an optional
// limit, whose listeners get the data read from the database file on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

/**
 * The data at a path of the tree, its children in key order, optionally only the last few of them.
 */
public class Query {

    final FirebaseDatabase database;
    final String[] path;
    /**
     * How many of the last children to keep; 0 keeps them all.
     */
    private final int limitToLast;

    Query(FirebaseDatabase database, String[] path, int limitToLast) {
        this.database = database;
        this.path = path;
        this.limitToLast = limitToLast;
    }

    /**
     * Children always come in key order here, as no other order is stored.
     */
    @NonNull
    public Query orderByKey() {
        return this;
    }

    @NonNull
    public Query limitToLast(int limit) {
        // The SDK rejects limits below 1; here they keep every child.
        return new Query(database, path, limit);
    }

    /**
     * Reads the database file now and calls the listener with the result on the main thread,
     * unless it has been removed by then. A file that cannot be read or parsed gives onCancelled
     * with NETWORK_ERROR.
     */
    @NonNull
    public ValueEventListener addValueEventListener(@NonNull ValueEventListener listener) {
        // The SDK calls the listener again on each change; this calls it at most once.
        database.add(listener);
        Runnable call;
        try {
            DataSnapshot snapshot = snapshotOf(database.readTree());
            call = () -> listener.onDataChange(snapshot);
        } catch (IOException | JSONException e) {
            DatabaseError error = new DatabaseError(DatabaseError.NETWORK_ERROR, e);
            call = () -> listener.onCancelled(error);
        }
        Runnable due = call;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (database.isAdded(listener)) {
                due.run();
            }
        });
        return listener;
    }

    public void removeEventListener(@NonNull ValueEventListener listener) {
        database.remove(listener);
    }

    private DataSnapshot snapshotOf(JSONObject tree) throws JSONException {
        Object node = tree;
        for (String key : path) {
            node = node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
        }
        if (node instanceof JSONObject && limitToLast > 0) {
            JSONObject children = (JSONObject) node;
            List<String> keys = DataSnapshot.sortedKeys(children);
            JSONObject kept = new JSONObject();
            for (String key : keys.subList(Math.max(0, keys.size() - limitToLast), keys.size())) {
                kept.put(key, children.get(key));
            }
            node = kept;
        }
        return new DataSnapshot(node);
    }
}
