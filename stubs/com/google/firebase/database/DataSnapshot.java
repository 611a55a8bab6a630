/*
 * Part of the Firebase Realtime Database stand-in: an immutable copy of the data at a location,
 * mapped back to POJOs by property name.
 */
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference mRef;
    private final Object mValue;

    DataSnapshot(DatabaseReference ref, Object value) {
        mRef = ref;
        mValue = value;
    }

    public boolean exists() {
        return mValue != null;
    }

    public String getKey() {
        return mRef.getKey();
    }

    public Object getValue() {
        return Store.copy(mValue);
    }

    public <T> T getValue(Class<T> type) {
        return (T) convert(Store.copy(mValue), type);
    }

    public <T> T getValue(GenericTypeIndicator<T> indicator) {
        Type type = ((ParameterizedType) indicator.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        // A parameterized type such as List<Foo> falls back to Object, so values come back as raw
        // maps and lists, not the indicated classes the real client builds.
        return (T) convert(Store.copy(mValue), type instanceof Class ? (Class<?>) type : Object.class);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (mValue instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) mValue).entrySet()) {
                children.add(new DataSnapshot(mRef.child(entry.getKey()), entry.getValue()));
            }
        }
        return children;
    }

    static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return type == boolean.class ? (Object) false : type.isPrimitive() ? convert(0L, type) : null;
        }
        if (type == Object.class || type.isInstance(value) && !(value instanceof Number)
                || type == boolean.class && value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) return number.intValue();
            if (type == long.class || type == Long.class || type == Number.class) return number.longValue();
            if (type == double.class || type == Double.class) return number.doubleValue();
            if (type == float.class || type == Float.class) return number.floatValue();
            // Numbers here, and any other value below, become text; the real mapper throws when a
            // non-string is read as String.
            if (type == String.class) return number.toString();
        }
        if (type == String.class) {
            return value.toString();
        }
        if (value instanceof Map && !type.isPrimitive() && !type.getName().startsWith("java.")) {
            return toPojo((Map<String, Object>) value, type);
        }
        throw new DatabaseException("Failed to convert a value of type " + value.getClass().getName()
                + " to " + type.getName());
    }

    private static Object toPojo(Map<String, Object> map, Class<?> type) {
        try {
            Object pojo = type.getConstructor().newInstance();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String name = entry.getKey();
                String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                boolean done = false;
                for (Method method : type.getMethods()) {
                    if (method.getName().equals(setter) && method.getParameterTypes().length == 1) {
                        method.invoke(pojo, convert(entry.getValue(), method.getParameterTypes()[0]));
                        done = true;
                        break;
                    }
                }
                // A key with no setter or public field is dropped silently; the real mapper logs a
                // warning.
                if (!done) {
                    for (Field field : type.getFields()) {
                        if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())) {
                            field.set(pojo, convert(entry.getValue(), field.getType()));
                        }
                    }
                }
            }
            return pojo;
        } catch (DatabaseException e) {
            throw e;
        } catch (Exception e) {
            throw new DatabaseException("Could not map to " + type.getName(), e);
        }
    }
}
