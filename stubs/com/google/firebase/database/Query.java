// Stand-in for the Firebase Realtime Database query: a path into the JSON tree with an optional
// limit, whose listeners get the data read from the database file on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import org.json.JSONException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The data at a path of the tree, its children in key order, optionally only the last few of them.
 */
public class Query {

    final FirebaseDatabase database;
    final List<String> path;
    private final boolean orderByKey;
    /**
     * How many of the last children to keep; 0 keeps them all.
     */
    private final int limitToLast;

    Query(FirebaseDatabase database, List<String> path, boolean orderByKey, int limitToLast) {
        this.database = database;
        this.path = path;
        this.orderByKey = orderByKey;
        this.limitToLast = limitToLast;
    }

    /**
     * Orders the children by key. Children always come in key order here, as no other order is
     * stored, so this only marks the query as a different one for adding and removing listeners.
     */
    @NonNull
    public Query orderByKey() {
        return new Query(database, path, true, limitToLast);
    }

    /**
     * Keeps only the last limit children (in key order).
     */
    @NonNull
    public Query limitToLast(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit must be a positive integer: " + limit);
        }
        return new Query(database, path, orderByKey, limit);
    }

    /**
     * Reads the database file now and calls the listener with the result on the main thread,
     * unless the listener has been removed from this query by then. A file that cannot be read or
     * parsed gives onCancelled with {@link DatabaseError#NETWORK_ERROR}.
     */
    @NonNull
    public ValueEventListener addValueEventListener(@NonNull final ValueEventListener listener) {
        final Object registration = database.register(spec(), listener);
        DataSnapshot snapshot = null;
        DatabaseError error = null;
        try {
            snapshot = snapshotOf(database.readTree());
        } catch (IOException | JSONException e) {
            String reason = e.getMessage() != null ? e.getMessage() : e.toString();
            error = new DatabaseError(DatabaseError.NETWORK_ERROR, reason, e);
        }
        final DataSnapshot result = snapshot;
        final DatabaseError failure = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!database.isRegistered(registration)) {
                    return;
                }
                if (failure != null) {
                    listener.onCancelled(failure);
                } else {
                    listener.onDataChange(result);
                }
            }
        });
        return listener;
    }

    /**
     * Removes the listener from this query (or an equal one: same path, order and limit); a call
     * still waiting to be made to it is dropped.
     */
    public void removeEventListener(@NonNull ValueEventListener listener) {
        database.unregister(spec(), listener);
    }

    /**
     * The snapshot this query gives for the tree: the node at the path, its children cut to the
     * limit; an empty tree is no data.
     */
    private DataSnapshot snapshotOf(Map<String, Object> tree) {
        Object node = tree;
        for (String segment : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        if (node instanceof Map && limitToLast > 0) {
            @SuppressWarnings("unchecked")
            Map<String, Object> children = (Map<String, Object>) node;
            Map<String, Object> kept = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
            int skip = children.size() - limitToLast;
            for (Map.Entry<String, Object> child : children.entrySet()) {
                if (skip-- <= 0) {
                    kept.put(child.getKey(), child.getValue());
                }
            }
            node = kept;
        }
        if (node instanceof Map && ((Map<?, ?>) node).isEmpty()) {
            node = null;
        }
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        return new DataSnapshot(key, node);
    }

    /**
     * Describes the query (path, order, limit); equal descriptions mean the same query.
     */
    private String spec() {
        StringBuilder builder = new StringBuilder();
        for (String segment : path) {
            builder.append('/').append(segment);
        }
        if (path.isEmpty()) {
            builder.append('/');
        }
        builder.append(orderByKey ? "?orderByKey" : "?");
        builder.append("&limitToLast=").append(limitToLast);
        return builder.toString();
    }
}
