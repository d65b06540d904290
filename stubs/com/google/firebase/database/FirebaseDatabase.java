// Stand-in for the Firebase Realtime Database client: the database is a JSON tree read from the file
// that the system property "firebase.database.file" names, each time a listener is added.
package com.google.firebase.database;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The database: a JSON tree in the file that the system property {@link #FILE_PROPERTY} names.
 * An absent property or an absent file is an empty tree. It also keeps the listeners added to its
 * queries, so a listener removed before its call is due is not called.
 */
public class FirebaseDatabase {

    /**
     * The system property that names the JSON file holding the database.
     */
    public static final String FILE_PROPERTY = "firebase.database.file";

    /**
     * Firebase's key order: keys that are 32-bit integers come first, by value; the other keys
     * follow in string order.
     */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer intA = intKey(a);
            Integer intB = intKey(b);
            if (intA != null && intB != null) {
                return intA.compareTo(intB);
            }
            if (intA != null) {
                return -1;
            }
            if (intB != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    private static FirebaseDatabase instance;

    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {
    }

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
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    /**
     * Reads the whole tree from the file. Every object in the result is a map sorted by
     * {@link #KEY_ORDER}; nulls and empty objects are left out, as Firebase stores neither.
     *
     * @throws IOException   if the file exists but cannot be read
     * @throws JSONException if the file does not hold a JSON object
     */
    @NonNull
    Map<String, Object> readTree() throws IOException, JSONException {
        String fileName = System.getProperty(FILE_PROPERTY);
        if (fileName == null || fileName.isEmpty()) {
            return new TreeMap<>(KEY_ORDER);
        }
        File file = new File(fileName);
        if (!file.exists()) {
            return new TreeMap<>(KEY_ORDER);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        @SuppressWarnings("unchecked")
        Map<String, Object> tree = (Map<String, Object>) toNode(json);
        return tree != null ? tree : new TreeMap<String, Object>(KEY_ORDER);
    }

    /**
     * Turns a JSON value into a node of the tree: a sorted map for an object or array (arrays are
     * keyed by index), the value itself for a string, number or boolean, null for JSON null or an
     * empty object.
     */
    private static Object toNode(Object json) throws JSONException {
        Map<String, Object> children = new TreeMap<>(KEY_ORDER);
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object child = toNode(object.get(key));
                if (child != null) {
                    children.put(key, child);
                }
            }
        } else if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.length(); i++) {
                Object child = toNode(array.get(i));
                if (child != null) {
                    children.put(String.valueOf(i), child);
                }
            }
        } else if (json == null || json == JSONObject.NULL) {
            return null;
        } else {
            return json;
        }
        return children.isEmpty() ? null : children;
    }

    /**
     * Returns the key as an int if it is written as a 32-bit integer (no leading zeros or plus
     * sign), else null.
     */
    private static Integer intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})") || key.equals("-0")) {
            return null;
        }
        long value = Long.parseLong(key);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            return null;
        }
        return (int) value;
    }

    /**
     * Records that the listener was added to the query described by spec.
     */
    synchronized Object register(String spec, ValueEventListener listener) {
        Registration registration = new Registration(spec, listener);
        registrations.add(registration);
        return registration;
    }

    /**
     * Removes every registration of the listener on the query described by spec.
     */
    synchronized void unregister(String spec, ValueEventListener listener) {
        Iterator<Registration> iterator = registrations.iterator();
        while (iterator.hasNext()) {
            Registration registration = iterator.next();
            if (registration.listener == listener && registration.spec.equals(spec)) {
                iterator.remove();
            }
        }
    }

    synchronized boolean isRegistered(Object registration) {
        return registrations.contains(registration);
    }

    /**
     * One addValueEventListener call: the query it was made on and the listener.
     */
    private static class Registration {
        final String spec;
        final ValueEventListener listener;

        Registration(String spec, ValueEventListener listener) {
            this.spec = spec;
            this.listener = listener;
        }
    }
}
