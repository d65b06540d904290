// Stand-in for the Firebase Realtime Database client: the database is a JSON tree read from the file
// that the system property "firebase.database.file" names, each time a listener is added.
package com.google.firebase.database;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

/**
 * The database: a JSON tree in the file the system property "firebase.database.file" names. An
 * absent property or file is an empty tree. It keeps the listeners added to its queries, so a
 * listener removed before its call is due is not called.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final Set<ValueEventListener> listeners = new HashSet<>();

    @NonNull
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /**
     * Returns a reference to the root of the tree.
     */
    @NonNull
    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    /**
     * Reads the whole tree from the file.
     *
     * @throws IOException   if the file exists but cannot be read
     * @throws JSONException if the file does not hold a JSON object
     */
    JSONObject readTree() throws IOException, JSONException {
        String fileName = System.getProperty("firebase.database.file");
        Path file = fileName == null ? null : Paths.get(fileName);
        if (file == null || !Files.exists(file)) {
            return new JSONObject();
        }
        return new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    synchronized void add(ValueEventListener listener) {
        listeners.add(listener);
    }

    synchronized void remove(ValueEventListener listener) {
        listeners.remove(listener);
    }

    synchronized boolean isAdded(ValueEventListener listener) {
        return listeners.contains(listener);
    }
}
