// Stand-in for the Firebase Realtime Database snapshot: the data a Query found at its location in
// the JSON tree, with its children in key order and a mapping onto bean classes.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The data at one location: nothing, a value (string, number or boolean) or children sorted by key.
 */
public class DataSnapshot {

    private final String key;
    private final Object value;

    /**
     * @param value null for no data, a map sorted by key for children, else a string, number or
     *              boolean
     */
    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public boolean hasChildren() {
        return value instanceof Map && !((Map<?, ?>) value).isEmpty();
    }

    /**
     * Returns a snapshot for each child, in key order; none if this is not an object.
     */
    @NonNull
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) child.getKey(), child.getValue()));
            }
        }
        return children;
    }

    /**
     * Maps this object onto a new T, made through T's public no-argument constructor. For each
     * key k the public one-argument method "set" + k with its first letter in upper case is called
     * with the value converted to its parameter type (String, int, long, boolean, double or their
     * boxed types); keys without such a setter are ignored.
     *
     * @return the new T, or null if this is not an object
     * @throws IllegalArgumentException if T cannot be made or a value does not fit its setter
     */
    @Nullable
    public <T> T getValue(@NonNull Class<T> valueType) {
        if (!(value instanceof Map)) {
            return null;
        }
        T bean;
        try {
            bean = valueType.getConstructor().newInstance();
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException
                | InvocationTargetException e) {
            throw new IllegalArgumentException("Cannot create " + valueType.getName()
                    + " through a public no-argument constructor", e);
        }
        for (Map.Entry<?, ?> field : ((Map<?, ?>) value).entrySet()) {
            String fieldKey = (String) field.getKey();
            Method setter = findSetter(valueType, fieldKey);
            if (setter == null) {
                continue;
            }
            Class<?> type = setter.getParameterTypes()[0];
            Object converted = convert(field.getValue(), type);
            if (converted == null) {
                throw new IllegalArgumentException("Cannot convert " + fieldKey + "=" + field.getValue()
                        + " at " + key + " to " + type.getName());
            }
            try {
                setter.invoke(bean, converted);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalArgumentException("Cannot call " + setter.getName() + " of "
                        + valueType.getName(), e);
            }
        }
        return bean;
    }

    /**
     * Returns the public one-argument method named "set" + the capitalised key, or null.
     */
    private static Method findSetter(Class<?> type, String fieldKey) {
        if (fieldKey.isEmpty()) {
            return null;
        }
        String name = "set" + Character.toUpperCase(fieldKey.charAt(0)) + fieldKey.substring(1);
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == 1) {
                return method;
            }
        }
        return null;
    }

    /**
     * Converts a value of the tree to the given type, or returns null if it does not fit. Numbers
     * (and strings holding numbers) go to int and long only if whole and in range, booleans (and
     * the strings "true" and "false") to boolean, and any string, number or boolean to String.
     */
    private static Object convert(Object node, Class<?> type) {
        if (node instanceof Map) {
            return null;
        }
        if (type == String.class) {
            return String.valueOf(node);
        }
        if (type == boolean.class || type == Boolean.class) {
            if (node instanceof Boolean) {
                return node;
            }
            if ("true".equals(node) || "false".equals(node)) {
                return Boolean.valueOf((String) node);
            }
            return null;
        }
        if (node instanceof Boolean) {
            return null;
        }
        BigDecimal number;
        try {
            number = new BigDecimal(node.toString());
        } catch (NumberFormatException e) {
            return null;
        }
        try {
            if (type == int.class || type == Integer.class) {
                return number.intValueExact();
            }
            if (type == long.class || type == Long.class) {
                return number.longValueExact();
            }
        } catch (ArithmeticException e) {
            return null;
        }
        if (type == double.class || type == Double.class) {
            return number.doubleValue();
        }
        return null;
    }

    @NonNull
    @Override
    public String toString() {
        return "DataSnapshot{key=" + key + ", value=" + value + "}";
    }
}
