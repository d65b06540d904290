// Stand-in for the Firebase Realtime Database snapshot: the data a Query found at its location in
// the JSON tree, with its children in key order and a mapping onto bean classes.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The data at one location: nothing, a value, or an object whose children are sorted by key.
 */
public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /**
     * Firebase's key order: keys that are integers come first, by value, then the others as
     * strings.
     */
    static List<String> sortedKeys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        keys.sort((a, b) -> {
            boolean aNumber = a.matches("-?\\d{1,9}");
            boolean bNumber = b.matches("-?\\d{1,9}");
            if (aNumber && bNumber) {
                return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
            }
            return aNumber != bNumber ? (aNumber ? -1 : 1) : a.compareTo(b);
        });
        return keys;
    }

    public boolean exists() {
        return value != null && !(value instanceof JSONObject && ((JSONObject) value).length() == 0);
    }

    public boolean hasChildren() {
        return value instanceof JSONObject && ((JSONObject) value).length() > 0;
    }

    @NonNull
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof JSONObject) {
            for (String key : sortedKeys((JSONObject) value)) {
                children.add(new DataSnapshot(((JSONObject) value).opt(key)));
            }
        }
        return children;
    }

    /**
     * Maps this object onto a new T: for each key k, T's setter "set" + k (first letter in upper
     * case) is called with the value as its String, int, long or boolean parameter; keys without a
     * setter are ignored.
     *
     * @return the new T, or null if this is not an object
     */
    @Nullable
    public <T> T getValue(@NonNull Class<T> valueType) {
        // Unlike the SDK, which converts a plain value such as a string, this gives null for any
        // value that is not an object.
        if (!(value instanceof JSONObject)) {
            return null;
        }
        JSONObject object = (JSONObject) value;
        try {
            // Only setters are used; the SDK also fills public fields and nested objects.
            T bean = valueType.getConstructor().newInstance();
            for (Method setter : valueType.getMethods()) {
                String name = setter.getName();
                if (!name.startsWith("set") || name.length() < 4 || setter.getParameterCount() != 1) {
                    continue;
                }
                Object field = object.opt(Character.toLowerCase(name.charAt(3)) + name.substring(4));
                if (field == null || field == JSONObject.NULL) {
                    continue;
                }
                Class<?> type = setter.getParameterTypes()[0];
                if (type == String.class) {
                    setter.invoke(bean, String.valueOf(field));
                } else if (type == int.class || type == Integer.class) {
                    setter.invoke(bean, ((Number) field).intValue());
                } else if (type == long.class || type == Long.class) {
                    setter.invoke(bean, ((Number) field).longValue());
                } else if (type == boolean.class || type == Boolean.class) {
                    setter.invoke(bean, (Boolean) field);
                }
            }
            return bean;
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("Cannot map " + value + " to " + valueType.getName(), e);
        }
    }
}
